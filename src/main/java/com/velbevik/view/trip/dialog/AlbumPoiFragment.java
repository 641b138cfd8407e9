/*
 * Supplies PictureFragment with read-only pictures for one POI. The cursor and the location come
 * from database queries keyed by the inherited poiId, and single pictures are looked up by file
 * name. Editing, deleting and locating are all switched off, and the remaining hooks do nothing.
 */
package com.velbevik.view.trip.dialog;

import android.content.Intent;
import android.database.Cursor;

import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.fragment.picture.PictureFragment;

public class AlbumPoiFragment extends PictureFragment {

    @Override
    public final Picture loadPicture(String origin) {
        // Looks the picture up by file name; hasPicture depends on this returning null when
        // nothing matches.
        return Picture.findByFileName(DatabaseHelper.getInstance(getContext()), origin);
    }

    @Override
    public final void onActivityResultIntent(Intent intent) {

    }

    @Override
    public final boolean pictureExists(String origin) {
        // Reports false for every origin, unlike hasPicture, which queries the database.
        return false;
    }

    @Override
    public final void onPictureLoaded(Picture picture) {

    }

    @Override
    public final Picture loadPictureItem(String item) {
        return null;
    }

    @Override
    public final void onPictureUpdated(int mapObjectId, Picture picture) {

    }

    @Override
    public final org.mapsforge.a.a.a_2 getPictureLocation() {
        // The location is taken from the POI record, not from any single picture.
        return Poi.getLocation(poiId, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final void onLocationPicked(double latitude, double longitude, String origin) {

    }

    @Override
    public final boolean canLocate() {
        return false;
    }

    @Override
    public final Cursor createCursor() {
        return Picture.getPicturesForPoi(poiId, true, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final boolean hasPicture(String picturePath) {
        return loadPicture(picturePath)!=null;
    }

    @Override
    public final boolean canEdit() {
        return false;
    }

    @Override
    public final boolean canDelete() {
        return false;
    }


}
