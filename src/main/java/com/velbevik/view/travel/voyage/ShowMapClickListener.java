/*
 * Opens the itinerary map for the cruise row's id. The host activity is first found by walking the
 * view's context chain, and the map opens only if that activity is still running.
 */
package com.velbevik.view.travel.voyage;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.tools.ViewUtils;

/**
 * The map button of a cruise row opens the cruise's itinerary map: its stops, under the row's cruise id.
 */
final class ShowMapClickListener implements View.OnClickListener {
    private final VoyageAdapter.CruiseHolder holder;

    ShowMapClickListener(VoyageAdapter.CruiseHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.debounceClick(view);
        Context context = view.getContext();
        // A view's context can be a wrapper around the activity, such as a themed one, so base
        // contexts are unwrapped until a FragmentActivity or a plain context is reached.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Nothing opens when no FragmentActivity is found or when it is already finishing.
        if (context instanceof FragmentActivity && !((FragmentActivity) context).isFinishing()) {
            Navigator.openItineraryMap(holder.cruiseId, (FragmentActivity) context);
        }
    }
}
