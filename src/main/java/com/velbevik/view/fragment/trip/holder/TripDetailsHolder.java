/*
 * Holds the views of a trip details row: a description shown at full length, a flexbox for tags,
 * one for other travellers, and the content layout, all looked up once and left for other code to
 * fill.
 */
package com.velbevik.view.fragment.trip.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.runawaytrips.guides.alicante.R;

public final class TripDetailsHolder extends RecyclerView.ViewHolder {

    public final TextView descriptionTV;
    public final View contentLayout;
    public final FlexboxLayout tagFlexbox;
    public final FlexboxLayout otherUserFlexbox;


    public TripDetailsHolder(View viewDetails) {
        super(viewDetails);

            descriptionTV = viewDetails.findViewById(R.id.descriptionTV);
            // Unlimited lines and no ellipsis, so the description is never cut short.
            descriptionTV.setMaxLines(Integer.MAX_VALUE);
            descriptionTV.setEllipsize(null);

            tagFlexbox = viewDetails.findViewById(R.id.tagFL);
            contentLayout = viewDetails.findViewById(R.id.contentLayoutLL);
            otherUserFlexbox = viewDetails.findViewById(R.id.otherUserFL);
    }

}
