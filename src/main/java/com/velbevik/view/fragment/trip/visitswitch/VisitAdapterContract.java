package com.velbevik.view.fragment.trip.visitswitch;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag rules of the visit list: rows move only from their drag handle (no long press, no swipe).
 * A row dropped over another row is handed to the adapter as one move, once the finger is lifted.
 */
public final class VisitAdapterContract extends ItemTouchHelper.Callback {

    /**
     * Implemented by the adapter: it writes the move and redraws the rows.
     */
    public interface VisitAdapterListener {
        void onItemMoved(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to, Context context);

        void highlightItem(RecyclerView.ViewHolder holder);

        void onItemCleared(RecyclerView.ViewHolder holder);
    }

    private final VisitAdapterListener listener;
    private RecyclerView.ViewHolder dragged;
    private RecyclerView.ViewHolder target;
    private RecyclerView.ViewHolder dropTarget;

    public VisitAdapterContract(VisitAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Only remembers the row under the dragged one; nothing moves until the drop.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        this.target = target;
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragged = viewHolder;
            target = null;
            dropTarget = null;
            listener.highlightItem(viewHolder);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragged != null) {
            // The finger is up: the drop counts only if the dragged row's centre is over the target.
            dropTarget = target != null && isOver(dragged.itemView, target.itemView) ? target : null;
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        listener.onItemCleared(viewHolder);
        final RecyclerView.ViewHolder to = dropTarget;
        dragged = null;
        target = null;
        dropTarget = null;
        if (to != null && to != viewHolder && to.getAdapterPosition() != RecyclerView.NO_POSITION
                && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemMoved(viewHolder, to, recyclerView.getContext());
        }
    }

    private static boolean isOver(View moving, View under) {
        final int x = (int) (moving.getLeft() + moving.getTranslationX() + moving.getWidth() / 2f);
        final int y = (int) (moving.getTop() + moving.getTranslationY() + moving.getHeight() / 2f);
        final Rect bounds = new Rect(under.getLeft(), under.getTop(), under.getRight(), under.getBottom());
        return bounds.contains(x, y);
    }
}
