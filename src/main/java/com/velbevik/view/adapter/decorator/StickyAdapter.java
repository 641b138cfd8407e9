package com.velbevik.view.adapter.decorator;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter whose rows fall into sections, each opened by a header row. StickyDecoration asks it
 * which rows are headers and builds a copy of the current section's header to keep on top.
 */
public interface StickyAdapter {

    /**
     * Id of the section the row belongs to; rows of one section share it.
     */
    long getHeaderId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Binds the header holder to the section of the row at position.
     */
    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The row is a section header.
     */
    boolean isHeader(int position);

    /**
     * Id of the group the row is drawn with, for decorations that space or mark groups.
     */
    long getHeaderIdForItem(int position);

    /**
     * False keeps the headers in the list only, none is pinned on top.
     */
    boolean hasStickyHeaders();

    /**
     * Number of headers pinned on top, one under the other.
     */
    int getHeaderCount();

    /**
     * Index of the visible row whose section the pinned header headerIndex shows.
     */
    int getHeaderOffset(int headerIndex);

    /**
     * Adapter position from which the header of the row at itemIndex is looked up.
     */
    int getHeaderPosition(int itemIndex);
}
