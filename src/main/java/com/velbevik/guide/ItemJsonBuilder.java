/*
 * Turns calendar events or single place descriptions into JSON item objects, and parses a stored
 * item's start and end dates back into epoch milliseconds. toJsonArray derives an hourly UTC
 * offset for each event and hands each event to buildItemJson. buildItemJson formats the dates in
 * the chosen zone, resolves coordinates and city through the Geocoder, and adds only the non-empty
 * text fields. parseDateRange reverses the date part using the item's utc_offset.
 */
package com.velbevik.guide;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.calendar.CalendarEvent;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class ItemJsonBuilder {

	/**
	 * Builds one item per event, and an event whose JSON fails is logged and left out, so the
	 * array can be shorter than the list. Events pass no coordinates, so a location can come only
	 * from the event's address string.
	 */
	public static JSONArray toJsonArray(ArrayList<CalendarEvent> events, Geocoder geocoder) {
		JSONArray items = new JSONArray();
		for(CalendarEvent event : events) {
			try {
				long event_start_date = event.startMillis, event_end_date = event.endMillis;

				String event_start_date_timezone = event.timezone, event_end_date_timezone = event.endTimezone;

				Double utc_offset = null;
				if(!StringUtils.isEmpty(event_start_date_timezone) && event_start_date > 0L) {
					TimeZone timeZone = TimeZone.getTimeZone(event_start_date_timezone);
					// Offset in hours at the start instant, so daylight saving is counted: a zone
					// at +2h gives 7200000 / 1000 / 60 / 60 = 2.0. It stays null when the zone is
					// empty or the start is not positive.
					utc_offset = timeZone.getOffset(event_start_date) / 1000.0 / 60.0 / 60.0;
				}

				JSONObject jacket = buildItemJson(
					event.type, event.title, null, utc_offset, event_start_date_timezone, event_end_date_timezone, event_start_date,  event_end_date,
					event.location, null, event.description, null, null, null, event.allDay, geocoder, null
				);

				items.put(jacket);
			} catch(JSONException e) {
				ErrorLogger.log(e, false);
			}
		}

		return items;
	}

	public static JSONObject buildItemJson (String item_type, String item_title, LatLng location, Double item_utc_offset, String item_timezone_start_date, String item_timezone_end_date, long item_start_date, long item_end_date, String item_address, String item_web_address, String item_desc, String item_email, String item_phone, String item_opening_hours, boolean is_item_all_day, Geocoder geocoder, String city) throws JSONException {
		JSONObject item = new JSONObject();

		item.put("name", item_title);
		item.put("type", item_type);
		item.put("active_for_every_traveler", false);

		// All-day items get no utc_offset, because their dates are written in UTC below.
		if (!is_item_all_day && item_utc_offset != null) {
			item.put("utc_offset", item_utc_offset);
		}

		if (item_start_date > 0L) {
			try {
				SimpleDateFormat date_format = DateFormats.dateTimeFormat();

				// Zone choice for the start is UTC for all-day items, else the start zone when an
				// offset was also given, else whatever zone dateTimeFormat returns.
				if (is_item_all_day) {
					date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
				} else if (item_utc_offset != null && !StringUtils.isEmpty(item_timezone_start_date)) {
					date_format.setTimeZone(TimeZone.getTimeZone(item_timezone_start_date));
				}

				item.put("start_date", date_format.format(item_start_date));
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
		}

		if (item_end_date > 0L) {
			try {
				SimpleDateFormat date_format = DateFormats.dateTimeFormat();
				// The end tries its own zone first, then falls back to the start zone under the
				// same offset rule as the start.
				if (is_item_all_day) {
					date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
				} else if (!StringUtils.isEmpty(item_timezone_end_date)) {
					date_format.setTimeZone(TimeZone.getTimeZone(item_timezone_end_date));
				} else if (item_utc_offset != null && !StringUtils.isEmpty(item_timezone_start_date)) {
					date_format.setTimeZone(TimeZone.getTimeZone(item_timezone_start_date));
				}

				// An all-day item's end_date is written as midnight UTC of its start day, not its
				// own end time, yet it is still written only when item_end_date is positive.
				if (is_item_all_day) {
					long start_day_ut = DateUtils.startOfDayMillisInZone(item_start_date, "UTC");
					item.put("end_date", date_format.format(start_day_ut));
				} else {
					item.put("end_date", date_format.format(item_end_date));
				}
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
		}

        String item_city = city;

        // If there are item coordinates then use them to save item.
		if (location != null && CoordinateUtils.isValidCoordinate(location.latitude, location.longitude)) {
			item.put("location", new JSONObject().put("latitude", location.latitude).put("longitude", location.longitude));

            // A city passed in wins, and the geocoder is asked only when that city is empty.
            if(StringUtils.isEmpty(city)) {
                item_city = GeocoderUtils.getCity(location.latitude, location.longitude, geocoder);
            }
		} else if (!StringUtils.isEmpty(item_address)) {
			try {
				// Without valid coordinates the address is geocoded, keeping at most one match. A
				// geocoder IOException is logged and the item is returned without a location or
				// derived city.
				List<Address> locations = geocoder.getFromLocationName(item_address, 1);
				if (locations != null && locations.size() > 0) {
					Address address = locations.get(0);

					if(CoordinateUtils.isValidCoordinate(address.getLatitude(), address.getLongitude())) {
						item.put("location", new JSONObject().put("latitude", address.getLatitude()).put("longitude", address.getLongitude()));
					}

                    if(StringUtils.isEmpty(city)) {
                        item_city = GeocoderUtils.getCityFromAddress(address);
                    }
				}
			} catch (IOException e) { ErrorLogger.log(e, false); }
		}

        if (!StringUtils.isEmpty(item_city)) { item.put("city", item_city); }

		if (!StringUtils.isEmpty(item_web_address)) { item.put("website", item_web_address); }

		if (!StringUtils.isEmpty(item_address)) { item.put("address", item_address); }

		if (!StringUtils.isEmpty(item_desc)) { item.put("comment", item_desc); }

		if (!StringUtils.isEmpty(item_phone)) { item.put("phone", item_phone); }

		// Opening hours are stored under the "venue" key.
		if (!StringUtils.isEmpty(item_opening_hours)) { item.put("venue", item_opening_hours); }

		if (!StringUtils.isEmpty(item_email)) { item.put("email", item_email); }

		return item;
	}

	/**
	 * Returns {start, end} in milliseconds, with -1 for any value not reached: a null occurrence
	 * gives {-1, -1}, and an unparsable end after a good start gives {start, -1}. A non-zero
	 * utc_offset sets the zone on the formatter passed in, so a caller reusing that formatter
	 * keeps the new zone, while 0.0 leaves its zone unchanged.
	 */
	public static long[] parseDateRange(JSONObject occurrence, SimpleDateFormat data_format) {
		long start_date = -1L, end_date = -1L;
		try {
			if(occurrence != null) {
				if(data_format == null) data_format = DateFormats.dateTimeFormat();

				if (occurrence.has("utc_offset") && !StringUtils.isEmpty(occurrence.opt("utc_offset"))) {
					double utc_offset = occurrence.optDouble("utc_offset", 0.0);
					if (utc_offset != 0.0) {
						data_format.setTimeZone(TimeZone.getTimeZone(DateUtils.formatGmtOffset(utc_offset)));
					}
				}

				start_date = data_format.parse(occurrence.optString("start_date")).getTime();
				end_date = data_format.parse(occurrence.optString("end_date")).getTime();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return new long[] { start_date, end_date };
	}
}
