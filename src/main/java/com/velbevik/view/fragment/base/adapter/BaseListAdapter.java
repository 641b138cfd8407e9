package com.velbevik.view.fragment.base.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A RecyclerView adapter over a list: subclasses make the rows, each row is bound to its item and
 * reports taps to the adapter's ItemInfo.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    private final List<T> items;
    private final ItemInfo<T> info;

    public BaseListAdapter(List<T> items, ItemInfo<T> info) {
        this.items = items;
        this.info = info;
    }

    public abstract BaseViewHolder<T> createViewHolder(ViewGroup parent, int viewType, ItemInfo<T> info);

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType, info);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /** The item at position, or null outside the list. */
    public T getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }
}
