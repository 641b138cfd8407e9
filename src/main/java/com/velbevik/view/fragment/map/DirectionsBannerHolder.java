/*
 * Inflates one directions banner, keeps its direction, instructions and distance text views, and
 * appends it to the given panel; the direction and distance views are exposed only to subclasses.
 */
package com.velbevik.view.fragment.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.runawaytrips.guides.alicante.R;

public abstract class DirectionsBannerHolder<DATA> {

    public final TextView instructionsView;
    public final View rootView;
    protected final TextView directionView;
    protected final TextView distanceView;

    public DirectionsBannerHolder(ViewGroup instructionsPanel) {

        final LayoutInflater inflater = LayoutInflater.from(instructionsPanel.getContext());
        // Inflated without attaching so the three views can be looked up first; addView below then
        // appends it, so every new holder adds one more banner to the panel.
        final View header = inflater.inflate(R.layout.directions_banner, instructionsPanel, false);
        final TextView direction = (TextView) header.findViewById(R.id.directionTV);
        directionView = direction;
        final TextView instructions = (TextView) header.findViewById(R.id.directionsInstructionsTV);
        instructionsView = instructions;
        final TextView distance = (TextView) header.findViewById(R.id.distanceTV);
        distanceView = distance;
        rootView = header;
        instructionsPanel.addView(rootView);
    }
}
