/*
 * Background task that saves edits to the loaded poi. It builds a new Poi from the loaded one and
 * overwrites it with the arguments, the dialog's coordinates and field text, and the share flag.
 * It marks the result changed and not uploaded. When a picture has been loaded, it stores the
 * picture and points the poi at the new file. On a successful save it returns the reload by local
 * id and closes the dialog; otherwise onResult hides progress and shows an error.
 */
package com.velbevik.view.fragment.base;

import android.os.Bundle;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.UUID;

final class SavePoiTask extends BackgroundTask {

    final AddPoiDialog owner;
    final String name;
    final boolean shared;

    SavePoiTask(AddPoiDialog owner, String name, boolean shared) {
        this.owner = owner;
        this.name = name;
        this.shared = shared;
    }

    @Override
    public void onPrepare() {
        ((BaseMtripActivity) owner.getActivity()).showProgress(143);
    }

    @Override
    public Object compute() throws Exception {
        Poi oldPoi = owner.poi;
        if (oldPoi != null) {
            // Edits go into a new Poi built from the loaded one, not into owner.poi.
            Poi newPoi = new Poi(oldPoi);
            Bundle args = owner.getArguments();
            // Subject and category come from the arguments and replace the loaded values.
            newPoi.subjectId = args.getInt("SUBJECT_ID_MTRIP_1");
            newPoi.category = args.getInt("current_category_key");
            newPoi.setLatitude(owner.latitude);
            newPoi.setLongitude(owner.longitude);
            newPoi.name = name;
            newPoi.address = owner.addressField.getText().toString();
            newPoi.phone = owner.phoneField.getText().toString();
            newPoi.email = owner.emailField.getText().toString();
            newPoi.description = owner.descriptionField.getText().toString();

            newPoi.uploaded = false;
            newPoi.dirty = true;
            newPoi.status = -1;

            // picture
            if (owner.photoUri != null) {
                String path = CursorUtils.getPathFromUri(owner.photoUri, owner.getActivity());
                if (path != null) {
                    File file = new File(path);
                    // oldPoi is non-null here, so in edit mode this branch runs whenever
                    // hasPicture is set. The else branch is reached only outside edit mode.
                    if (owner.editMode && owner.hasPicture && oldPoi != null) {
                        String currentPath = oldPoi.imageFileName;
                        boolean hasCurrentImage = currentPath != null && currentPath.length() > 0;
                        String fileName = "local_" + StringUtils.generateId() + ".jpg";
                        // In this branch the poi takes the new file name only if the picture
                        // saved. Its position is fixed at 0.
                        Picture picture = new Picture();
                        picture.poiShareId = oldPoi.idShare;
                        picture.poiLocalId = oldPoi.localId;
                        picture.imageFileName = fileName;
                        picture.hidden = true;
                        picture.position = 0;
                        picture.setDateRaw(file.lastModified());
                        picture.updateLocationFromGps();
                        boolean savedPicture = PictureStore.saveFromUri(owner.photoUri,
                                picture,
                                owner.getContext(),
                                false,
                                null,
                                hasCurrentImage && PictureStore.exists(picture.imageFileName, owner.getContext()));
                        if (savedPicture) {
                            newPoi.imageFileName = fileName;
                        }
                    } else if (owner.hasPicture) {
                        // This branch names the file with a random UUID and takes its position
                        // from Picture.nextPosition.
                        String fileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                        Picture pictureObj = new Picture();
                        pictureObj.imageFileName = fileName;
                        pictureObj.hidden = true;
                        pictureObj.position = Picture.nextPosition(DatabaseHelper.getInstance(owner.getContext()), fileName);
                        pictureObj.setDateRaw(file.lastModified());
                        pictureObj.updateLocationFromGps();
                        // Unlike the edit branch, this sets no poi ids on the picture and passes
                        // true as the last flag.
                        boolean saved = PictureStore.saveFromUri(owner.photoUri, pictureObj, owner.getContext(), false, null, true);
                        if (saved) {
                            newPoi.imageFileName = fileName;
                        }
                    }
                }
            }

            newPoi.hidden = !shared;

            // These save flags differ from CreatePlaceTask's only in the first boolean: false
            // here, true there.
            if (Poi.save(newPoi,
                    false,
                    true,
                    true,
                    true,
                    DatabaseHelper.getInstance(owner.getContext()))) {
                // On success the result is what loadByLocalId returns for the loaded local id. A
                // failed save falls through to -1.
                return Poi.loadByLocalId(DatabaseHelper.getInstance(owner.getContext()), oldPoi.localId);
            }
        }
        return -1;
    }

    @Override
    public final void onResult(Object object) {
        Integer poiId = (Integer) object;
        super.onResult(poiId);
        if (owner.isActivityGone()) return;
        // Only a positive id counts as saved, and it closes the dialog through finishWithPoiId.
        // Progress 143 from onPreExecute is hidden on both paths.
        if (poiId != null && (poiId > 0)) {
            owner.finishWithPoiId(poiId);
            final BaseMtripActivity activity = (BaseMtripActivity) owner.getActivity();
            activity.hideProgress(143);
        } else {
            // error
            ((BaseMtripActivity) owner.getActivity()).hideProgress(143);
            ((BaseMtripActivity) owner.getActivity()).showErrorMessage(R.string.An_error_has_occured__please_try_later);
        }
    }

}
