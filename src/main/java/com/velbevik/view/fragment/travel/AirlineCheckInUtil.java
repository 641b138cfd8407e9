/*
 * Reads airline check-in details from a transport JSON payload. It returns the check-in link for a
 * language code and the number of hours before departure when check-in opens.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

import org.json.JSONObject;

public final class AirlineCheckInUtil
{
	/**
	 * Returns null when data is null, when it has no links object, when that object is empty, or
	 * when it has no entry under the chosen language key.
	 */
	public static String getCheckInLink(Context context, JSONObject data)
	{
		String checkinLink = null;
		if (data != null && data.has("transport_airline_check_in_links"))
		{
			JSONObject checkinLinks = data.optJSONObject("transport_airline_check_in_links");
			if (checkinLinks != null && checkinLinks.length() > 0)
			{
				String key = getLanguageKey(context, checkinLinks);
				if (checkinLinks.has(key))
				{
					checkinLink = checkinLinks.optString(key);
				}
			}
		}
		return checkinLink;
	}

	private static String getLanguageKey(Context context, JSONObject checkinLinks)
	{
		// The language comes from the app's saved locale; when the links have no entry for it,
		// "en" is returned.
		String language = AppPreferences.getInstance(context).locale.getLanguage();
		if (checkinLinks.has(language))
		{
			return language;
		}
		if (checkinLinks.has("en"))
		{
			return "en";
		}
		return "en";
	}

	/**
	 * data must not be null.
	 */
	public static int getPreCheckInHours(JSONObject data)
	{
		// The default of 24 is used when there is no airline object. It is also used when
		// pre_check_in_time is missing, zero or negative, since optInt gives 0 for a missing key.
		int preCheckingTime = 24;
		JSONObject airline = data.optJSONObject("transport_airline");
		if (airline != null)
		{
			preCheckingTime = airline.optInt("pre_check_in_time");
		}
		if (preCheckingTime <= 0)
		{
			preCheckingTime = 24;
		}
		return preCheckingTime;
	}
}
