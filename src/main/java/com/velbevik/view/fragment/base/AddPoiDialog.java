/*
 * Full-screen dialog fragment that creates a new place or edits an existing one. A place has a
 * name, contact fields, a location, a sharing flag and one picture. The mode comes from the
 * process-wide PoiSession flag, which show() sets and onCreate reads, so show() must run before
 * the dialog is created. Button clicks go to PoiButtonClickListener, which starts CreatePlaceTask,
 * SavePoiTask, DeletePoiTask or LocateMapTask. Those tasks read and write this dialog's
 * package-private fields and report back through finishWithPoiId or the Callback interface.
 * Results from the map, gallery and camera screens come back through onActivityResult.
 */
package com.velbevik.view.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Poi;
import com.velbevik.autocomplete.AutoCompletePlaceDialog;
import com.velbevik.state.PendingPoi;
import com.velbevik.state.PoiSession;
import com.velbevik.tools.Analytics;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.guide.GuideActivity;
import com.runawaytrips.guides.alicante.R;

public class AddPoiDialog extends BaseDialogFragment implements AutoCompletePlaceDialog.PlaceSelectionCallback,
        LoginFragmentListener.ChoiceListener,
        PhotoDialog.Listener {

    EditTextMtrip addressField;
    EditTextMtrip phoneField;
    EditTextMtrip emailField;
    EditTextMtrip descriptionField;
    AutoCompleteGooglePlaceEditText nameField;
    /**
     * -500 marks a coordinate not yet set. LocateMapTask replaces it with the guide region's
     * center, and the edit-mode save rejects the form while both coordinates still hold it.
     */
    double latitude = -500;
    double longitude = -500;
    /**
     * Any zoom below -1 counts as unset, and LocateMapTask then uses the region's max zoom
     * instead.
     */
    int zoom = -3;
    ImageView pictureView;
    /**
     * Copied from PoiSession in onCreate. It is true when show() got a poi id above 0.
     */
    boolean editMode;
    /**
     * The poi loaded in edit mode. It stays null until the load task finishes, or when no poi is
     * found. SavePoiTask and DeletePoiTask read it.
     */
    Poi poi;
    /**
     * Set true only after loadPicture has decoded a non-null bitmap. SavePoiTask stores the
     * picture only when this is true.
     */
    boolean hasPicture = false;
    /**
     * Last picture URI from the gallery or camera. The tasks turn it into a file path when saving.
     */
    Uri photoUri;
    SwitchButton shareSwitch;
    View addPictureButton;
    /**
     * A single listener handles every button by view id. It is nulled in onDestroy.
     */
    private View.OnClickListener clickListener = new PoiButtonClickListener(this);

    /**
     * Replaces any dialog already shown under the same tag and packs the ids into the arguments.
     * It sets the global editing flag before showing, so a poi id of 0 or less opens create mode.
     */
    public static void show(int currentPoiId, int currentCategory, int currentSubjectId, boolean hasAcco, int gridOption, FragmentManager fm) {
        dismissExisting(fm, AddPoiDialog.class.toString());
        AddPoiDialog addPoiDialog = new AddPoiDialog();
        addPoiDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("current_category_key", currentCategory);
        args.putInt("SUBJECT_ID_MTRIP_1", currentSubjectId);
        args.putInt("ID_POI_KEY", currentPoiId);
        args.putInt("com.velbevik.osm.views.tile", gridOption);
        args.putBoolean("set_has_acco", hasAcco);

        PoiSession.get().editing = (currentPoiId > 0);
        addPoiDialog.setArguments(args);
        addPoiDialog.show(fm, AddPoiDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. A later show() of another dialog changes PoiSession but not this
        // instance's editMode.
        editMode = PoiSession.get().editing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored for every request code. A cancelled map pick in create mode
        // therefore leaves the dialog open, with the pending place still set.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            switch (requestCode) {
                // For request 81 the picture URI comes from the result intent's data.
                case 81:
                    if (data != null) {
                        loadPicture(data.getData());
                    }
                    break;
                case 304:
                    if (data != null) {
                        Bundle data2 = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                        if (data2 != null) {
                            // These are the same keys PoiButtonClickListener puts into the bundle
                            // it sends to the map.
                            latitude = data2.getDouble("center_latitude_key");
                            longitude = data2.getDouble("center_longitude_key");
                            zoom = data2.getInt("com.velbevik.osm.views.zoom");
                        }
                    }
                    // In create mode the place waiting for its location (PendingPoi) is saved
                    // with the picked one; without it the dialog closes, passing the poi id from
                    // the arguments, or -1 when there are no arguments.
                    Poi pending = PendingPoi.get().poi;
                    if (!editMode && pending != null && CoordinateUtils.isValidCoordinate(latitude, longitude)) {
                        // Cleared before the task starts, so the pending place is handed to
                        // CreatePlaceTask once.
                        PendingPoi.get().poi = null;
                        pending.setLatitude(latitude);
                        pending.setLongitude(longitude);
                        TaskRunner.execute(new CreatePlaceTask(this, pending));
                    } else if (!editMode) {
                        Bundle bundle = getArguments();
                        finishWithPoiId(bundle != null ? bundle.getInt("ID_POI_KEY") : -1);
                    }
                    break;
                // Matches the code passed to Navigator.takePhoto in onSourceChosen. The
                // picture is read from the camera URI, not from the result intent.
                case 84:
                    loadPicture(CursorUtils.getPhotoUri(getContext()));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
            Navigator.openActivity(GuideActivity.class, true, getActivity());
        }
    }

    /**
     * Dismisses first, then tells the parent fragment, or else the activity, whichever implements
     * Callback; if neither does, no one is told. The second argument is true only when the subject
     * id argument is 900000.
     */
    final void finishWithPoiId(int poiId) {
        dismiss();

        boolean fromPlaceChooser = getArguments().getInt("SUBJECT_ID_MTRIP_1") == 900000;

        if (getParentFragment() instanceof Callback) {
            ((Callback) getParentFragment()).onPoiSaved(poiId, fromPlaceChooser);
        } else if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onPoiSaved(poiId, fromPlaceChooser);
        }
    }

    /**
     * Resets hasPicture and decodes the URI off the UI thread after a 1.5 s wait. hasPicture turns
     * true only once a bitmap is ready, so a save started before then skips the picture.
     */
    private void loadPicture(final Uri uri) {

        hasPicture = false;
        this.photoUri = uri;

        TaskRunner.execute(new BackgroundTask() {
            // The progress is hidden on the activity that showed it, even once the dialog is gone.
            private BaseMtripActivity host;

            @Override
            public void onPrepare() {
                // If the activity has already gone, host stays null and no progress is shown or
                // hidden.
                if (isActivityGone()) return;
                host = (BaseMtripActivity) getActivity();
                host.showProgress(143);
            }

            @Override
            public Object compute() throws Exception {
                Thread.sleep(1500);
                return PictureStore.loadBitmapFromUri(uri, getContext());
            }

            @Override
            public final void onResult(Object object) {
                Bitmap bitmap = (Bitmap) object;
                if (host != null) host.hideProgress(143);
                // Progress is hidden before this check, so it does not stay on screen after the
                // dialog has gone.
                if (isActivityGone()) return;
                if (bitmap != null) {
                    getActivity().runOnUiThread(new PictureUpdateRunnable(AddPoiDialog.this, bitmap));
                    hasPicture = true;
                } else {
                    hasPicture = false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_a_poi_dialog, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            view.findViewById(R.id.backBtn).setOnClickListener(clickListener);

            final View deleteButton = view.findViewById(R.id.deleteBtn);
            // Hidden until edit mode has found the poi.
            deleteButton.setVisibility(View.GONE);

            TextView addPoiButton = (TextView) view.findViewById(R.id.addAPoiBtn);
            addPoiButton.setText(R.string.Save);

            shareSwitch = (SwitchButton) view.findViewById(R.id.shareWithOtherTravellersSBtn);
            pictureView = (ImageView) view.findViewById(R.id.addAPictureIVN);
            addPictureButton = view.findViewById(R.id.addAPictureBtn);

            // remove email
            view.findViewById(R.id.userEmailLL).setVisibility(View.GONE);

            nameField = (AutoCompleteGooglePlaceEditText) view.findViewById(R.id.nameETAC);
            // Tapping the name opens the place autocomplete dialog. The chosen place comes back
            // through onPlaceSelected.
            nameField.setEditTextOnClickListener(new NameClickListener(this));
            pictureView.setOnClickListener(clickListener);
            addPictureButton.setOnClickListener(clickListener);
            View locateButton = view.findViewById(R.id.locateOnMapBtn);
            // Shown only in edit mode. In create mode the map opens from the save button when the
            // coordinates are invalid.
            locateButton.setVisibility(View.GONE);
            addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
            phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
            emailField = (EditTextMtrip) view.findViewById(R.id.emailETM);
            descriptionField = (EditTextMtrip) view.findViewById(R.id.descriptionETM);

            addPoiButton.setOnClickListener(clickListener);

            final Bundle args = getArguments();

            // Edit mode shows Done and the locate button, and loads the poi in the background.
            // Otherwise the share switch starts on only when the tile argument is -1 or equals the
            // Public_Place string id.
            if (editMode) {

                addPoiButton.setText(R.string.Done);
                locateButton.setVisibility(View.VISIBLE);
                locateButton.setOnClickListener(clickListener);

                TaskRunner.execute(new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        return loadPoi();
                    }

                    private Poi loadPoi() {
                        try {
                            // A failed lookup is logged and yields null, which leaves the form
                            // empty.
                            return Poi.findById(args.getInt("ID_POI_KEY"), DatabaseHelper.getInstance(getContext()));
                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                            return null;
                        }
                    }

                    @Override
                    public final void onResult(Object object) {
                        Poi autoPoi = (Poi) object;
                        super.onResult(autoPoi);

                        // poi is set before the view check. A null poi makes SavePoiTask return -1
                        // and report an error.
                        poi = autoPoi;

                        // nameField is nulled in onDestroy, so this stops form updates after the
                        // dialog is destroyed.
                        if (isActivityGone() || nameField == null) return;

                        // The share switch shows the inverse of the hidden flag.
                        if (poi != null) {
                            // set values
                            // share
                            shareSwitch.setChecked(!poi.hidden);

                            // picture
                            if (PictureStore.exists(poi.imageFileName, getContext())) {
                                // The picture is loaded only when its file exists in the store.
                                getActivity().runOnUiThread(new PictureUpdateRunnable(AddPoiDialog.this, PictureStore.loadBitmapFromFile(poi.imageFileName, getContext())));
                            }

                            // name
                            nameField.setTextSafe(poi.name);

                            // latitude / longitude
                            latitude = poi.getLatitude();
                            // Loaded coordinates make LocateMapTask center on the place instead of
                            // the region.
                            longitude = poi.getLongitude();

                            // address
                            addressField.setTextSafe(poi.address);

                            // phone
                            phoneField.setTextSafe(poi.phone);

                            // email
                            emailField.setTextSafe(poi.email);

                            // description
                            descriptionField.setTextSafe(poi.description);

                            // show delete button
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setOnClickListener(clickListener);
                        }
                    }
                });

            } else {
                // defaults
                shareSwitch.setChecked(
                        args.getInt("com.velbevik.osm.views.tile") == -1 ||
                                args.getInt("com.velbevik.osm.views.tile") == R.string.Public_Place
                );
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
            Navigator.openActivity(GuideActivity.class, true, getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getContext();
        Analytics.trackScreen("Create POI");
    }

    /**
     * Drops the pending create-mode place and the view references. Tasks and runnables that finish
     * later test these references for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // clear pending poi
        PendingPoi.get().poi = null;

        nameField = null;
        phoneField = null;
        emailField = null;
        addressField = null;
        descriptionField = null;
        pictureView = null;
        addPictureButton = null;

        clickListener = null;
        shareSwitch = null;
    }

    @Override
    public final void onDialogAction(int title, int message, int requestId) {
        // Shows the message on the host activity, then opens home.
        ViewUtils.showMessage((BaseMtripActivity) getActivity(), title, message, requestId);
        Navigator.openHome(true, getActivity());
    }

    @Override
    public final void onSourceChosen(int source) {
        // Source 0 picks from the gallery and 1 takes a photo; any other value does nothing.
        if (source == 0) {
            Navigator.pickImage(false, this);
        } else if (source == 1) {
            Navigator.takePhoto(84, this);
        }
    }

    @Override
    public final boolean isPlaceSelectable(int requestCode) {
        return false;
    }

    @Override
    public final void onPlaceSelected(int requestCode, Place place) {
        // Only results for 4392, the code NameClickListener passes, fill the form. The coordinates
        // change only when the place has a location, and the LatLng is kept as the name field's
        // tag.
        if (requestCode == 4392) {

            nameField.setText(place.getName());

            LatLng latLng = place.getLatLng();
            if (latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                nameField.setTag(latLng);
            }

            // A missing address or phone becomes empty text.
            addressField.setTextSafe(StringUtils.nullToEmpty(place.getAddress()));
            phoneField.setTextSafe(StringUtils.nullToEmpty(place.getPhoneNumber()));
        }
    }

    /**
     * Implemented by the parent fragment or the host activity; the parent fragment is tried first.
     */
    public interface Callback {
        void onPoiSaved(int shareId, boolean fromMyPlaces);
        void onPoiDeleted();
    }
}
