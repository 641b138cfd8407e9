/*
 * Shows the photos of one POI in a swipeable, zoomable viewer and lets the user add, delete,
 * caption, share and locate them on a map. A loader runs loadCursor in the background and hands
 * the cursor to PhotoCursorAdapter, which holds the current position, draws the image, shows or
 * hides the action buttons and keeps the "n/m" counter. Later changes such as an import or a
 * delete reload the cursor on the spot and swap it in at a chosen position. The click and touch
 * listeners call the static helpers near the end, which read the current file name from
 * photoAdapter, so the adapter must exist before those buttons are used. Results come back through
 * onActivityResult, the confirm, note and import callbacks, and list changes are passed on to a
 * PhotoActionListener.
 */
package com.velbevik.view.fragment.poiphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.async.FileImportTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.database.PoiQueries;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.guide.Picture;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ToastUtils;
import com.velbevik.enums.MapMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.paging.CursorPager;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.velbevik.view.fragment.base.PhotoDialog;
import com.velbevik.view.fragment.picture.EditNoteFragment;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.velbevik.view.dialog.ShareDialog;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;

/**
 * Implements the gesture, loader, import, note, confirm and photo-source callbacks itself, so
 * every result lands on this one instance and works on the same photoAdapter.
 */
public class PoiPhotoFragment extends BaseMtripFragment implements GestureDetector.OnGestureListener, LoaderManager.LoaderCallbacks<Cursor>, FileImportTask.ImportListener, EditNoteFragment.OnNoteSavedListener, ConfirmListener, PhotoDialog.Listener {

    /**
     * Notified after a photo is imported or deleted; callers look for it first on the activity,
     * then on the parent of the parent fragment.
     */
    public interface PhotoActionListener {
        void onPhotoListChanged();
    }

    private ZoomableImageView photoImageView;
    /**
     * Start index read from the arguments in onCreate and clamped to at least 0; it is only used
     * when the adapter is first built, and after that the adapter's own position rules.
     */
    private int currentPosition;
    /**
     * Flipped on every single tap; it decides whether the next tap hides or shows the banners.
     */
    private boolean isFullscreen;
    private View locateOnMapButton;
    private View previousButton, nextButton, deleteButton, editCaptionButton, infoButton;
    private DateFormat dateFormat;
    private TextView photoCountText;
    /**
     * Package-visible so handlePhotoTouch can feed touch events to it.
     */
    GestureDetector gestureDetector;
    /**
     * Package-visible because the static helpers read the current file name and position from it.
     */
    PhotoCursorAdapter photoAdapter;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Skips the work when the activity is already gone, so no views are touched after
        // teardown.
        if (!isActivityGone()) {
            if (photoAdapter == null) {
                // The first load builds the adapter at the start index from the arguments, using
                // ZIMAGEFILENAME as the file-name column.
                photoAdapter = new PhotoCursorAdapter(cursor, previousButton, nextButton, currentPosition, "ZIMAGEFILENAME");
            } else {
                // Later loads keep the photo index the user is on instead of jumping back to the
                // start index.
                photoAdapter.swapCursor(cursor, photoAdapter.getPosition());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_poi_photo_activity_new, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        Context context = getContext();
        rootView.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        locateOnMapButton = rootView.findViewById(R.id.locateOnMapIV);
        editCaptionButton = rootView.findViewById(R.id.editCaptionIV);
        deleteButton = rootView.findViewById(R.id.deleteIV);
        infoButton = rootView.findViewById(R.id.infoIB);
        infoButton.setOnClickListener(new InfoButtonListener(this));
        infoButton.setVisibility(View.GONE);
        photoImageView = (ZoomableImageView) rootView.findViewById(R.id.photoImageView);
        isFullscreen = false;
        gestureDetector = new GestureDetector(context, this);
        rootView.findViewById(R.id.takePictureBtn).setOnClickListener(new TakePictureListener(this));
        photoCountText = (TextView) rootView.findViewById(R.id.titleNumberOfPhotos);
        previousButton = rootView.findViewById(R.id.previousPictureRL);
        nextButton = rootView.findViewById(R.id.nextPictureRL);
        photoImageView.setOnTouchListener(new PhotoTouchListener(this));
        locateOnMapButton.setOnClickListener(new LocateOnMapListener(this));
        editCaptionButton.setOnClickListener(new EditCaptionListener(this));
        deleteButton.setOnClickListener(new DeletePhotoListener(this));
        rootView.findViewById(R.id.shareIV).setOnClickListener(new SharePhotoListener(this));
        // Loader id 0 is the same id that onDestroy destroys.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The anonymous loader only delegates to loadCursor, so a subclass that overrides
        // loadCursor changes both the background load and the synchronous reloads.
        return new AbstractCursorLoader(getActivity()) {
            @Override
            public final Cursor loadInBackground() {
                return loadCursor();
            }
        };
    }

    protected Cursor loadCursor() {
        // Reads the POI id from the arguments (-1 when absent). This also runs on the calling
        // thread from onImported and from the delete branch of onDialogAction.
        return Picture.getPicturesForPoi(getArguments().getInt("ID_POI_KEY", -1), false, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (!isActivityGone() && photoAdapter != null) {
            photoAdapter.release();
        }
    }

    @Override
    public final boolean isFinishing() {
        return isActivityGone();
    }

    @Override
    public final void onImported(Integer idPoi, String fileName) {
        // For any id other than -110 the list is reloaded and the adapter jumps to the position of
        // the imported file, found by Picture.positionOf.
        if (idPoi != -110) {
            Cursor cursor = loadCursor();
            photoAdapter.swapCursor(cursor, Picture.positionOf(fileName, cursor));
            if (getActivity() instanceof PhotoActionListener) {
                ((PhotoActionListener) getActivity()).onPhotoListChanged();
            } else if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof PhotoActionListener) {
                ((PhotoActionListener) getParentFragment().getParentFragment()).onPhotoListChanged();
            }
        }
        // Runs on every path, matching the showActivityMessage(145) in onImportStarted, so the
        // progress indicator never stays up.
        ((BaseMtripActivity) getActivity()).hideProgress(145);
    }

    @Override
    public final void onImportStarted() {
        showActivityMessage(145);
    }

    @Override
    public final void onDialogAction(int type, String answer, Object tag) {
        super.onDialogAction(type, answer, tag);
        if (type == R.string.Are_you_sure_to_delete_this_picture) {
            int pos = photoAdapter.getPosition();
            int max = photoAdapter.getCount();
            int maxIndex = max - 1;
            // Picks the index to show after the delete. With 5 photos and the last one (index 4)
            // deleted, newPos is 3; with index 2 deleted, min(2, 4) keeps 2, so the next photo
            // moves into that slot once the list is reloaded.
            int newPos = (pos == maxIndex && max > 1) ? pos - 1 : Math.min(pos, maxIndex);
            // The file name is taken before deleting, because the row and the file are both
            // removed by name.
            String pictureToDelete = photoAdapter.getCurrentValue();
            Picture.deleteByFileName(pictureToDelete, DatabaseHelper.getInstance(getContext()));
            PictureStore.deleteFile(pictureToDelete, getContext());
            ToastUtils.show(R.string.Done, getActivity());
            if (getActivity() instanceof PhotoActionListener) {
                ((PhotoActionListener) getActivity()).onPhotoListChanged();
            } else if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof PhotoActionListener) {
                ((PhotoActionListener) getParentFragment().getParentFragment()).onPhotoListChanged();
            }
            // When the only photo is deleted nothing is left to show, so the screen closes: a
            // dialog parent is dismissed, otherwise the activity goes back.
            if (max == 1) {
                if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    ((BaseMtripActivity) getActivity()).closeScreen();
                }
            } else {
                photoAdapter.swapCursor(loadCursor(), newPos);
            }
        } else if (type == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
            // Opening the external map needs a connection; without one the branch stops here.
            if (!checkInternetConnection()) {
                return;
            }
            try {
                if (answer != null) {
                    // Expects "latitude;longitude", the same form locateOnMap passes to this
                    // dialog; anything else falls through to a lookup of the current picture's
                    // stored location.
                    String coordinates[] = answer.split(";");
                    if (coordinates != null && coordinates.length == 2) {
                        Navigator.openUrl(PoiQueries.getMapUrlFromStrings(coordinates[0], coordinates[1]), (Activity) getActivity());
                        return;
                    }
                }
                Picture p = Picture.findByFileName(DatabaseHelper.getInstance(getContext()), photoAdapter.getCurrentValue());
                Navigator.openUrl(PoiQueries.getMapUrl(p), (Activity) getActivity());
            } catch (Exception e) {
                // Any failure while building or opening the map link is logged without being
                // passed on.
                ErrorLogger.log(e, false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled pick or capture changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 304:
                    if (data != null) {
                        Bundle locationBundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                        if (locationBundle != null) {
                            // The new location is saved on the photo currently shown, so the
                            // position must not change while the location picker is open.
                            String fileName = photoAdapter.getCurrentValue();
                            double newLatitude = locationBundle.getDouble("center_latitude_key");
                            double newLongitude = locationBundle.getDouble("center_longitude_key");
                            Picture p = Picture.findByFileName(DatabaseHelper.getInstance(getContext()), fileName);
                            p.setLatitude(newLatitude);
                            p.setLongitude(newLongitude);
                            // rewrites the file's one row at the place, as onNoteSaved does
                            p.pictureId = p.poiPk;
                            Picture.save(p, true, DatabaseHelper.getInstance(getContext()));
                        }
                    }
                    break;
                case 81:
                    if (data != null) {
                        Uri pictureUri = data.getData();
                        // Both import paths start a FileImportTask with code 83 and this fragment
                        // as listener; the task then reports through onImportStarted and
                        // onImported.
                        FileImportTask importTask = new FileImportTask(83, this, getContext());
                        importTask.execute(pictureUri, getArguments().getInt("ID_POI_KEY", -1));
                    }
                    break;
                case 84:
                    // This request takes its source from CursorUtils.getPhotoUri rather than
                    // from data, so it runs even when data is null.
                    Uri pictureUri = CursorUtils.getPhotoUri(getContext());
                    FileImportTask importTask = new FileImportTask(83, this, getContext());
                    importTask.execute(pictureUri, getArguments().getInt("ID_POI_KEY", -1));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getContext();
        Analytics.trackScreen("Poi-Photo");
        Bundle b = getArguments();
        // A missing bundle or key gives 0, and negative values are raised to 0 below.
        currentPosition = (b != null) ? b.getInt("current_selection", 0) : 0;
        if (currentPosition < 0) {
            currentPosition = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the loader before releasing the adapter's cursor, then drops every view
        // reference kept by this fragment.
        getLoaderManager().destroyLoader(0);
        if (photoAdapter != null) {
            photoAdapter.release();
            photoAdapter = null;
        }
        dateFormat = null;
        deleteButton = null;
        editCaptionButton = null;
        locateOnMapButton = null;
        infoButton = null;
        photoCountText = null;
        gestureDetector = null;
        photoImageView = null;
        previousButton = null;
        nextButton = null;
    }

    public final String getCurrentFilename() {
        // Returns an empty string before the first load or after onDestroy.
        return photoAdapter == null ? "" : photoAdapter.getCurrentValue();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The flag is flipped first, so the branch below applies the new state.
        isFullscreen = !isFullscreen;
        View banner = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View top = getView().findViewById(R.id.bannerTopGuidePhotoLL);
        Window window = getActivity().getWindow();
        if (isFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each branch sets one flag
            // and clears the other.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            top.setVisibility(View.GONE);
            banner.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            top.setVisibility(View.VISIBLE);
            banner.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down event as handled, so handlePhotoTouch consumes it and the
        // rest of the gesture can reach onFling and onSingleTapUp.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A swipe that drifts more than 250 px up or down is not taken as a page turn.
        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            return false;
        }
        // A move of more than 120 px to the left at over 200 px/s shows the next photo; for
        // example, a swipe from x=400 to x=200 gives a distance of 200 and turns the page.
        if ((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200) {
            if (photoAdapter != null) {
                photoAdapter.showNext();
            }
        } else if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
            if (photoAdapter != null) {
                photoAdapter.showPrevious();
            }
        } else if ((e1.getY() - e2.getY()) > 120 && Math.abs(velocityX) > 200) {// swipe up

        } else if ((e2.getY() - e1.getY()) > 120 && Math.abs(velocityX) > 200) {// swipe down

        }
        // Always returns false, even when a page was turned.
        return false;
    }

    @Override
    public final void onMenuAction(int requestCode, int which) {
        // Only request code 1046 is handled: choice 12111111 shares through Navigator.openPostcard
        // with the POI id and the current file, and choice 12111112 passes the file to
        // IntentSender.send.
        if (requestCode == 1046) {
            switch (which) {
                case 12111111:
                    Navigator.openPostcard(getArguments().getInt("ID_POI_KEY", -1), photoAdapter.getCurrentValue(), getActivity().getIntent(), getActivity());
                    break;
                case 12111112:
                    IntentSender.send((BaseMtripActivity) getActivity(), photoAdapter.getCurrentValue());
                    break;
            }
        }
    }

    @Override
    public final void onNoteSaved(String filename, String userCaption, long dateTaken) {
        DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
        // Writes the new date and caption onto the stored row for that file name, then refreshes
        // the counter text.
        Picture p = Picture.findByFileName(helper, filename);
        p.setDate(dateTaken);
        p.caption = userCaption;
        // save takes pictureId as the place's row key and replaces the file's row only with deleteOld
        p.pictureId = p.poiPk;
        Picture.save(p, true, helper);
        if (photoAdapter != null) {
            photoAdapter.updateCounter();
        }
    }


    @Override
    public final void onSourceChosen(int which) {
        // Choice 0 opens the camera and choice 1 opens the image picker with request 84, which
        // onActivityResult imports.
        if (which == 0) {
            Navigator.pickImage(false, this);
        } else if (which == 1) {
            Navigator.takePhoto(84, this);
        }
    }

    // Actions run by the click and touch listeners of this package.
    static void closeScreen(PoiPhotoFragment fragment) {
        // A dialog parent is dismissed; otherwise the activity goes back. The delete branch of
        // onDialogAction uses the same rule.
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).closeScreen();
    }

    static void showInfo(PoiPhotoFragment fragment) {
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        Navigator.showMessage(Picture.getCopyrightText(DatabaseHelper.getInstance(fragment.getContext()), fragment.photoAdapter.getCurrentValue()), activity);
    }

    static void takePicture(PoiPhotoFragment fragment) {
        // Does nothing until the activity's permission check passes; then it offers a choice of
        // source when an image can be picked, or opens the camera directly.
        if (((BaseMtripActivity) fragment.getActivity()).checkPermissions()) {
            if (CursorUtils.canPickImage(fragment.getContext())) {
                PhotoDialog.show(false, false, fragment.getChildFragmentManager());
                return;
            }
            Navigator.takePhoto(84, fragment);
        }
    }

    static boolean handlePhotoTouch(PoiPhotoFragment fragment, MotionEvent event) {
        // The detector's result becomes the touch listener's result, so a true from onDown or
        // onSingleTapUp consumes the event.
        return fragment.gestureDetector.onTouchEvent(event);
    }

    static void locateOnMap(PoiPhotoFragment fragment) {
        // Three outcomes, tried in order: inside the current map the photo is shown there, with a
        // valid position outside it a confirm dialog offers the external map, and otherwise the
        // user picks a location.
        Picture picture = Picture.findByFileName(DatabaseHelper.getInstance(fragment.getContext()), fragment.photoAdapter.getCurrentValue());
        if (picture != null) {
            double longitude = picture.getLongitude();
            double latitude = picture.getLatitude();
            RegionBounds mapInfo = RegionBounds.loadCurrent(DatabaseHelper.getInstance(fragment.getContext()));
            // inside the offline map: center the map on the picture
            if (mapInfo != null && mapInfo.contains(new org.mapsforge.a.a.a_2(latitude, longitude))) {
                // The map position is stored before navigating, so the map opens centred on the
                // photo.
                AppPreferences.setMapLatitude(latitude, 1, fragment.getContext());
                AppPreferences.setMapLongitude(longitude, 1, fragment.getContext());
                Navigator.showOnMap(picture.poiId, picture.pictureId, true, fragment.photoAdapter.getPosition(), MapMode.LOCATE_POI_PICTURE, fragment.getActivity());
                return;
            }
            // outside the map: offer to open the location in the Maps application
            if (CoordinateUtils.isValidCoordinate(latitude, longitude)) {
                Navigator.showConfirmDialog(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
                        fragment.getString(R.string.Cancel), fragment.getString(R.string.OK),
                        fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n"
                        + fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                        latitude + ";" + longitude, fragment.getChildFragmentManager());
                return;
            }
            // no usable location: let the user pick one on the map
            org.mapsforge.a.a.a_2 center = RegionBounds.loadCenter(DatabaseHelper.getInstance(fragment.getContext()));
            // The picker starts at the map's centre when there is one, else at the photo's own
            // coordinates, one zoom level above the current map's zoom (without a current map,
            // -100 leaves the picker at its own zoom).
            Navigator.openLocateMap(center != null ? center.getLatitude() : latitude, center != null ? center.getLongitude() : longitude,
                    mapInfo != null ? mapInfo.minZoom + 1 : -100, fragment.photoAdapter.getPosition(),
                    MapMode.LOCATION_ON_PICTURE, fragment);
        }
    }

    static void editCaption(PoiPhotoFragment fragment) {
        EditNoteFragment.showEditor(fragment.getChildFragmentManager(), fragment.photoAdapter.getCurrentValue(), false);
    }

    static void confirmDelete(PoiPhotoFragment fragment) {
        Navigator.showConfirmDialog(R.string.Are_you_sure_to_delete_this_picture, fragment.getString(R.string.Delete),
                fragment.getString(R.string.Are_you_sure_to_delete_this_picture), fragment.getChildFragmentManager(),
                fragment.getContext());
    }

    static void sharePicture(PoiPhotoFragment fragment) {
        // Sharing is only offered when the photo file is present in PictureStore; otherwise the
        // No_Pictures message is shown.
        if (PictureStore.exists(fragment.photoAdapter.getCurrentValue(), fragment.getContext())) {
            ShareDialog.show(fragment.getChildFragmentManager());
            return;
        }
        Navigator.showMessage(fragment.getString(R.string.No_Pictures), (BaseMtripActivity) fragment.getActivity());
    }

    /**
     * Pages through the photo cursor, drawing the current photo and updating the buttons and
     * counter whenever the cursor or the position changes.
     */
    final class PhotoCursorAdapter extends CursorPager {
        public PhotoCursorAdapter(Cursor cursor, View previousButton, View nextButton, int startPos, String imageField) {
            super(cursor, previousButton, nextButton, startPos, imageField);
            // Moves to the start position right away, so the first photo and the counter are shown
            // without waiting for a page change.
            this.moveTo(startPosition);
        }


        @Override
        public final void swapCursor(Cursor cursor, int pos) {
            // Empty, null or negative input is ignored and the current cursor stays in place.
            if (cursor == null || cursor.getCount() == 0 || pos < 0 || pos >= cursor.getCount()) {
                return;
            }
            cursor.moveToPosition(pos);
            String filename = cursor.getString(cursor.getColumnIndex(columnName));
            int idPoi = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            // A resource id is only passed for rows whose IS_USER_POI is 1, taken from ZURI; other
            // rows get null.
            String resourceId = cursor.getInt(cursor.getColumnIndex("IS_USER_POI")) == 1 ? cursor.getString(cursor.getColumnIndex("ZURI")) : null;
            // The photo is drawn from the new cursor's row before super.swapCursor stores the
            // cursor and position, and the counter is updated after.
            showPhoto(filename, idPoi, resourceId);
            super.swapCursor(cursor, pos);
            updateCounter();
        }

        private void showPhoto(String fileName, int idPoi, String resourceId) {
            ImageLoader.loadImageWithFallback(photoImageView, fileName, idPoi, resourceId);
            if (locateOnMapButton != null)
                locateOnMapButton.setVisibility(View.GONE);
            try {
                String text = Picture.getCopyrightText(DatabaseHelper.getInstance(getContext()), fileName);
                infoButton.setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
                // Rows with a POI id above 0 hide delete and edit caption; rows with 0 or less
                // show them.
                if (idPoi > 0) {
                    deleteButton.setVisibility(View.GONE);
                    editCaptionButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    editCaptionButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                if (infoButton != null)
                    infoButton.setVisibility(View.GONE);
            }
        }

        @Override
        public final void moveTo(int pos) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToPosition(pos);
                // Loads the image straight from the row's file name through the cache, without the
                // fallback used by showPhoto.
                ImageLoader.loadWithCacheDir(cursor.getString(cursor.getColumnIndex(columnName)), photoImageView, false);
                updateCounter();
                super.moveTo(pos);
            }
        }


        @Override
        public final void updateCounter() {
            int max = cursor.getCount();
            // The position is shown 1-based: index 0 of 3 photos reads "1/3". An empty cursor or a
            // position past the end clears the text.
            int pos = getPosition() + 1;
            if (max > 0 && pos <= max) {
                photoCountText.setText(Strings.format(photoCountText.getContext(), "%d/%d", pos, max));
            } else {
                photoCountText.setText("");
            }
        }

        @Override
        public final void refresh() {
            showCurrentPhotoInfo();
            updateCounter();
        }

        /**
         * Reads the cursor's current row; with no cursor the POI id is -1 and there is no resource
         * id, so showPhoto shows the delete and edit buttons.
         */
        private void showCurrentPhotoInfo() {
            String fileName = getCurrentValue();
            int idPoi = cursor != null ? cursor.getInt(cursor.getColumnIndex("ZIDMTRIP")) : -1;
            boolean isUserPoi = cursor != null && cursor.getInt(cursor.getColumnIndex("IS_USER_POI")) == 1;
            String resourceId = isUserPoi ? cursor.getString(cursor.getColumnIndex("ZURI")) : null;
            showPhoto(fileName, idPoi, resourceId);
        }

        @Override
        public final void onPositionChanged() {
            showCurrentPhotoInfo();
            updateCounter();
        }

        @Override
        public final void setNextEnabled(View v, boolean isEnabled) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                TextView b = (TextView) vg.findViewById(R.id.nextPictureIV);
                if (isEnabled) {
                    b.setTextColor(enabledColor);
                } else {
                    b.setTextColor(disabledColor);
                }
            }
            v.setEnabled(isEnabled);
        }

        @Override
        public final void setPreviousEnabled(View v, boolean isEnabled) {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                TextView b = (TextView) vg.findViewById(R.id.previousPictureIV);
                if (isEnabled) {
                    b.setTextColor(enabledColor);
                } else {
                    b.setTextColor(disabledColor);
                }
            }
            v.setEnabled(isEnabled);
        }
    }
}
