/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which is not
 * served; only the members the app calls.
 * A place picked by the user.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final String name;
    private final String address;
    private final LatLng latLng;
    private final String phoneNumber;
    private final Uri websiteUri;
    private final Integer utcOffsetMinutes;

    public Place(String name, String address, LatLng latLng, String phoneNumber, Uri websiteUri, Integer utcOffsetMinutes) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.utcOffsetMinutes = utcOffsetMinutes;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }

    /** The place's offset from UTC in minutes, or null when unknown. */
    public Integer getUtcOffsetMinutes() {
        return utcOffsetMinutes;
    }
}
