package com.velbevik.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates a list row for a parent without attaching it, the way a RecyclerView expects.
 */
public final class ViewInflater {

    private ViewInflater() {
    }

    public static View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
