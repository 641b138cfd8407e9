package com.velbevik.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * City names for the places the user types or picks, through the platform Geocoder.
 */
public final class GeocoderUtils {

    private GeocoderUtils() {
    }

    /**
     * A geocoder answering in the device language, or null when the device has no geocoding
     * service.
     */
    public static Geocoder create(Context context) {
        return Geocoder.isPresent() ? new Geocoder(context, Locale.getDefault()) : null;
    }

    /**
     * The city at the position, or null when the geocoder finds none or fails.
     */
    public static String getCity(double latitude, double longitude, Geocoder geocoder) {
        if (geocoder == null) {
            return null;
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return getCityFromAddress(addresses.get(0));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * The address's city, falling back to its sub-administrative area and then its
     * administrative area.
     */
    public static String getCityFromAddress(Address address) {
        if (address == null) {
            return null;
        }
        if (!StringUtils.isEmpty(address.getLocality())) {
            return address.getLocality();
        }
        if (!StringUtils.isEmpty(address.getSubAdminArea())) {
            return address.getSubAdminArea();
        }
        return address.getAdminArea();
    }
}
