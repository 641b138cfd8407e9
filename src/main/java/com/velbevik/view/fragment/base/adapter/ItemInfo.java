package com.velbevik.view.fragment.base.adapter;

/**
 * Told which item of a BaseListAdapter list was tapped.
 */
public interface ItemInfo<T> {
    void onItemClick(T item);
}
