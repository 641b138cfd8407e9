/*
 * Background task that deletes the dialog's loaded poi from the database and removes its picture
 * file. It then notifies the parent fragment or activity Callback and dismisses the dialog. It is
 * started only from the delete button, which gets its listener once edit mode has loaded a
 * non-null poi.
 */
package com.velbevik.view.fragment.base;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;

final class DeletePoiTask extends BackgroundTask {

    final AddPoiDialog owner;

    DeletePoiTask(AddPoiDialog owner) {
        this.owner = owner;
    }

    @Override
    public Void compute() throws Exception {
        DatabaseHelper.getInstance(owner.getContext()).deletePoi(owner.poi, DatabaseHelper.getInstance(owner.getContext()));
        if (PictureStore.exists(owner.poi.imageFileName, owner.getContext())) {
            PictureStore.deleteFile(owner.poi.imageFileName, owner.getContext());
        }
        return null;
    }

    @Override
    public final void onResult(Object object) {
        super.onResult((Void) object);
        // If the activity has gone, neither the callback nor dismiss runs.
        if (owner.isActivityGone()) return;
        if (owner.getParentFragment() instanceof AddPoiDialog.Callback) {
            ((AddPoiDialog.Callback) owner.getParentFragment()).onPoiDeleted();
        } else if (owner.getActivity() instanceof AddPoiDialog.Callback) {
            ((AddPoiDialog.Callback) owner.getActivity()).onPoiDeleted();
        }
        owner.dismiss();
    }
}
