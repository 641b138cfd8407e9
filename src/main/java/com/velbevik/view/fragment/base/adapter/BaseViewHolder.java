package com.velbevik.view.fragment.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row bound to one item. With an ItemInfo, a tap on the row reports the bound item to it.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    protected T item;

    public BaseViewHolder(View itemView) {
        this(itemView, null);
    }

    public BaseViewHolder(View itemView, final ItemInfo<T> info) {
        super(itemView);
        if (info != null) {
            itemView.setOnClickListener(v -> info.onItemClick(item));
        }
    }

    public void bind(T item) {
        this.item = item;
    }
}
