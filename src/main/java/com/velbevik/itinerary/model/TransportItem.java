/*
 * Turns one transport JSON entry into display-ready fields for an itinerary leg: labels, terminal,
 * delay and cancellation flags, duration text, check-in window, airports and a departure location.
 * The JSON constructor reads all of this in one pass, using the caller's date formatter for times
 * and the Context for localised prefixes and duration text. Subclasses such as CruiseItem call it
 * first and then add their own fields. A second constructor copies part of an existing leg, and
 * getColor exposes the guide color for ColoredItem.
 */
package com.velbevik.itinerary.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.itinerary.common.ColoredItem;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.travel.AirlineCheckInUtil;
import com.velbevik.view.fragment.travel.ReservationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model to handle transportation data
 */
public class TransportItem implements ColoredItem {

    public String departure;
    public String departureTerminal;
    public String estimatedDeparture;
    public String departureAirport;
    public String departureIata;
    public String departureAddress;
    public String arrivalAirport;
    public String arrivalIata;
    public String arrivalAddress;

    public String transportType;
    public JSONArray services;
    public String timeZoneRegion;
    public String duration;
    public String flightLabel;
    /**
     * Hours before departure in which check-in is shown; the JSON constructor overwrites this with
     * the value from AirlineCheckInUtil.
     */
    public int displayHours = 24;
    public String guideName;
    public String companyLogoSmall;

    public boolean fromLayover;
    public boolean toLayover;
    public boolean isDelayed;
    public boolean isCancelled;
    public boolean isTracked;
    public int color = 0xFD9CFFE5;

    public boolean arrivalHasTime;

    public AncillaryItem serviceTime;

    public Location departureLocation;

    /**
     * The traveller's reservation reference for the leg, "" when there is none.
     */
    public String bookingReference;

    /**
     * The layover left before the next leg, for a leg followed by a connection.
     */
    public String connectionInfo;

    public TransportItem() {
    }

    /**
     * Copies only the fields assigned below. Arrival airport and addresses, IATA codes, services,
     * duration, location, booking reference and connection info stay null, and displayHours stays
     * 24.
     */
    public TransportItem(TransportItem transportItem) {
        color = transportItem.color;
        fromLayover = transportItem.fromLayover;
        companyLogoSmall = transportItem.companyLogoSmall;
        departureAirport = transportItem.departureAirport;
        timeZoneRegion = transportItem.timeZoneRegion;
        flightLabel = transportItem.flightLabel;
        isTracked = transportItem.isTracked;
        isCancelled = transportItem.isCancelled;
        estimatedDeparture = transportItem.estimatedDeparture;
        departure = transportItem.departure;
        guideName = transportItem.guideName;
        toLayover = transportItem.toLayover;
        transportType = transportItem.transportType;
        isDelayed = transportItem.isDelayed;
        departureTerminal = transportItem.departureTerminal;
        arrivalHasTime = transportItem.arrivalHasTime;
    }

    public TransportItem(int guideColor, JSONObject transportJSON, SimpleDateFormat inputFormatter, Context context) {
        // Set even when transportJSON is null, in which case every other field keeps its default.
        color = guideColor;
        if (transportJSON != null) {
            fromLayover = transportJSON.optBoolean("from_layover");
            companyLogoSmall = transportJSON.optString("company_logo_small");
            departureAirport = transportJSON.optString("departure_airport");
            arrivalAirport = transportJSON.optString("arrival_airport");
            departureAddress = transportJSON.optString("departure_address");
            arrivalAddress = transportJSON.optString("arrival_address");

            JSONObject depAirport = transportJSON.optJSONObject("transport_departure_airport");
            // An airport object without the time zone key gives "" just as a missing airport does,
            // so timeZoneRegion is not null after this.
            if (depAirport != null && depAirport.has("time_zone_region_name")) {
                timeZoneRegion = depAirport.optString("time_zone_region_name");
            } else {
                timeZoneRegion = "";
            }

            String airlineCode = transportJSON.optString("airline_code");
            String flightNumber = transportJSON.optString("flight_number");
            // Both parts are needed for the combined label, e.g. "AB" and "123" give "AB 123";
            // otherwise the generic transport number is used.
            if (!StringUtils.isEmpty(airlineCode) && !StringUtils.isEmpty(flightNumber)) {
                flightLabel = airlineCode + " " + flightNumber;
            } else {
                flightLabel = transportJSON.optString("transport_number");
            }
            isTracked = transportJSON.optBoolean("is_tracked");
            isCancelled = transportJSON.optBoolean("cancelled");
            estimatedDeparture = transportJSON.optString("estimated_departure");
            departure = transportJSON.optString("departure");
            guideName = transportJSON.optString("guide_name");
            toLayover = transportJSON.optBoolean("to_layover");
            transportType = transportJSON.optString("transport_type");

            // Parsing is skipped when either time is empty or both strings match ignoring case. A
            // leg counts as delayed only when the estimate is strictly later, and a parse failure
            // leaves it not delayed.
            if (!StringUtils.isEmpty(estimatedDeparture) && !StringUtils.isEmpty(departure) && !estimatedDeparture.equalsIgnoreCase(departure)) {
                try {
                    Date estimateDate = inputFormatter.parse(estimatedDeparture);
                    Date departureDate = inputFormatter.parse(departure);
                    isDelayed = estimateDate.getTime() > departureDate.getTime();
                } catch (Exception e) {
                    isDelayed = false;
                    ErrorLogger.log(e, false);
                }
            }

            String departureTerminalStr = transportJSON.optString("departure_terminal");
            if (!StringUtils.isEmpty(departureTerminalStr)) {
                // The prefix depends on the transport type; with no terminal in the JSON the field
                // stays null.
                departureTerminal = ToastUtils.getTransportPrefix(transportType, context) + departureTerminalStr;
            }

            displayHours = AirlineCheckInUtil.getPreCheckInHours(transportJSON);

            arrivalHasTime = transportJSON.optBoolean("arrival_has_time");
            long transportDuration = transportJSON.optLong("transport_duration");
            // A duration is shown only when it is positive and departure and arrival either both
            // carry a time or both lack one; e.g. 5400 seconds become 5,400,000 ms before
            // formatting.
            if (transportDuration > 0 && ((transportJSON.optBoolean("departure_has_time") && transportJSON.optBoolean("arrival_has_time"))
                    || (!transportJSON.optBoolean("departure_has_time") && !transportJSON.optBoolean("arrival_has_time")))) {
                duration = DateFormatUtils.formatDuration(transportDuration * 1000, context).trim();
            }

            // The location is built only when a departure airport object exists; otherwise
            // departureLocation stays null.
            if (depAirport != null) {
                departureIata = depAirport.optString("iata");
                departureLocation = new Location(LocationManager.NETWORK_PROVIDER);
                departureLocation.setLatitude(depAirport.optDouble("latitude"));
                departureLocation.setLongitude(depAirport.optDouble("longitude"));

                // When the airport's coordinates fail the check (optDouble gives NaN for a missing
                // key), the leg-level departure_lat and departure_lng are used instead.
                if (!CoordinateUtils.isValidCoordinate(departureLocation.getLatitude(), departureLocation.getLongitude())) {
                    departureLocation.setLatitude(transportJSON.optDouble("departure_lat"));
                    departureLocation.setLongitude(transportJSON.optDouble("departure_lng"));
                }
            }

            JSONObject arrAirport = transportJSON.optJSONObject("transport_arrival_airport");
            if (arrAirport != null) {
                arrivalIata = arrAirport.optString("iata");
            }

            services = transportJSON.optJSONArray("services");
            bookingReference = ReservationHelper.getReservationRef(transportJSON);
            connectionInfo = transportJSON.optString("to_layover_remaining_time");
        }
    }

    @Override
    public final int getColor() {
        return color;
    }
}
