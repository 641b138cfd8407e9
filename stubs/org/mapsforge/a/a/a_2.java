/*
 * Stand-in for org.mapsforge.a.a.a_2, the shrunk name of the geographic point class (GeoPoint) of the
 * customised mapsforge 0.3-style map library the app was built with; that fork is not served. The
 * app uses it as its coordinate class: in the app's build it is a Skobbler SKCoordinate (callers
 * pass it where an SKCoordinate is taken), with converters to the Skobbler and Google Maps types.
 * Only the members the app calls.
 */
package org.mapsforge.a.a;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.skobbler.ngx.SKCoordinate;

public class a_2 extends SKCoordinate {

    private static final double EARTH_RADIUS_M = 6371008.8;

    /** An unset point, (0, 0), which is invalid until its position is set. */
    public a_2() {
    }

    public a_2(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /** Parses the "lat,lon" text written by {@link #k()}; unparsable text gives an invalid (0, 0) point. */
    public a_2(String latLon) {
        if (latLon == null) {
            return;
        }
        String[] parts = latLon.split(",");
        if (parts.length == 2) {
            try {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                setLatitude(latitude);
                setLongitude(longitude);
            } catch (NumberFormatException e) {
                // stays (0, 0)
            }
        }
    }

    public a_2(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public a_2(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    /** Takes the point of a {zoom, latitude, longitude} array. */
    public a_2(double[] zoomLatLon) {
        this(zoomLatLon[1], zoomLatLon[2]);
    }

    /** The GPS position stored in a picture's Exif data; (0, 0), which is invalid, when there is none. */
    public a_2(ExifInterface exif) {
        double[] latLong = exif.getLatLong();
        if (latLong != null) {
            setLatitude(latLong[0]);
            setLongitude(latLong[1]);
        }
    }

    /** Great-circle distance in metres to another point. */
    public final double b(a_2 other) {
        return c(other.getLatitude(), other.getLongitude()) * 1000.0;
    }

    /** Great-circle distance in kilometres to a position (the trip's rows turn it into metres, MapUtils.distanceMeters). */
    public final double c(double lat, double lon) {
        double latitude = getLatitude();
        double longitude = getLongitude();
        double dLat = Math.toRadians(lat - latitude);
        double dLon = Math.toRadians(lon - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) / 1000.0;
    }

    /** Whether the point is a real position: in range, and neither (0, 0) nor the -500 placeholder. */
    public final boolean h() {
        double latitude = getLatitude();
        double longitude = getLongitude();
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0) && latitude != -500 && longitude != -500;
    }

    /** A plain copy of this point. */
    public final a_2 i() {
        return new a_2(getLatitude(), getLongitude());
    }

    public final LatLng j() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /** "lat,lon", read back by {@link #a_2(String)}. */
    public final String k() {
        return getLatitude() + "," + getLongitude();
    }

    public static SKCoordinate a(double latitude, double longitude) {
        return new SKCoordinate(latitude, longitude);
    }

    public static LatLng a(SKCoordinate coordinate) {
        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public static Location b(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static SKCoordinate b(Location location) {
        return new SKCoordinate(location.getLatitude(), location.getLongitude());
    }
}
