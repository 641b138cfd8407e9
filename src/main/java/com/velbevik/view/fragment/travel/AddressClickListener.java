/*
 * Opens the ride-hailing app for the departure place once StatusFetchTask has revealed the ride
 * button. It builds a street-and-city address from the departure airport payload and passes it to
 * UberRideLauncher.launch. The fragment's departure location, the stored text and the place's
 * short name go along with it.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.uber.UberRideLauncher;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

final class AddressClickListener implements View.OnClickListener
{
	private final StatusFetchTask task;
	private final String addressText;
	private final JSONObject place;

	/** {@inheritDoc} */
	@Override
	public final void onClick(View v)
	{
		StatusFetchTask t = task;
		String text = addressText;
		JSONObject p = place;
		// Nothing happens when the stored text is empty or the hosting activity is gone, because
		// the launch needs a live activity.
		if (!StringUtils.isEmpty(text) && !t.fragment.isActivityGone())
		{
			String mapAddress = "";
			String cityName = "";
			// With a null place, both the address and the city stay empty strings.
			if (p != null)
			{
				// street1 is preferred, with the normalized name as fallback, and a non-empty city
				// is appended. For example, street1 "Ctra. N-338" and city "Alicante" give "Ctra.
				// N-338, Alicante".
				mapAddress = p.optString("street1");
				if (StringUtils.isEmpty(mapAddress))
				{
					mapAddress = StringUtils.normalize(p.optString("name"));
				}

				cityName = p.optString("city");
				if (!StringUtils.isEmpty(cityName))
				{
					mapAddress += ", " + cityName;
				}
			}

			// Without a place, the short name is an empty string rather than null.
			final String siteNameShort = p == null ? "" : p.optString("name");
			UberRideLauncher.launch(t.fragment.location, mapAddress, text, siteNameShort, t.fragment.getActivity());
		}
	}

	public AddressClickListener(StatusFetchTask statusFetchTask, final String unavailableText, JSONObject transport)
	{
		task = statusFetchTask;
		addressText = unavailableText;
		place = transport;
	}
}
