/*
 * Opens FlightUserInfoDialog for one traveller row with the current-user flag, the traveller JSON
 * as text, the reservation reference (null for other travellers) and the fragment manager.
 * createTravelerRow builds it only after hasExtraTravelInfo has found a non-null JSON, so the
 * toString call always has an object.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.travel.userinfo.FlightUserInfoDialog;

import org.json.JSONObject;

final class MoreInfoClickListener implements View.OnClickListener {
	private final boolean isCurrentUser;
	private final JSONObject transportInfo;
	private final String transportName;
	private final FragmentManager fragmentManager;

	public MoreInfoClickListener(boolean isCurrentUser, JSONObject transportInfo, String transportName, FragmentManager fragmentManager) {
		this.isCurrentUser = isCurrentUser;
		this.transportInfo = transportInfo;
		this.transportName = transportName;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public final void onClick(View view) {
		FlightUserInfoDialog.show(isCurrentUser, transportInfo.toString(), transportName, fragmentManager);
	}
}
