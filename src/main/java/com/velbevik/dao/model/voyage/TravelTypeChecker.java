package com.velbevik.dao.model.voyage;

import java.util.Date;

/**
 * A voyage as the sync receives it, and the predicates on a voyage's travel type
 * (ZVOYAGE.ZTRAVELTYPE, "voyage_type" in the sync payload).
 */
public class TravelTypeChecker {

    private static final String DEFAULT_NEW = "default_new";
    private static final String ORGANIZED_TRIP = "organized_trip";
    private static final String ORGANIZED_TRIP_2 = "organized_trip_2";
    private static final String DEMO = "demo";

    public int id;
    public String name;
    public int groupId;
    public String firstGuideSku;
    public String travelHeaderUrl;
    /** Start and end date; a date the payload lacks stays null. */
    public Date[] dates;
    public String voyageType;
    public int creatorId;
    public String identifier;
    public String smoochToken;
    public String bookingStatus;
    public String role;
    public String travelers;

    /** A trip the user built himself. */
    public static boolean isMyTrip(String travelType) {
        return DEFAULT_NEW.equalsIgnoreCase(travelType);
    }

    public static boolean isOrganized(String travelType) {
        return ORGANIZED_TRIP.equalsIgnoreCase(travelType) || ORGANIZED_TRIP_2.equalsIgnoreCase(travelType);
    }

    public static boolean isDemo(String travelType) {
        return DEMO.equalsIgnoreCase(travelType);
    }

    /** A demo voyage carries its own guide instead of a configured guide list. */
    public static boolean isCustomType(String travelType) {
        return isDemo(travelType);
    }

    /** Organized trips span dates; other voyage types, a user's trip among them, are plain voyages. */
    public static boolean hasDateRange(String travelType) {
        return isOrganized(travelType);
    }

    /** A user trip is split over the voyage's destinations. */
    public static boolean isSplitTrip(String travelType) {
        return isMyTrip(travelType);
    }

    /** Organized trips number their days per destination. */
    public static boolean usesDestinationDay(String travelType) {
        return isOrganized(travelType);
    }

    /** Organized trips show the guide linked to each destination. */
    public static boolean usesLinkedGuide(String travelType) {
        return isOrganized(travelType);
    }
}
