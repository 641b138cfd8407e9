package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Keeps the header of the section shown at the top of the list drawn over it, until the next
 * header row scrolls up and pushes it away. Works with any adapter that is a StickyAdapter and
 * draws nothing for other adapters.
 */
public class StickyDecoration extends RecyclerView.ItemDecoration {

    /**
     * One pinned header: its holder and what it was last bound to.
     */
    private static final class Pinned {
        RecyclerView.Adapter<?> adapter;
        RecyclerView.ViewHolder holder;
        int position = RecyclerView.NO_POSITION;
        long id;
    }

    private final ArrayList<Pinned> pinned = new ArrayList<>();

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (!(adapter instanceof StickyAdapter) || parent.getChildCount() == 0) {
            return;
        }
        StickyAdapter sticky = (StickyAdapter) adapter;
        if (!sticky.hasStickyHeaders()) {
            return;
        }
        int top = parent.getPaddingTop();
        int previousHeader = RecyclerView.NO_POSITION;
        for (int slot = 0; slot < sticky.getHeaderCount(); slot++) {
            int childIndex = sticky.getHeaderOffset(slot);
            View child = parent.getChildAt(childIndex);
            int position = child != null ? parent.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int headerPosition = findHeader(sticky, sticky.getHeaderPosition(position));
            // A second slot showing the same header as the first would only draw it twice.
            if (headerPosition == RecyclerView.NO_POSITION || headerPosition == previousHeader) {
                return;
            }
            View header = bindHeader(parent, adapter, sticky, slot, headerPosition);
            int height = header.getHeight();

            // The next header row below pushes this one up once they would overlap.
            int y = top;
            for (int i = childIndex + 1; i < parent.getChildCount(); i++) {
                View next = parent.getChildAt(i);
                int nextPosition = parent.getChildAdapterPosition(next);
                if (nextPosition != RecyclerView.NO_POSITION && nextPosition > headerPosition && sticky.isHeader(nextPosition)) {
                    if (next.getTop() < top + height) {
                        y = next.getTop() - height;
                    }
                    break;
                }
            }

            canvas.save();
            canvas.clipRect(parent.getPaddingLeft(), parent.getPaddingTop(),
                    parent.getWidth() - parent.getPaddingRight(), parent.getHeight() - parent.getPaddingBottom());
            canvas.translate(parent.getPaddingLeft(), y);
            header.draw(canvas);
            canvas.restore();

            top = y + height;
            previousHeader = headerPosition;
        }
    }

    /**
     * Nearest header row at or above position, or NO_POSITION when the list starts without one.
     */
    private static int findHeader(StickyAdapter sticky, int position) {
        for (int p = position; p >= 0; p--) {
            if (sticky.isHeader(p)) {
                return p;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * The header view of the slot, bound again only when its row, id or adapter changed, and
     * laid out to the list's width.
     */
    private View bindHeader(RecyclerView parent, RecyclerView.Adapter<?> adapter, StickyAdapter sticky, int slot, int headerPosition) {
        while (pinned.size() <= slot) {
            pinned.add(new Pinned());
        }
        Pinned entry = pinned.get(slot);
        long id = sticky.getHeaderId(headerPosition);
        if (entry.holder == null || entry.adapter != adapter) {
            entry.holder = sticky.onCreateHeaderViewHolder(parent);
            entry.adapter = adapter;
            entry.position = RecyclerView.NO_POSITION;
        }
        View header = entry.holder.itemView;
        if (entry.position != headerPosition || entry.id != id) {
            sticky.onBindHeaderViewHolder(entry.holder, headerPosition);
            entry.position = headerPosition;
            entry.id = id;
            header.forceLayout();
        }
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.isLayoutRequested() || header.getWidth() != width) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }
}
