/*
 * Builds a pickup address from the transport JSON when the ride button is tapped, and passes it to
 * UberRideLauncher with the dialog's departure location, the partner text and the arrival airport.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.uber.UberRideLauncher;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

final class DirectionsClickListener implements View.OnClickListener {

	private final String directionsText;
	
	private final TransportDialogFragment dialog;

	private final JSONObject transport;
	
	public DirectionsClickListener(
			TransportDialogFragment dialog, 
			JSONObject transport,
			String directionsText) {
		this.dialog = dialog;
		this.transport = transport;
		this.directionsText = directionsText;
	}
	
	@Override
	public final void onClick(View view) {
		final String departureAddress = transport.optString("departure_address");
		final String departureCity = transport.optString("departure_city");
		// The city is appended only when non-empty: address "A" with city "B" gives "A, B", and a
		// missing city gives "A".
		String address = !StringUtils.isEmpty(departureCity) ? departureAddress + ", " + departureCity : departureAddress;
		UberRideLauncher.launch(
				dialog.location, 
				address,
				directionsText,
				transport.optString("arrival_airport"),
				dialog.getActivity());
	}

}
