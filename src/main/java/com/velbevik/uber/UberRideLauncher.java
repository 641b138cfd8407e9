package com.velbevik.uber;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;

import com.velbevik.Navigator;
import com.velbevik.tools.MapUtils;

/**
 * Opens the Uber app with a ride requested from the user's position to a place.
 */
public final class UberRideLauncher {

    private UberRideLauncher() {
    }

    /**
     * clientId is the app's Uber client id. The drop-off is the destination's coordinates when
     * they are valid; the address and name label it in the Uber app.
     */
    public static void launch(Location destination, String address, String clientId, String name, Activity activity) {
        if (activity == null) {
            return;
        }
        Uri.Builder uri = Uri.parse("uber://").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("action", "setPickup")
                .appendQueryParameter("pickup", "my_location");
        if (MapUtils.isValidLocation(destination)) {
            uri.appendQueryParameter("dropoff[latitude]", String.valueOf(destination.getLatitude()))
                    .appendQueryParameter("dropoff[longitude]", String.valueOf(destination.getLongitude()));
        }
        if (name != null) {
            uri.appendQueryParameter("dropoff[nickname]", name);
        }
        if (address != null) {
            uri.appendQueryParameter("dropoff[formatted_address]", address);
        }
        Navigator.openUrl(uri.build().toString(), activity);
    }
}
