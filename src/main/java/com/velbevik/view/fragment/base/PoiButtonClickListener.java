/*
 * Handles every button of the dialog by view id: delete and locate start tasks, the picture views
 * open the add-picture dialog, back dismisses, and save validates the form. In edit mode, save
 * runs SavePoiTask. In create mode it builds a new Poi from the fields and runs CreatePlaceTask.
 * When the coordinates are invalid, it instead keeps the poi in PendingPoi and opens
 * LocateOnMapActivity, and AddPoiDialog.onActivityResult turns that result into the save.
 */
package com.velbevik.view.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.async.TaskRunner;
import com.velbevik.enums.MapMode;
import com.velbevik.guide.Poi;
import com.velbevik.state.PendingPoi;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.map.LocateOnMapActivity;
import com.runawaytrips.guides.alicante.R;

final class PoiButtonClickListener implements View.OnClickListener {

    private final AddPoiDialog owner;

    public PoiButtonClickListener(AddPoiDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.deleteBtn) {
            TaskRunner.execute(new DeletePoiTask(owner));
        } else if (view.getId() == R.id.locateOnMapBtn) {
            TaskRunner.execute(new LocateMapTask(owner));
        } else if (view.getId() == R.id.addAPictureIVN || view.getId() == R.id.addAPictureBtn) {
            Navigator.showAddPictureDialog(owner, owner.getContext());
        } else if (view.getId() == R.id.backBtn) {
            owner.dismiss();
        } else if (view.getId() == R.id.addAPoiBtn) {
            String name = owner.nameField.getText().toString();
            // This view is hidden in onViewCreated, but its text still goes into the new poi.
            EditTextMtrip userEmailField = (EditTextMtrip) owner.getView().findViewById(R.id.userEmailETM);

            if (owner.editMode) {
                // Edit mode rejects the save only when both coordinates are still -500; a single
                // set coordinate passes.
                if (name == null || name.length() <= 0 || (owner.latitude == -500 && owner.longitude == -500)) {
                    // error
                    ((BaseMtripActivity) owner.getActivity()).showMessage(R.string.Please_set_at_least_the_name_and_location_of_the_place__);
                    return;
                } else if (((BaseMtripActivity) owner.getActivity()).checkInternetConnection()) {
                    boolean shared = owner.shareSwitch.isChecked();
                    TaskRunner.execute(new SavePoiTask(owner, name, shared));
                }

            } else {
                String userEmail = userEmailField.getText().toString();

                // Create mode needs only a name here; the location is handled below.
                if (name == null || name.length() <= 0) {
                    ((BaseMtripActivity) owner.getActivity()).showDialogWithTitle(R.string.Missing_informations, R.string.Please_set_at_least_the_name__);
                } else if (((BaseMtripActivity) owner.getActivity()).checkInternetConnection()) {

                    // create POI
                    Poi poi = new Poi();
                    // Each press makes a fresh local id. CreatePlaceTask's duplicate check works
                    // on the name, not on this id.
                    poi.localId = StringUtils.generateId();
                    poi.userEmail = userEmail;
                    poi.subjectId = owner.getArguments().getInt("SUBJECT_ID_MTRIP_1");
                    poi.category = owner.getArguments().getInt("current_category_key");
                    poi.setLatitude(owner.latitude);
                    poi.setLongitude(owner.longitude);
                    poi.name = name;
                    poi.address = owner.addressField.getText().toString();
                    poi.phone = owner.phoneField.getText().toString();
                    poi.email = owner.emailField.getText().toString();
                    poi.description = owner.descriptionField.getText().toString();
                    poi.hidden = !owner.shareSwitch.isChecked();
                    poi.dirty = true;

                    // without valid coordinates the place is located on the map first
                    if (!CoordinateUtils.isValidCoordinate(owner.latitude, owner.longitude)) {
                        // The picture path goes into the map request bundle under URL_PICTURE.
                        final String path = CursorUtils.getPathFromUri(owner.photoUri, owner.getActivity());
                        // open view for adding latitude longitude of custom POI
                        Intent intent = new Intent(owner.getActivity(), LocateOnMapActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putDouble("center_latitude_key", owner.latitude);
                        bundle.putDouble("center_longitude_key", owner.longitude);
                        bundle.putInt("com.velbevik.osm.views.zoom", owner.zoom);
                        bundle.putString("MODE_KEY", MapMode.ADD_A_PLACE.toString());
                        bundle.putString("MESSAGE_KEY_OF_SEARCH", owner.addressField.getText().toString());
                        // Kept in PendingPoi while the map activity is open. onActivityResult
                        // saves it with the picked coordinates, and onDestroy clears it.
                        PendingPoi.get().poi = poi;
                        bundle.putString("URL_PICTURE", path);
                        intent.putExtras(bundle);
                        // 304 is the request code under which onActivityResult reads the location.
                        owner.startActivityForResult(intent, 304);
                        return;
                    }

                    TaskRunner.execute(new CreatePlaceTask(owner, poi));
                }
            }
        }
    }
}
