/*
 * Stand-in for the google-maps-clustering library (net.sharewire.googlemapsclustering, with the names
 * the shrinker gave it), which is not served; only the members the app calls.
 * c_2: the cluster manager. The stand-in does no clustering: every item is put on the map as its
 * own marker, and a tap on a marker goes to the callbacks.
 */
package net.sharewire.googlemapsclustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2<T extends b_2> implements GoogleMap.OnCameraIdleListener {

    /** Puts the items on the map. */
    public final ClusterRenderer<T> a = new ClusterRenderer<>();
    /** The fewest items that make a cluster. */
    public int b = 4;

    private final GoogleMap googleMap;
    private final Map<Marker, T> markers = new HashMap<>();

    public c_2(Context context, GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(marker -> {
            T item = markers.get(marker);
            return item != null && a.e != null && a.e.a(item);
        });
    }

    /** Puts the items on the map. */
    public void addItems(List<T> items) {
        for (T item : items) {
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(item.getLatitude(), item.getLongitude()))
                    .title(item.getTitle())
                    .snippet(item.getSnippet());
            if (a.d != null) {
                options.icon(a.d.a(item));
            }
            Marker marker = googleMap.addMarker(options);
            if (marker != null) {
                markers.put(marker, item);
            }
        }
    }

    /** Clusters would be recomputed here; the stand-in shows every item as it is. */
    @Override
    public void onCameraIdle() {
    }

    /** Told when the user taps an item. */
    public interface a_2<T extends b_2> {

        boolean a(T item);
    }
}
