/*
 * Builds a cruise leg from the same JSON as any transport leg. The parent constructor fills the
 * shared fields first; this class then adds the ship name, the cruise image, a supplier logo and
 * the first shore trip id. shipName and shoreTripId start as "" and stay "" when their JSON is
 * missing, never null.
 */
package com.velbevik.itinerary.model;

import android.content.Context;

import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

/**
 * Model to handle cruise data
 */
public final class CruiseItem extends TransportItem {

    public String shipName = "";
    public String rawImageUrl;
    public String imageUrl;

    public String shoreTripId = "";

    public CruiseItem(int guideColor, JSONObject transportJSON, SimpleDateFormat inputFormatter, Context context) {
        super(guideColor, transportJSON, inputFormatter, context);

        JSONObject ship = transportJSON.optJSONObject("ship");
        if (ship != null) {
            shipName = ship.optString("name");
        }
        
        rawImageUrl = transportJSON.optString("cruise_image_url");
        // The raw value is kept next to the form converted by FileUtils.toImageUrl.
        imageUrl = FileUtils.toImageUrl(rawImageUrl);

        JSONObject supplierJSON = transportJSON.optJSONObject("supplier");
        if (supplierJSON != null) {
            int externalId = supplierJSON.optInt("external_id");
            // Only a positive supplier id replaces the logo set by the parent; 0 or a missing id
            // keeps it.
            if (externalId > 0) {
                companyLogoSmall = "https://cdn.travel.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
            }
        }

        JSONArray shoreTripJSON = transportJSON.optJSONArray("shore_trips_ids");
        if (shoreTripJSON != null && shoreTripJSON.length() > 0) {
            // Only the first id is kept, and hasShoreTrip turns true once it is non-empty.
            shoreTripId = StringUtils.nullToEmpty(shoreTripJSON.optString(0, ""));
        }
    }

    public final boolean hasShoreTrip() {
        return !StringUtils.isEmpty(shoreTripId);
    }
}
