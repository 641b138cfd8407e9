package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shared set-up of the app's lists.
 */
public final class UtilsRecyclerView {

    /**
     * Width a column needs before a wide screen gets another one.
     */
    private static final int COLUMN_WIDTH_DP = 300;

    private UtilsRecyclerView() {
    }

    /**
     * Vertical list: one column on phones; from 600dp up, as many columns of 300dp as fit, at most
     * maxColumns. Lists whose rows move or change keep the item animations (animateChanges); the
     * others are redrawn without them.
     */
    public static void setup(RecyclerView view, boolean animateChanges, int maxColumns, Context context) {
        if (view == null || context == null) {
            return;
        }
        Configuration config = context.getResources().getConfiguration();
        int columns = 1;
        if (config.smallestScreenWidthDp >= 600) {
            columns = Math.max(1, Math.min(maxColumns, config.screenWidthDp / COLUMN_WIDTH_DP));
        }
        view.setHasFixedSize(true);
        view.setLayoutManager(columns > 1 ? new GridLayoutManager(context, columns) : new LinearLayoutManager(context));
        if (!animateChanges) {
            view.setItemAnimator(null);
        }
    }

    /**
     * Line of the given color and height under each row but the last, starting paddingLeft pixels
     * from the left edge.
     */
    public static final class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private final Paint paint = new Paint();
        private final int height;
        private final int paddingLeft;

        public DividerItemDecoration(int color, int height, int paddingLeft) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            this.height = height;
            this.paddingLeft = paddingLeft;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
                outRect.set(0, 0, 0, height);
            } else {
                outRect.setEmpty();
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft() + paddingLeft;
            int right = parent.getWidth() - parent.getPaddingRight();
            int last = state.getItemCount() - 1;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION || position >= last) {
                    continue;
                }
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
                        + Math.round(child.getTranslationY());
                canvas.drawRect(left, top, right, top + height, paint);
            }
        }
    }
}
