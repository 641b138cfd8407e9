package com.velbevik.view.fragment.detail;

import android.view.View;

import androidx.fragment.app.m;

import com.velbevik.view.fragment.travel.userinfo.HotelUserInfoDialog;

import org.a.c_2;

/**
 * Opens the traveller detail dialog with the stored object's string form.
 */
final class TravelInfoClickListener implements View.OnClickListener {

	private final c_2 travelInfo;
	private final boolean showAll;
	private final m fragmentManager;

	@Override
	public final void onClick(View v) {
		HotelUserInfoDialog.show(travelInfo.toString(), showAll, fragmentManager);
	}

	/**
	 * showAll is always false for listeners built here.
	 */
	public TravelInfoClickListener(final c_2 anInfo, final m aFragmentManager) {
		this.travelInfo = anInfo;
		this.showAll = false;
		this.fragmentManager = aFragmentManager;

	}
}
