package com.velbevik.tools;

import com.google.android.libraries.places.api.model.Place;

/**
 * Reads details out of a place picked in the autocomplete.
 */
public final class PlaceUtils {

    private PlaceUtils() {
    }

    /**
     * The city of the place, read from its formatted address ("street, postcode city, country"):
     * the part before the country, without its postcode. Null when the address has no such part.
     */
    public static String getCity(Place place) {
        if (place == null || StringUtils.isEmpty(place.getAddress())) {
            return null;
        }
        String[] parts = place.getAddress().split(",");
        if (parts.length < 2) {
            return null;
        }
        String city = parts[parts.length - 2].replaceAll("[0-9][0-9\\-]*", " ").trim().replaceAll("\\s+", " ");
        return city.isEmpty() ? null : city;
    }
}
