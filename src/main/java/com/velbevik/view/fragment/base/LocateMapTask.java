/*
 * Loads the selected guide's region bounds in the background. It fills any unset coordinate or
 * zoom on the dialog from them, then opens the locate map in modify mode with the dialog as owner.
 */
package com.velbevik.view.fragment.base;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.enums.MapMode;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.osm.bounds.RegionBounds;

final class LocateMapTask extends BackgroundTask {

    final AddPoiDialog owner;

    LocateMapTask(AddPoiDialog owner) {
        this.owner = owner;
    }

    @Override
    public RegionBounds compute() {
        return RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(owner.getContext()));
    }

    @Override
    public void onResult(Object object) {
        RegionBounds regionBounds = (RegionBounds) object;
        super.onResult(regionBounds);
        if (owner.isActivityGone()) return;
        // If either coordinate is still -500, both take the region center. For example, latitude
        // 38.3 with longitude -500 becomes the center's pair.
        if (regionBounds != null && (owner.latitude == -500 || owner.longitude == -500)) {
            org.mapsforge.a.a.a_2 p = regionBounds.getCenter();
            if (p != null) {
                owner.latitude = p.getLatitude();
                owner.longitude = p.getLongitude();
            }
        }
        // The initial zoom of -3 is below -1, so the region's max zoom is used; a zoom of -1 or
        // more is kept.
        if (regionBounds != null && owner.zoom < -1) {
            owner.zoom = regionBounds.maxZoom;
        }
        Navigator.openLocateMap(owner.latitude, owner.longitude, owner.zoom, -1, MapMode.MODIFY_A_PLACE, owner);
    }
}
