/*
 * Click listener that holds a check-in JSON object, a reservation reference and a context. On each
 * tap it passes all three to the owning fragment's openManageFlight.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class ReservationActionListener implements View.OnClickListener
{
	private final FlightDetailsBaseFragment owner;
	private final JSONObject data;
	private final String text;
	private final Context context;

	public ReservationActionListener(FlightDetailsBaseFragment owner, JSONObject checkInJson, String reference, Context context)
	{
		this.owner = owner;
		this.data = checkInJson;
		this.text = reference;
		this.context = context;
	}

	@Override
	public final void onClick(View v)
	{
		owner.openManageFlight(data, text, context);
	}
}
