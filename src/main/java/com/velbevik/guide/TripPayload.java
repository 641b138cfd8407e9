package com.velbevik.guide;

import org.json.JSONArray;

import java.util.Date;

/**
 * A trip shared by another user, as TripSync.importTrip takes it: its server id, owner, name,
 * dates, the path of its web page and its visits (poi_id, user_poi_id, day_number,
 * period_type_id, order_in_period).
 */
public final class TripPayload {
    public int shareId;
    public int userId;
    public String name;
    public Date startDate;
    public Date endDate;
    public String urlPath;
    public JSONArray visits;
}
