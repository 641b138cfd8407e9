package com.velbevik.guide;

import java.util.Date;

import com.velbevik.util.DateUtils;

/**
 * Base class for entities with date/time
 */
public abstract class TimedEntity extends org.mapsforge.a.a.a_2 {

    public Date date;

    /**
     * Sets the date from the timestamp as it is
     */
    public final void setDate(long timestamp) {
        // Stored unshifted, while getDate shifts on read.
        this.date = new Date(timestamp);
    }

    /**
     * Gets the date with timezone correction (addOrSubstract=true)
     */
    public final Date getDate() {
        // Each read shifts the stored time with the flag true and returns a new Date.
        return this.date == null ? null : new Date(DateUtils.shiftByOffset(this.date.getTime(), true));
    }

    public void setDateRaw(long timestamp) {
        // Non-positive timestamps are ignored, so the previous date is kept.
        if (timestamp > 0L) {
            this.date = new Date(DateUtils.shiftByOffset(timestamp, false));
        }
    }

    /** Takes point's position. */
    public final void setPoint(org.mapsforge.a.a.a_2 point) {
        setLatitude(point.getLatitude());
        setLongitude(point.getLongitude());
    }

    /** Takes the position of a location fix. */
    public final void setLocation(android.location.Location location) {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    public TimedEntity(double lat, double lon) {
        super(lat, lon);
    }

    public TimedEntity() {}
}
