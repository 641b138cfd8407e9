package com.velbevik.dao.entity;

/**
 * A visit of a trip (a ZVISIT row) as written by the trip code: where it sits in the trip (trip,
 * day, period, order), the POI it visits (row key, share id, local id, or the user's own POI id),
 * booking details, times (milliseconds) and its encrypted data.
 */
public class VisitEntity {
    public int trip;
    public int dayNumber;
    public int periodType;
    public int orderInPeriod;
    public int poiKey;
    public int poiId;
    public int userPoiId;
    public String poiIdLocal;
    public String reservationCode;
    public String typeOfRoom;
    public String comments;
    public String startTime;
    public int visitDuration;
    public boolean isOptional;
    public String bookingUrl;
    public String reminder;
    public int creatorId;
    public String data;
    public long createdAt;
    public long updatedAt;
}
