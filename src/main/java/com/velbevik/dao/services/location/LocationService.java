package com.velbevik.dao.services.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * One position search on the device's LocationManager. A single search ends at the first fix; a
 * continuous one reports every fix through onLocationChanged until it times out and then hands
 * the best one to onSuccess. A search that gets no fix falls back to the last known position, and
 * ends without onSuccess when there is none. onSearchFinished always comes last.
 */
public final class LocationService {

    /**
     * Told of one search, on the main thread.
     */
    public interface Callback {

        void onLocationChanged(Location location);

        void onSearchStarted();

        void onSearchFinished();

        /**
         * The position found, as a Location.
         */
        void onSuccess(Object value);
    }

    static final long SEARCH_TIMEOUT_MS = 30000L;
    // A remembered fix younger than this answers a single search at once.
    static final long RECENT_FIX_MS = 2 * 60 * 1000L;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean continuous;
    private final Callback callback;
    private final List<String> providers;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(best != null ? best : lastKnown(manager, providers));
        }
    };
    private Location best;
    private boolean finished;

    private LocationService(LocationManager manager, List<String> providers, boolean continuous, Callback callback) {
        this.manager = manager;
        this.providers = providers;
        this.continuous = continuous;
        this.callback = callback;
    }

    /**
     * Starts a search; the caller has checked the permission. With fine, GPS is used besides the
     * network provider.
     */
    public static void search(Context context, boolean fine, boolean continuous, Callback callback) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        new LocationService(manager, enabledProviders(manager, fine), continuous, callback).begin();
    }

    /**
     * True when at least one provider that a search could use is switched on.
     */
    public static boolean isEnabled(Context context, boolean fine) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && !enabledProviders(manager, fine).isEmpty();
    }

    /**
     * The newest position any enabled provider remembers, or null.
     */
    public static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null ? lastKnown(manager, enabledProviders(manager, true)) : null;
    }

    private static List<String> enabledProviders(LocationManager manager, boolean fine) {
        List<String> providers = new ArrayList<>();
        if (manager == null) {
            return providers;
        }
        if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private static Location lastKnown(LocationManager manager, List<String> providers) {
        Location newest = null;
        if (manager == null) {
            return null;
        }
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                return newest;
            }
        }
        return newest;
    }

    private void begin() {
        callback.onSearchStarted();
        if (providers.isEmpty()) {
            finish(null);
            return;
        }
        Location last = lastKnown(manager, providers);
        if (!continuous && last != null && ageMs(last) < RECENT_FIX_MS) {
            finish(last);
            return;
        }
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            finish(last);
            return;
        }
        handler.postDelayed(timeout, SEARCH_TIMEOUT_MS);
    }

    private static long ageMs(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
    }

    private void onFix(Location location) {
        if (finished || location == null) {
            return;
        }
        if (best == null || !best.hasAccuracy() || (location.hasAccuracy() && location.getAccuracy() <= best.getAccuracy())
                || location.getTime() - best.getTime() > RECENT_FIX_MS) {
            best = location;
        }
        if (continuous) {
            callback.onLocationChanged(location);
        } else {
            finish(best);
        }
    }

    private void finish(Location result) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
        if (result != null) {
            callback.onSuccess(result);
        }
        callback.onSearchFinished();
    }
}
