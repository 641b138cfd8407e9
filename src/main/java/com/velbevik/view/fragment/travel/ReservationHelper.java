/*
 * Static helpers that derive values from a transport JSON payload: a JavaScript snippet that
 * pre-fills an airline check-in web form, the reservation reference, a display title, a shareable
 * text summary, and photo arguments for the image viewer. buildCheckInScript reads field selectors
 * from the check-in links' inputs. It fills them from the payload or the saved account and wraps
 * the assignments in one self-invoking function. getReservationRef is shared by the script
 * builder, the share text and the transport detail fragment.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.ImageFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public final class ReservationHelper
{
	public static String buildCheckInScript(JSONObject transportDetails, Context context)
	{
		// Returns an empty string for a null or empty payload, a payload without check-in links,
		// unparsable inputs, or when no field produced an assignment.
		if (transportDetails != null && transportDetails.length() > 0)
		{
			if (!transportDetails.has("transport_airline_check_in_links"))
			{
				return "";
			}
			JSONObject scriptInfo = null;
			try
			{
				// The inputs value is itself a JSON string, so it is parsed a second time; a parse
				// error is logged and leaves scriptInfo null.
				scriptInfo = new JSONObject(transportDetails.optJSONObject("transport_airline_check_in_links").optString("inputs"));
			}
			catch (JSONException e)
			{
				ErrorLogger.log(e, false);
			}
			if (scriptInfo != null && scriptInfo.length() > 0)
			{
				StringBuilder builder = new StringBuilder();
				final Iterator<String> it = scriptInfo.keys();

				// Each key of inputs names a form field, and its value is the element name or id
				// to target. The single type entry decides for every field whether lookup is by
				// name or by id. The type key itself matches no branch and adds nothing.
				while (it != null && it.hasNext())
				{
					final String key = it.next();
					// Keys are matched ignoring case, so "CONFIRMATION" and "confirmation" both
					// fill in the reservation reference.
					if (key.equalsIgnoreCase("confirmation"))
					{
						String reference = getReservationRef(transportDetails);
						builder.append(buildFieldScript(scriptInfo.optString(key), reference, scriptInfo.optString("type")));
					}
					else if (key.equalsIgnoreCase("airport"))
					{
						// The airport field gets the departure airport's iata code. Without an
						// airport object the value is empty, and buildFieldScript emits nothing
						// for it.
						if (transportDetails.has("transport_departure_airport"))
						{
							JSONObject airport = transportDetails.optJSONObject("transport_departure_airport");
							String airportInitials = airport != null ? airport.optString("iata") : "";
							builder.append(buildFieldScript(scriptInfo.optString(key), airportInitials, scriptInfo.optString("type")));
						}
					}
					else if (key.equalsIgnoreCase("flight_number"))
					{
						String flightNumber = transportDetails.optString("flight_number");
						builder.append(buildFieldScript(scriptInfo.optString(key), flightNumber, scriptInfo.optString("type")));
					}
					else if (context != null)
					{
						// Account-based fields are filled only when a context and a saved account
						// exist; otherwise they are skipped.
						ItemDetails details = AppPreferences.getInstance(context).getAccount(context);
						if (details != null)
						{
							if (key.equalsIgnoreCase("email"))
							{
								String email = details.getImageUrl(context);
								builder.append(buildFieldScript(scriptInfo.optString(key), StringUtils.isEmpty(email) ? "" : email, scriptInfo.optString("type")));
							}
							else if (key.equalsIgnoreCase("first_name"))
							{
								String firstName = details.getWebsite(context);
								builder.append(buildFieldScript(scriptInfo.optString(key), StringUtils.isEmpty(firstName) ? "" : firstName, scriptInfo.optString("type")));
							}
							else if (key.equalsIgnoreCase("last_name"))
							{
								String lastName = details.getPhone(context);
								builder.append(buildFieldScript(scriptInfo.optString(key), StringUtils.isEmpty(lastName) ? "" : lastName, scriptInfo.optString("type")));
							}
						}
					}
				}

				if (!StringUtils.isEmpty(builder.toString()))
				{
					return "javascript:(function() {" + builder.toString() + "})()";
				}
			}
		}
		return "";
	}

	private static String buildFieldScript(String type, String textToAdd, String attribute)
	{
		// An empty value produces no assignment, so a form field is never overwritten with blank
		// text.
		if (StringUtils.isEmpty(textToAdd))
		{
			return "";
		}

		// For example, attribute "name", selector "pnr" and value "AB12CD" give
		// document.getElementsByName("pnr")[0].value = "AB12CD";. Any attribute other than name or
		// id yields an empty string.
		if (attribute.equalsIgnoreCase("name"))
		{
			return String.format("document.getElementsByName(\"%s\")[0].value = \"%s\";", escapeJs(type), escapeJs(textToAdd));
		}
		else if (attribute.equalsIgnoreCase("id"))
		{
			return String.format("document.getElementById(\"%s\").value = \"%s\";", escapeJs(type), escapeJs(textToAdd));
		}
		return "";
	}

	// makes a value safe to embed in a double-quoted JavaScript string literal
	private static String escapeJs(String value)
	{
		// Backslashes are escaped first, so the backslashes added later for quotes and line breaks
		// are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * data must not be null.
	 */
	public static String getReservationRef(final JSONObject data)
	{
		JSONObject userInfos = data.optJSONObject("user_infos");
		// A non-empty reservation_reference inside user_infos wins; otherwise the root value is
		// returned, which optString makes empty rather than null when absent.
		if (userInfos != null && userInfos.length() > 0)
		{
			// in case this value is empty, as fallback we use the value set in the root of @data
			String preciseReservationRef = userInfos.optString("reservation_reference");
			if (!StringUtils.isEmpty(preciseReservationRef))
			{
				return preciseReservationRef;
			}
		}
		return data.optString("reservation_reference");
	}

	/**
	 * The heading of a transport's pages: its company and number, e.g. "Iberia IB 1234"; the
	 * generic "Transport" when the payload has neither.
	 */
	public static String getTransportTitle(final JSONObject transport, final Context context)
	{
		// Both parts are trimmed before the emptiness checks. When one part is missing, the other
		// is returned alone; for example, company "" and number "IB 1234" give "IB 1234".
		String company = StringUtils.trim(transport.optString("airline_company"));
		String number = StringUtils.trim(transport.optString("transport_number"));
		if (StringUtils.isEmpty(company) && StringUtils.isEmpty(number))
		{
			return context.getString(R.string.Transport);
		}
		if (StringUtils.isEmpty(company) || StringUtils.isEmpty(number))
		{
			return StringUtils.isEmpty(company) ? number : company;
		}
		return company + " " + number;
	}

	/**
	 * A flight as plain text to share: its title, then the departure and arrival airports with
	 * their scheduled times, then the booking reference when there is one.
	 */
	public static String getShareText(final JSONObject transport, final Context context)
	{
		// Each leg goes on its own line, and the T between date and time in an ISO timestamp
		// becomes a space.
		StringBuilder text = new StringBuilder(getTransportTitle(transport, context));
		appendLeg(text, transport.optString("departure_airport"), transport.optString("departure"));
		appendLeg(text, transport.optString("arrival_airport"), transport.optString("arrival"));
		String reference = getReservationRef(transport);
		if (!StringUtils.isEmpty(reference))
		{
			text.append('\n').append(reference);
		}
		return text.toString();
	}

	private static void appendLeg(StringBuilder text, String airport, String isoTime)
	{
		// A leg with neither an airport nor a time adds no line at all.
		if (StringUtils.isEmpty(airport) && StringUtils.isEmpty(isoTime))
		{
			return;
		}
		text.append('\n').append(StringUtils.nullToEmpty(airport));
		if (!StringUtils.isEmpty(isoTime))
		{
			text.append(" ").append(isoTime.replace('T', ' '));
		}
	}

	public static ArrayList<ImageFragment.ImageArgs> buildPhotoItems(JSONArray photos)
	{
		final ArrayList<ImageFragment.ImageArgs> photoItems = new ArrayList<>();
		// A null array yields an empty list, and entries that are not objects are skipped.
		for (int i = 0; photos != null && i < photos.length(); i++)
		{
			JSONObject photo = photos.optJSONObject(i);
			if (photo != null)
			{
				ImageFragment.ImageArgs args = new ImageFragment.ImageArgs();
				// title holds the large URL, and pictureUrl holds the thumbnail. pictureUrl falls
				// back to the large URL only when thumb_url is absent, so a present but empty
				// thumb_url leaves it empty and the entry is dropped.
				args.title = photo.optString("large_url");
				args.pictureUrl = photo.optString("thumb_url", args.title);
				if (!StringUtils.isEmpty(args.pictureUrl))
				{
					args.pictureName = FileUtils.getFileName(args.pictureUrl);
					photoItems.add(args);
				}
			}
		}
		return photoItems;
	}
}
