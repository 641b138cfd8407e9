/*
 * Opens the traveler detail dialog with one traveler's JSON when the bound row is tapped.
 */
package com.velbevik.view.fragment.detail;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.travel.userinfo.HotelUserInfoDialog;

import org.json.JSONObject;

final class TravelInfoClickListener implements View.OnClickListener {

	private final JSONObject travelInfo;
	/**
	 * Always false here, and passed through unchanged to HotelUserInfoDialog.show.
	 */
	private final boolean showAll;
	private final FragmentManager fragmentManager;

	@Override
	public final void onClick(View v) {
		// The JSON is serialized at click time, so later changes to the object show in the dialog.
		HotelUserInfoDialog.show(travelInfo.toString(), showAll, fragmentManager);
	}

	public TravelInfoClickListener(final JSONObject anInfo, final FragmentManager aFragmentManager) {
		this.travelInfo = anInfo;
		this.showAll = false;
		this.fragmentManager = aFragmentManager;

	}
}
