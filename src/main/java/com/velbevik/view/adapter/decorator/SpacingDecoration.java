package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the rows of a sectioned list. In a grid the columns are kept spacing apart, with half a
 * spacing at the outer edges (headers are not spaced). A list wider than maxWidthDp is
 * narrowed to it, centred, so rows don't stretch across large screens.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final StickyAdapter adapter;
    private final float spacing;
    private final int maxWidthDp;

    public SpacingDecoration(StickyAdapter adapter, float spacing, int maxWidthDp) {
        this.adapter = adapter;
        this.spacing = spacing;
        this.maxWidthDp = maxWidthDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final float density = parent.getResources().getDisplayMetrics().density;
        final int maxWidth = (int) (maxWidthDp * density);
        final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        final int inset = width > maxWidth ? (width - maxWidth) / 2 : 0;

        final RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)) {
            outRect.left = inset;
            outRect.right = inset;
            return;
        }
        final GridLayoutManager grid = (GridLayoutManager) manager;
        final int spanCount = grid.getSpanCount();
        if (spanCount <= 1) {
            outRect.left = inset;
            outRect.right = inset;
            return;
        }
        final int column = grid.getSpanSizeLookup().getSpanIndex(position, spanCount);
        // Headers are not spaced from the next column, only rows are.
        final int half = adapter.isHeader(position) ? 0 : (int) (spacing / 2);
        outRect.left = (column == 0 ? inset : 0) + half;
        final int spanSize = grid.getSpanSizeLookup().getSpanSize(position);
        outRect.right = (column + spanSize >= spanCount ? inset : 0) + half;
    }
}
