package com.velbevik.view.album.list;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.database.Database;
import com.velbevik.guide.Picture;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.picture.PictureFragment;

import java.util.ArrayList;

/**
 * Read-only picture view over the images passed in the arguments (KY_DATA, a list of
 * ImageFragment.ImageArgs): it cannot locate, edit or delete, and the pictures are not database
 * rows, so the update callbacks do nothing.
 */
public class AlbumListFragment extends PictureFragment {

    @Override
    protected final Cursor createCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ZIMAGEFILENAME", "ZURL", "ZCAPTION"});
        ArrayList<ImageFragment.ImageArgs> images = getArguments() != null
                ? getArguments().<ImageFragment.ImageArgs>getParcelableArrayList("KY_DATA") : null;
        for (int i = 0; images != null && i < images.size(); i++) {
            ImageFragment.ImageArgs image = images.get(i);
            cursor.addRow(new Object[]{i, image.pictureName, image.pictureUrl, image.title});
        }
        return cursor;
    }

    /**
     * A passed image is loaded from the images folder, or from its URL when it is not there.
     */
    @Override
    public void showPicture(String pictureName, Cursor cursor) {
        ImageLoader.loadCachedImage(pictureName, Database.getString(cursor, "ZURL"), photoView,
                FileStorage.getInstance(getContext()).getImagesFolderPath());
    }

    @Override
    protected final Picture loadPicture(String origin) {
        return null;
    }

    @Override
    protected final Picture loadPictureItem(String item) {
        return null;
    }

    @Override
    protected final void onActivityResultIntent(Intent intent) {
    }

    @Override
    protected final void onLocationPicked(double latitude, double longitude, String origin) {
    }

    @Override
    protected final void onPictureLoaded(Picture picture) {
    }

    @Override
    protected final void onPictureUpdated(int mapObjectId, Picture picture) {
    }

    @Override
    protected final boolean pictureExists(String origin) {
        return false;
    }

    /** Any passed image with a name can be shared. */
    @Override
    protected final boolean hasPicture(String pictureName) {
        return !StringUtils.isEmpty(pictureName);
    }

    /** Passed images carry no position. */
    @Override
    protected final org.mapsforge.a.a.a_2 getPictureLocation() {
        return null;
    }

    @Override
    protected final boolean canLocate() {
        return false;
    }

    @Override
    protected final boolean canEdit() {
        return false;
    }

    @Override
    protected final boolean canDelete() {
        return false;
    }
}
