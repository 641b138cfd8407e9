package com.velbevik.itinerary.model;

/**
 * The trip the trip screen is built on: the selected guide(s) as a "_#_"-separated list of
 * "sku---###---name---###---id---###---departure iata---###---download status" entries, the
 * trip type, whether it is active and whether a download warning is shown when it opens.
 */
public class CurrentTrip {
    public String info;
    public String type;
    public boolean active;
    public boolean showOnStart;
}
