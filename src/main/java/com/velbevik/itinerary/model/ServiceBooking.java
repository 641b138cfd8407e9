/*
 * Reads one service entry into text fields, an airport name, and start and end times in epoch
 * milliseconds parsed with the caller's formatter; text values end up as "" when absent.
 */
package com.velbevik.itinerary.model;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Model to handle service booking data
 */
public final class ServiceBooking {

    public String serviceType;
    public String title;
    public String comments;
    public String airportName = "";
    public long startDate;
    public long endDate;

    public ServiceBooking(JSONObject services, DateFormat formatter) {
        serviceType = StringUtils.nullToEmpty(services.optString("service_type"));
        title = StringUtils.nullToEmpty(services.optString("title"));
        comments = StringUtils.nullToEmpty(services.optString("comments"));

        JSONObject airport = services.optJSONObject("airport");
        if (airport != null) {
            airportName = StringUtils.nullToEmpty(airport.optString("name"));
        }

        // Both dates share one try, so a bad start date leaves both times at 0, while a bad end
        // date keeps the parsed start; a failure is only logged, never thrown.
        try {
            String startDateStr = services.optString("start_date");
            Date date = formatter.parse(startDateStr);
            startDate = date.getTime();

            String endDateStr = services.optString("end_date");
            date = formatter.parse(endDateStr);
            endDate = date.getTime();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
