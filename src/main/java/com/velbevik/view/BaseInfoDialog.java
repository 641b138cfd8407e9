/*
 * Adds a generic adapter to RecyclerDialog whose rows are BaseListItem subclasses, bound by
 * DataViewHolder subclasses. Subclasses create the holders and may choose view types either per
 * item or per id. Without either, the adapter gives every row type 1. A span count of 5 is passed
 * to RecyclerDialog's non-separator layout.
 */
package com.velbevik.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.StringUtils;

import java.util.ArrayList;

public abstract class BaseInfoDialog<DATA extends BaseInfoDialog.BaseListItem, VIEW_HOLDER extends BaseInfoDialog.DataViewHolder<DATA>> extends RecyclerDialog {

    @Override
    protected int getSpanCount() {
        return 5;
    }

    protected boolean usesItemViewTypes() {
        return false;
    }

    protected boolean usesIdViewTypes() {
        return false;
    }

    protected int getViewTypeForItem(final DATA item) {
        return 0;
    }

    protected int getViewTypeForId(long itemId) {
        return 0;
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object objects) {
        // The loaded object is expected to be an ArrayList of DATA.
        return new DataAdapter((ArrayList<DATA>) objects);
    }

    public static class BaseListItem {
        public int itemId;

        public BaseListItem(int itemId) {
            this.itemId = itemId;
        }
    }

    public abstract static class DataViewHolder<DATA> extends RecyclerView.ViewHolder {

        public abstract void bind(DATA item);

        public DataViewHolder(View rowView) {
            super(rowView);
        }
    }

    protected abstract VIEW_HOLDER createViewHolder(ViewGroup parent, int viewType);

    public final class DataAdapter extends RecyclerView.Adapter<VIEW_HOLDER> {

        protected final ArrayList<DATA> items;

        @Override
        public final int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public final long getItemId(int position) {
            final DATA item = getItemAt(position);
            // Positions with no item report NO_ID; otherwise the item's own itemId serves as its
            // id.
            return item != null ? item.itemId : RecyclerView.NO_ID;
        }

        private DATA getItemAt(int position) {
            return StringUtils.safeGet(position, items);
        }

        @Override
        public final void onBindViewHolder(VIEW_HOLDER dataViewHolder, int i) {
            // Unlike getItemId, binding reads the list directly, so the position must be in range.
            DATA item = items.get(i);
            dataViewHolder.bind(item);
        }

        protected DataAdapter(ArrayList<DATA> items) {
            this.items = items;
        }

        @Override
        public final VIEW_HOLDER onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseInfoDialog.this.createViewHolder(parent, viewType);
        }

        @Override
        public final int getItemViewType(int position) {
            // Item-based types take priority over id-based ones: when both flags are true, only
            // getViewTypeForItem is consulted.
            if(usesItemViewTypes()) {
                final DATA itemAt = getItemAt(position);
                return getViewTypeForItem(itemAt);
            } else if(usesIdViewTypes()) {
                long id = this.getItemId(position);
                return BaseInfoDialog.this.getViewTypeForId(id);
            } else {
                // The fallback type is 1, even though the default view-type hooks return 0.
                return 1;
            }
        }
    }
}
