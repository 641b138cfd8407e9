/*
 * Stand-in for the maps of Google Play services (com.google.android.gms.maps, play-services-maps), whose
 * host program these machines lack: the library only shows its "needs Google Play services" notice.
 * Only the members the app calls; the map keeps what is put on it and draws nothing.
 */
package com.google.android.gms.maps;

/** Told once the map is ready to be used. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
