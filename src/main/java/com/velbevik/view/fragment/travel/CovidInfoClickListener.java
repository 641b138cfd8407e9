/*
 * Click listener that opens AmenitiesDialog with the COVID amenity array and fragment manager kept
 * at creation; bindCovidInfo attaches it only when that array is non-empty.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.AmenitiesDialog;

import org.json.JSONArray;

final class CovidInfoClickListener implements View.OnClickListener {
	private final JSONArray covidAmenities;
	private final FragmentManager fragmentManager;

	public CovidInfoClickListener(JSONArray covidAmenities, FragmentManager fragmentManager) {
		this.covidAmenities = covidAmenities;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public final void onClick(View view) {
		AmenitiesDialog.show(covidAmenities, fragmentManager);
	}
}
