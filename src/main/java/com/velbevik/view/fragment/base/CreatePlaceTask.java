/*
 * Background task that saves a new place built from the form, together with its picture if one was
 * chosen. compute copies the picture into the store, checks for a duplicate name for one subject
 * id, and saves the poi. onResult turns the returned code into a toast and finishWithPoiId, or a
 * duplicate prompt. A code of -1, returned after an exception, matches no case and only hides
 * progress.
 */
package com.velbevik.view.fragment.base;

import android.content.Context;
import android.net.Uri;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.state.PoiSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.UUID;

final class CreatePlaceTask extends BackgroundTask {
    final AddPoiDialog owner;
    final Poi poi;
    /**
     * The id passed on in onResult: the existing place's id on a duplicate, or the saved place's
     * id found by name. It stays 0 when no name check runs.
     */
    private int newPoiId;

    CreatePlaceTask(AddPoiDialog owner, Poi poi) {
        this.owner = owner;
        this.poi = poi;
    }

    @Override
    public void onPrepare() {
        ((BaseMtripActivity) owner.getActivity()).showProgress(145);
    }

    @Override
    public Object compute() throws Exception {
        return saveNewPlace();
    }

    @Override
    public final void onResult(Object object) {
        Integer result = (Integer) object;
        // Returns before touching the activity if it has gone.
        if (owner.isActivityGone()) return;
        ((BaseMtripActivity) owner.getActivity()).hideProgress(145);
        switch (result) {
            case 0:
                // ok
                ToastUtils.show(R.string.New_place_has_been_created, owner.getActivity());
                owner.finishWithPoiId(newPoiId);
                break;
            case 1:
                // already exist
                LoginFragmentListener.showDuplicatePlace(owner.getChildFragmentManager(), newPoiId);
                break;
        }
    }

    /**
     * Returns 0 on success or when poi is null, 1 on a duplicate name, and -1 on any exception.
     * Example: a new place with subject 900000 whose name already exists with id 12 returns 1 and
     * sets newPoiId to 12, without saving.
     */
    private Integer saveNewPlace() {

        int retVal = 0;

        try {

            if (poi != null) {

                Context context = owner.getContext();

                // The path comes from the dialog's last photo URI; an empty path skips the
                // picture.
                String filePath = CursorUtils.getPathFromUri(owner.photoUri, owner.getActivity());
                DatabaseHelper db = DatabaseHelper.getInstance(owner.getContext());

                // picture
                if (!StringUtils.isEmpty(filePath)) {
                    Uri uri = CursorUtils.getUriForFile(context, new File(filePath));
                    if (uri != null) {
                        // save picture, may fail
                        String fileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                        File file = new File(filePath);
                        Picture picture = new Picture();
                        picture.poiLocalId = poi.localId;
                        picture.imageFileName = fileName;
                        picture.hidden = true;
                        picture.position = Picture.nextPosition(db, fileName);
                        picture.setDateRaw(file.lastModified());
                        picture.updateLocationFromGps();
                        // If the picture fails to save, the poi simply has no image name, and the
                        // place is still saved.
                        boolean saved = PictureStore.saveFromUri(uri, picture, context, false, db, false);
                        if (saved) {
                            poi.imageFileName = fileName;
                        }
                    }
                }

                // check duplicate
                String poiName = poi.name;
                // Only new places with subject id 900000 are checked by name, before the save.
                // A positive id returns 1.
                boolean checkName = !PoiSession.get().editing && poi.subjectId == 900000;
                if (checkName) {
                    newPoiId = Poi.findIdByName(db, poiName);
                    if (newPoiId > 0) {
                        return 1;
                    }
                }

                // save poi
                if (Poi.save(poi, true, true, true, true, db)) {
                    if (checkName) {
                        newPoiId = Poi.findIdByName(db, poiName);
                    }
                }
            }

        } catch (Exception ex) {
            retVal = -1;
        }

        return retVal;
    }
}
