/*
 * Stand-in for the maps of Google Play services (com.google.android.gms.maps, play-services-maps), whose
 * host program these machines lack: the library only shows its "needs Google Play services" notice.
 * Only the members the app calls; the map keeps what is put on it and draws nothing.
 * A camera move: the new camera worked out from the map's current camera and size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
