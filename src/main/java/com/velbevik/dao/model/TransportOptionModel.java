package com.velbevik.dao.model;

/**
 * One way to get from an arrival airport to an accommodation (a ZTRANSPORTOPTION row): the route's
 * name, icon glyph and colour, its kind (train, bus, taxi...), total duration in minutes and its
 * indicative prices. stopId is the accommodation destination, transportId the arrival transport.
 */
public class TransportOptionModel {
    public int stopId;
    public int transportId;
    public int position;
    public String title;
    public String symbol;
    public String color;
    public String kind;
    public double totalDuration;
    public double price;
    public double priceLow;
    public double priceHigh;
    /** "<airport> To <accommodation>", set on the first option only. */
    public String arrivalLabel;
}
