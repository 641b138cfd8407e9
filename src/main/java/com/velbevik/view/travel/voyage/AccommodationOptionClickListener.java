package com.velbevik.view.travel.voyage;

import android.view.View;

import com.velbevik.tools.ViewUtils;

/**
 * A tap on the transport options of an accommodation row opens the accommodation's item.
 */
final class AccommodationOptionClickListener implements View.OnClickListener {
    private final VoyageAdapter.AccommodationHolder holder;
    private final VoyageAdapter.OnItemActionListener listener;

    AccommodationOptionClickListener(VoyageAdapter.AccommodationHolder holder, VoyageAdapter.OnItemActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.debounceClick(view);
        listener.onItemSelected(holder.accommodationIdm);
    }
}
