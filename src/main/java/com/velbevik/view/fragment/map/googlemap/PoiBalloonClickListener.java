/*
 * Click handler for the safety POI map balloon: any tap calls the fragment's resetBalloonPadding,
 * whichever view was clicked.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.view.View;

final class PoiBalloonClickListener implements View.OnClickListener {

    private final SafetyPoiMapFragment fragment;

	public PoiBalloonClickListener(SafetyPoiMapFragment f) {
        fragment = f;
	}

	@Override
	public final void onClick(View v) {
        fragment.resetBalloonPadding();
	}

}
