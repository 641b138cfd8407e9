/*
 * Builds a flight entry from a server JSON object on top of TransportItem, reading the cities, the
 * flags, the departure and arrival times, and the alert invitees as Traveler objects. The
 * constructor prefers estimated times over scheduled ones. It parses the departure text twice:
 * once in the departure airport's time zone, or GMT when there is none, and once with the format
 * the caller passes in. copyAll makes deep copies through the private copy constructor, which also
 * copies each traveler. equals looks only at color and travelers, and addTraveler skips null and
 * any traveler already in the list under Traveler.equals.
 */
package com.velbevik.view.fragment.travel.flight;

import android.content.Context;

import com.velbevik.database.JournalDao;
import com.velbevik.itinerary.model.TransportItem;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

public final class Flight extends TransportItem {

    /**
     * Filled by loadTravelers in the constructor and extended by addTraveler; the order of entries
     * matters to equals.
     */
    public LinkedList<Traveler> travelers = new LinkedList<Traveler>();
    public String arrivalCity;
    public String departureCity;
    public boolean departureHasTime;
    /**
     * Departure instant from parsing the text in the departure airport's zone; it is set only by
     * the constructors and stays 0 when the text is empty or fails to parse.
     */
    private long departureLocalMillis;
    /**
     * Both instants are parsed with the caller's f_transport_zone_utc; each stays 0 if its text is
     * empty or unparsable.
     */
    public long departureMillis;
    public long arrivalMillis;
    /**
     * Set by the server for a flight that the voyage's flight list leaves out.
     */
    public boolean hidden;

    public Flight() {

    }

    /**
     * f_transport_zone_utc must already carry the zone wanted for departureMillis and
     * arrivalMillis; this constructor does not change it.
     */
    public Flight(int id, JSONObject jflight, SimpleDateFormat f_transport_zone_utc, Context c) {
        super(id, jflight, f_transport_zone_utc, c);
        departureHasTime = jflight.optBoolean("departure_has_time");
        hidden = jflight.optBoolean("hidden");
        arrivalCity = jflight.optString("arrival_city");
        departureCity = jflight.optString("departure_city");

        String timezone_name = null;
        JSONObject airport = jflight.optJSONObject("transport_departure_airport");
        if (airport != null) {
            timezone_name = airport.optString("time_zone_region_name");
        }

        SimpleDateFormat f_utc = DateFormats.dateTimeFormat();
        // A missing airport object, missing key or empty name all fall back to GMT.
        if (!StringUtils.isEmpty(timezone_name)) {
            f_utc.setTimeZone(TimeZone.getTimeZone(timezone_name));
        } else {
            f_utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        }


        // Estimated times take priority; the scheduled "departure" value is used only when the
        // estimate fails StringUtils.isEmpty.
        String dep = jflight.optString("estimated_departure");

        if (StringUtils.isEmpty(dep)) {
            dep = jflight.optString("departure");
        }

        if (!StringUtils.isEmpty(dep)) {
            try {
                // Parsing the same text in two zones gives instants that differ by the zones'
                // offset: a zone at UTC+2 yields a value 7,200,000 ms smaller than GMT. If the
                // first parse throws, the second is skipped and departureMillis also stays 0.
                departureLocalMillis = f_utc.parse(dep).getTime();
                departureMillis = f_transport_zone_utc.parse(dep).getTime();
            } catch (ParseException e) {
                ErrorLogger.log(e, false);
            }
        }


        String arr = jflight.optString("estimated_arrival");

        if (StringUtils.isEmpty(arr)) {
            arr = jflight.optString("arrival");
        }

        if (!StringUtils.isEmpty(arr)) {
            try {
                // Arrival has only the caller-format instant; there is no airport-zone variant.
                arrivalMillis = f_transport_zone_utc.parse(arr).getTime();
            } catch (ParseException e) {
                ErrorLogger.log(e, false);
            }
        }

        // A missing invitee array leaves travelers empty.
        loadTravelers(jflight.optJSONArray("flight_alert_invitees"));
        isTracked = jflight.optBoolean("is_tracked");
    }

    /**
     * Travelers are deep-copied through Traveler.copyAll, so adding to the copy's list leaves the
     * original's list unchanged.
     */
    private Flight(Flight i) {
        super(i);
        departureHasTime = i.departureHasTime;
        hidden = i.hidden;
        arrivalCity = i.arrivalCity;
        departureCity = i.departureCity;
        travelers = Traveler.copyAll(i.travelers);

        departureMillis = i.departureMillis;
        arrivalMillis = i.arrivalMillis;
        departureLocalMillis = i.departureLocalMillis;
    }

    /**
     * Each element is read as a string and mapped by JournalDao's mapper. An element that fails to
     * map is logged and skipped, so the list can be shorter than the array.
     */
    private void loadTravelers(JSONArray array) {
        travelers.clear();
        for (int i = 0; (array != null) && (i < array.length()); ++i) {
            try {
                Traveler traveler = JournalDao.getMapper().readValue(array.optString(i, ""), Traveler.class);
                travelers.add(traveler);
            } catch (IOException e) {
                ErrorLogger.log(e, false);
            }
        }
    }

    /**
     * A null list gives an empty array; each entry goes through Traveler.toJson, which writes only
     * email and names.
     */
    public final JSONArray travelersToJson() {
        JSONArray travelersArray = new JSONArray();
        if (travelers == null) {
            return travelersArray;
        }
        for (Traveler traveler : travelers) {
            travelersArray.put(traveler.toJson());
        }
        return travelersArray;
    }

    /**
     * A null input gives an empty list, never null; each element becomes a new Flight through the
     * copy constructor.
     */
    public static ArrayList<Flight> copyAll(ArrayList<Flight> flights) {
        if (flights == null) {
            return new ArrayList<>();
        }
        ArrayList<Flight> res = new ArrayList<>(flights.size());
        for (Flight flight : flights) {
            res.add(new Flight(flight));
        }
        return res;
    }

    /**
     * Times, cities and flags are ignored. Two flights of the same color that both have no
     * travelers are equal, while the same travelers in a different order make them unequal.
     */
    @Override
    public final boolean equals(Object o) {

        if (!(o instanceof Flight)) {
            return false;
        }

        Flight f = (Flight) (o);
        if (color != f.color) {
            return false;
        }

        if ((travelers == null || travelers.size() == 0) &&
                (f.travelers == null || f.travelers.size() == 0)) {
            return true;
        }

        if (travelers != null &&
                f.travelers != null &&
                travelers.size() == f.travelers.size()) {
            return travelers.equals(f.travelers);
        }

        return false;
    }

    /**
     * contains relies on Traveler.equals, so a traveler whose names and email differ only in case
     * counts as already present.
     */
    public final void addTraveler(Traveler traveler) {
        if (traveler == null) {
            return;
        }
        if (travelers.contains(traveler)) {
            return;
        }
        travelers.add(traveler);
    }


}
