/*
 * Shows a cursor of pictures one at a time, with previous and next buttons, swipe and tap
 * gestures, and buttons to edit the caption, delete, share, locate on a map and export. A loader
 * runs the subclass's createCursor; onLoadFinished hands the cursor to setCursor, which builds the
 * CursorPictureController on the first load and swaps cursors on later loads. The pager reads file
 * names from the ZIMAGEFILENAME column, draws each one through showPicture and keeps the "n /
 * total" title current. Dialog answers, saved notes, imports and activity results all come back
 * through callbacks that requery or refresh pictureController. onDestroy releases the pager and
 * clears the view fields, so later callbacks check for null or for isActivityGone.
 */
package com.velbevik.view.fragment.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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
import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.FileImportTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.database.PoiQueries;
import com.velbevik.enums.MapMode;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.Picture;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Strings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.paging.CursorPager;
import com.velbevik.view.dialog.ShareDialog;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.journal.album.JournalAlbumFragment;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

public abstract class PictureFragment extends BaseMtripFragment implements GestureDetector.OnGestureListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks, FileImportTask.ImportListener, EditNoteFragment.OnNoteSavedListener, ConfirmListener {
    /**
     * Start index taken from the "current_selection" argument; it is used only when the pager is
     * first created.
     */
    protected int currentPosition;
    /**
     * Taken from the "id_poi_key_of_br" argument and passed on to the postcard screens.
     */
    protected int poiId;
    /**
     * Null until the first cursor arrives, and null again after onDestroy; most actions read the
     * current file name from it.
     */
    protected CursorPager pictureController;
    public ZoomableImageView photoView;
    protected View previousButton;
    protected View nextButton;
    protected TextView titleView;
    protected View editCaptionView;
    protected View deleteButton;
    /**
     * Fed by PictureTouchListener; it routes touches on the photo to this fragment's
     * OnGestureListener methods.
     */
    GestureDetector gestureDetector;
    /**
     * Toggled by a single tap. While it is true, the pager does not pass loaded picture details on
     * to the subclass.
     */
    private boolean barsHidden;

    /**
     * Adapts CursorPager to this screen: each move draws the picture and updates the counter, and
     * enabling a button also recolors its label.
     */
    final class CursorPictureController extends CursorPager {
        public CursorPictureController(Cursor cursor, View previous, View next, int position, String column) {
            super(cursor, previous, next, position, column);
            // Shows the start picture as soon as the first cursor arrives, without waiting for
            // user input.
            moveTo(startPosition);
        }

        @Override
        public final void swapCursor(Cursor cursor, int i) {
            // A null or empty cursor, or an index outside 0..count-1, is ignored and the old
            // cursor stays; with 3 rows only 0, 1 and 2 are accepted.
            if (cursor != null && cursor.getCount() != 0 && i >= 0 && i < cursor.getCount()) {
                cursor.moveToPosition(i);
                // The picture is read from the new cursor before the superclass takes it over.
                showPicture(Database.getString(cursor, columnName), cursor);
                super.swapCursor(cursor, i);
                updateCounter();
            }
        }

        @Override
        public final void moveTo(int i) {
            // An empty or missing cursor leaves the screen unchanged.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToPosition(i);
                showPicture(Database.getString(cursor, columnName), cursor);
                updateCounter();
                super.moveTo(i);
            }
        }

        @Override
        public final void updateCounter() {
            // The counter is one-based: index 0 of 5 rows reads "1 / 5". An empty cursor, or a
            // position past the count, clears the title.
            int count = cursor.getCount();
            int position = getPosition() + 1;
            if (count <= 0 || position > count) {
                PictureFragment.this.titleView.setText("");
            } else {
                PictureFragment.this.titleView.setText(Strings.format(getContext(), "%d / %d", Integer.valueOf(position), Integer.valueOf(count)));
            }
        }

        @Override
        public final void onPictureLoaded(Picture picture) {
            // Details of a loaded picture reach the subclass only while the bars are shown.
            if (!PictureFragment.this.barsHidden) {
                PictureFragment.this.onPictureLoaded(picture);
            }
        }

        @Override
        public final void refresh() {
            // Redraws the current file name without moving the cursor, then updates the counter.
            reloadCurrent();
            updateCounter();
        }

        private void reloadCurrent() {
            showPicture(getCurrentValue(), cursor);
        }

        @Override
        public final void onPositionChanged() {
            reloadCurrent();
            updateCounter();
        }

        @Override
        public final void setNextEnabled(View view, boolean enabled) {
            // When the button is a ViewGroup, its label TextView is also colored enabledColor or
            // disabledColor; a plain view is only enabled or disabled.
            if (view instanceof ViewGroup) {
                TextView textView = (TextView) view.findViewById(R.id.nextPictureIV);
                if (enabled) {
                    textView.setTextColor(enabledColor);
                } else {
                    textView.setTextColor(disabledColor);
                }
            }
            view.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(View view, boolean enabled) {
            // Mirrors setNextEnabled, using the previousPictureIV label.
            if (view instanceof ViewGroup) {
                TextView textView = (TextView) view.findViewById(R.id.previousPictureIV);
                if (enabled) {
                    textView.setTextColor(enabledColor);
                } else {
                    textView.setTextColor(disabledColor);
                }
            }
            view.setEnabled(enabled);
        }
    }

    public final class ShareTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            if (params != null && params.length > 0) {
                Context context = getContext();
                String fileName = (String) params[0];
                if (isJournalAlbum(PictureFragment.this)) {
                    return IntentSender.create(FileStorage.getInstance(context).getFilePath(fileName), context);
                } else if (PictureStore.exists(fileName, context)) {
                    return IntentSender.create(PictureStore.getPath(fileName, context), context);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    return intent;
                }
            }
            // With no parameters the result is null, so onPostExecute starts nothing.
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Intent intent = (Intent) result;
            // Results are dropped once the activity is gone. Otherwise the event is logged, the
            // intent is started when it exists, and message 143 is shown.
            if (!isActivityGone()) {
                EventAnalytics.logEvent(getContext(), "picture", "email", -1);
                if (intent != null) {
                    startActivity(intent);
                }
                showMessageById(143);
            }
        }

        @Override
        protected final void onPreExecute() {
            // Message 143 is shown up front only when the activity is alive and
            // checkInternetConnection passes.
            if (!isActivityGone() && checkInternetConnection()) {
                showActivityMessage(143);
            }
        }
    }

    /**
     * Notified after a confirmed delete, but only when the host activity is not a
     * JournalListFragment.SyncCompleteListener.
     */
    public interface DeleteCallback {
        void onDeleted();
    }

    static boolean isJournalAlbum(PictureFragment pictureFragment) {
        return pictureFragment instanceof JournalAlbumFragment;
    }

    /**
     * Request code 84 is matched in onActivityResult, which builds a new intent from
     * CursorUtils.getPhotoUri rather than reading the returned data.
     */
    static void openCamera(PictureFragment fragment) {
        Navigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) fragment);
    }

    /**
     * The dialog id is the string resource itself; onDialogAction matches it to run the
     * post-delete handling.
     */
    static void confirmDelete(PictureFragment fragment) {
        Navigator.showConfirmDialog(R.string.Are_you_sure_to_delete_this_picture, fragment.getString(R.string.Delete),
                fragment.getString(R.string.Are_you_sure_to_delete_this_picture), fragment.getChildFragmentManager(),
                fragment.getContext());
    }

    /**
     * There are three outcomes. Inside the map area, the location is stored in AppPreferences and the
     * subclass is notified. A known location outside the area offers the external maps app. No
     * location opens LocateOnMapActivity so the user can place the picture.
     */
    static void locateOnMap(PictureFragment fragment) {
        // Coordinates come from loadPictureItem for the current file; a null picture makes the
        // call do nothing.
        Picture picture = fragment.loadPictureItem(fragment.pictureController.getCurrentValue());
        if (picture != null) {
            double longitude = picture.getLongitude();
            double latitude = picture.getLatitude();
            RegionBounds mapArea = RegionBounds.loadCurrent(DatabaseHelper.getInstance(fragment.getContext()));
            // Needs both a valid coordinate and a current map area that contains it; a missing
            // area always falls through to the later branches.
            if (CoordinateUtils.isValidCoordinate(latitude, longitude) && mapArea != null
                    && mapArea.contains(new org.mapsforge.a.a.a_2(latitude, longitude))) {
                AppPreferences.setMapLatitude(latitude, 1, fragment.getContext());
                AppPreferences.setMapLongitude(longitude, 1, fragment.getContext());
                // The subclass gets the pager's current position together with the picture.
                fragment.onPictureUpdated(fragment.pictureController.getPosition(), picture);
                return;
            }
            if (latitude != -500.0 && longitude != -500.0 && (latitude != 0.0 || longitude != 0.0)) {
                // The "lat;lon" string becomes the dialog value that onDialogAction splits on ';',
                // for example "38.34;-0.48".
                Navigator.showConfirmDialog(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
                        fragment.getString(R.string.Cancel), fragment.getString(R.string.OK),
                        fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n"
                        + fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                        latitude + ";" + longitude, fragment.getChildFragmentManager());
                return;
            }
            // No location yet: let the user place the picture, starting from the map's center
            if (latitude == -500.0 && longitude == -500.0 || latitude == 0.0 && longitude == 0.0) {
                org.mapsforge.a.a.a_2 center = RegionBounds.loadCenter(DatabaseHelper.getInstance(fragment.getContext()));
                // When no center is stored, the picture's own placeholder coordinates are sent
                // instead.
                double centerLatitude = center != null ? center.getLatitude() : latitude;
                double centerLongitude = center != null ? center.getLongitude() : longitude;
                // Opens one level above the map's minimum zoom; without a current map, -100 leaves
                // the picker at its own zoom.
                int zoom = mapArea != null ? mapArea.minZoom + 1 : -100;
                int position = fragment.pictureController.getPosition();
                MapMode mode = MapMode.LOCATION_ON_PICTURE;
                FragmentActivity activity = fragment.getActivity();
                Intent intent = new Intent(activity, LocateOnMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("center_latitude_key", centerLatitude);
                bundle.putDouble("center_longitude_key", centerLongitude);
                bundle.putInt("com.velbevik.osm.views.zoom", zoom);
                bundle.putString("MODE_KEY", mode.toString());
                // The current pager index travels to the picker under "c_s_picture".
                bundle.putInt("c_s_picture", position);
                intent.putExtras(bundle);
                // Request code 304 is matched in this fragment's onActivityResult, which reads
                // LOCATION_BUNDLE_KEY.
                fragment.startActivityForResult(intent, 304);
            }
        }
    }

    static void showShareOptions(PictureFragment fragment) {
        // The share dialog opens only when hasPicture accepts the current file; otherwise the "No
        // Pictures" message is shown.
        if (fragment.hasPicture(fragment.pictureController.getCurrentValue())) {
            ShareDialog.show(fragment.getChildFragmentManager());
            return;
        }
        Navigator.showMessage(fragment.getString(R.string.No_Pictures), (BaseMtripActivity) fragment.getActivity());
    }

    /**
     * These capability flags are read once in onViewCreated to wire up or hide the matching
     * buttons.
     */
    protected abstract boolean canDelete();

    protected abstract boolean canEdit();

    protected abstract boolean canLocate();

    /**
     * Sharing is enabled unless a subclass overrides this.
     */
    protected boolean canShare() {
        return true;
    }

    /**
     * Called on the loader's background thread and again directly after a delete or an import. Its
     * rows must carry the ZIMAGEFILENAME column.
     */
    protected abstract Cursor createCursor();

    /**
     * Used by onNoteSaved off the main thread; returning null skips the database update.
     */
    protected abstract Picture loadPicture(String fileName);

    /**
     * Supplies the coordinates that locateOnMap checks against the map area.
     */
    protected abstract Picture loadPictureItem(String fileName);

    /**
     * Receives an intent holding the photo URI after the camera returns.
     */
    protected abstract void onActivityResultIntent(Intent intent);

    /**
     * Receives the picker's coordinates together with the file name that is current when the
     * result arrives.
     */
    protected abstract void onLocationPicked(double latitude, double longitude, String fileName);

    protected abstract void onPictureLoaded(Picture picture);

    /**
     * Called by locateOnMap when the picture lies inside the map area.
     */
    protected abstract void onPictureUpdated(int i, Picture picture);

    /**
     * Checked when a delete is confirmed; false only shows a message, and the notification and
     * refresh steps still run.
     */
    protected abstract boolean pictureExists(String fileName);

    /**
     * Gates the share dialog in showShareOptions.
     */
    protected abstract boolean hasPicture(String fileName);

    /**
     * Does nothing by default; ExportClickListener calls it with the current file name.
     */
    public void onExport(String fileName) {
    }

    /**
     * Does nothing by default; it runs when the save-to-downloads dialog is confirmed.
     */
    protected void saveToDownloads(String fileName) {
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // The loaded data is the cursor returned by createCursor in onCreateLoader.
        setCursor((Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.more_album_picture_full_sreen_activity, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Context context = getContext();
        this.previousButton = view.findViewById(R.id.previousPictureRL);
        this.nextButton = view.findViewById(R.id.nextPictureRL);
        this.photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
        // A recreated view always starts with the bars shown.
        this.barsHidden = false;
        this.gestureDetector = new GestureDetector(context, this);
        this.deleteButton = view.findViewById(R.id.deleteIV);
        this.titleView = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
        // Touches on the photo go through the gesture detector, so swipes and taps on the image
        // reach onFling and onSingleTapUp.
        this.photoView.setOnTouchListener(new PictureTouchListener(this));
        this.editCaptionView = view.findViewById(R.id.editCaptionIV);
        if (canEdit()) {
            this.editCaptionView.setOnClickListener(new EditCaptionClickListener(this));
        } else {
            this.editCaptionView.setVisibility(View.GONE);
        }
        View takePictureButton = view.findViewById(R.id.takePictureBtn);
        CursorUtils.setup(getContext());
        // The camera button is wired but kept invisible.
        takePictureButton.setVisibility(View.INVISIBLE);
        takePictureButton.setOnClickListener(new TakePictureClickListener(this));
        // The delete button may be absent from the layout, hence the null check.
        if (this.deleteButton != null) {
            if (canDelete()) {
                this.deleteButton.setOnClickListener(new DeleteClickListener(this));
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }
        }
        View locateButton = view.findViewById(R.id.locateOnMapIV);
        if (canLocate()) {
            locateButton.setVisibility(View.VISIBLE);
        } else {
            locateButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden.
        locateButton.setOnClickListener(new LocateClickListener(this));
        if (canShare()) {
            view.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
        } else {
            view.findViewById(R.id.shareIV).setVisibility(View.GONE);
        }
        // The save and refresh buttons start hidden; the refresh button may later be reused as the
        // export button.
        View refreshButton = view.findViewById(R.id.refreshBtn);
        View saveButton = view.findViewById(R.id.saveIV);
        if (saveButton != null) {
            saveButton.setVisibility(View.GONE);
        }
        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
        // Export is only offered for journal pictures when a main journal exists
        BackgroundTask task = new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                // True only for journal albums when a main journal exists, so other subclasses
                // never show the export button.
                return Boolean.valueOf(PictureFragment.this instanceof JournalAlbumFragment && Journal.hasMainJournal(DatabaseHelper.getInstance(PictureFragment.this.getContext())));
            }

            @Override
            public final void onResult(Object obj) {
                Boolean bool = (Boolean) obj;
                super.onResult(bool);
                if (bool != null && bool.booleanValue() && refreshButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                    refreshButton.setOnClickListener(new ExportClickListener(PictureFragment.this));
                }
            }
        };
        TaskRunner.execute(task);
        // Loader id 0 uses this fragment as its callbacks; onDestroy destroys the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    protected final String getCurrentFileName() {
        CursorPager pictureController = this.pictureController;
        // Returns an empty string before the first cursor arrives or after onDestroy, so onExport
        // and saveToDownloads can receive "".
        return pictureController != null ? pictureController.getCurrentValue() : "";
    }

    @Override
    public final void onMenuAction(int dialogId, int itemId) {
        // Only dialog 1046 is handled: item 12111111 opens a postcard and item 12111112 shares the
        // picture.
        if (dialogId == 1046) {
            switch (itemId) {
                case 12111111:
                    // Journal albums start PostCardJournalActivity directly with the poi id, the
                    // is_picture flag and the file name; other subclasses go through
                    // Navigator.openPostcard with the activity's intent.
                    if (this instanceof JournalAlbumFragment) {
                        int id = this.poiId;
                        String fileName = this.pictureController.getCurrentValue();
                        FragmentActivity activity = getActivity();
                        Intent intent = new Intent(activity, PostCardJournalActivity.class);
                        intent.putExtra("ID_POI_KEY", id);
                        intent.putExtra("is_picture", true);
                        intent.putExtra("file_name_key", fileName);
                        Navigator.startActivity(intent, false, activity);
                        return;
                    } else {
                        Navigator.openPostcard(this.poiId, this.pictureController.getCurrentValue(), ((BaseMtripActivity) getActivity()).getIntent(), getActivity());
                        return;
                    }
                case 12111112:
                    if (this.pictureController != null) {
                        // ShareTask receives the current file name as its only parameter.
                        new ShareTask().execute(new Object[]{this.pictureController.getCurrentValue()});
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onDialogAction(int id, String value, Object data) {
        if (id == R.string.Save_this_picture_to_your_download_folder) {
            saveToDownloads(getCurrentFileName());
        } else if (id == R.string.Are_you_sure_to_delete_this_picture) {
            // Picks the index to show after the delete. count is the remaining size; removing the
            // last of several pictures steps back one, otherwise the same index is kept. With 5
            // pictures, index 4 gives 3 and index 2 gives 2, which now holds the next picture.
            int position = this.pictureController.getPosition();
            int count = this.pictureController.getCount() - 1;
            int min = (position != count || this.pictureController.getCount() <= 1) ? Math.min(position, count) : position - 1;
            if (!pictureExists(this.pictureController.getCurrentValue())) {
                ((BaseMtripActivity) getActivity()).showMessage(R.string.The_picture_can_t_be_deleted__Please_try_later);
            }
            // The SyncCompleteListener activity takes precedence; the parent's DeleteCallback is
            // used only when the activity is not one.
            if (getActivity() instanceof JournalListFragment.SyncCompleteListener) {
                ((JournalListFragment.SyncCompleteListener) getActivity()).onSyncComplete();
            } else if (getParentFragment() instanceof DeleteCallback) {
                ((DeleteCallback) getParentFragment()).onDeleted();
            }
            // A remaining count of 0 means the screen showed a single picture, so the parent
            // dialog is dismissed or the screen is closed.
            if (count == 0) {
                if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    ((BaseMtripActivity) getActivity()).closeScreen();
                }
            } else if (this.pictureController != null) {
                // Requeries and jumps to the index computed above.
                this.pictureController.swapCursor(createCursor(), min);
            }
        } else if (id == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
            // Runs only with a connection. The "lat;lon" value from locateOnMap is split in two; a
            // missing or malformed value falls back to getPictureLocation.
            if (checkInternetConnection()) {
                try {
                    boolean opened = false;
                    if (value != null) {
                        String[] split = value.split(";");
                        if (split.length == 2) {
                            opened = true;
                            Navigator.openUrl(PoiQueries.getMapUrlFromStrings(split[0], split[1]), (Activity) getActivity());
                        }
                    }
                    if (!opened) {
                        org.mapsforge.a.a.a_2 pictureLocation = getPictureLocation();
                        if (pictureLocation != null) {
                            Navigator.openUrl(PoiQueries.getMapUrl(pictureLocation), (Activity) getActivity());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building or opening the map URL is only logged.
                    ErrorLogger.log(e, false);
                }
            }
        } else {
            // Unhandled dialog ids go to the base fragment.
            super.onDialogAction(id, value, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Code 84 comes from openCamera and 304 from locateOnMap; other codes do nothing.
            if (requestCode != 84) {
                if (requestCode == 304) {
                    if (data != null) {
                        Bundle bundleExtra = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                        if (bundleExtra != null) {
                            // Coordinates are read under the same center keys used to launch the
                            // picker.
                            onLocationPicked(bundleExtra.getDouble("center_latitude_key"), bundleExtra.getDouble("center_longitude_key"), this.pictureController.getCurrentValue());
                        }
                    }
                }
            } else {
                Intent intent = new Intent();
                intent.setData(CursorUtils.getPhotoUri(getContext()));
                onActivityResultIntent(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 for a missing key, so -1 appears only when there is no arguments
        // bundle at all.
        this.poiId = arguments != null ? arguments.getInt("id_poi_key_of_br") : -1;
        this.currentPosition = arguments != null ? arguments.getInt("current_selection", 0) : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed first, then the pager is released and nulled; later callbacks
        // from notes and ShareTask check for this.
        getLoaderManager().destroyLoader(0);
        CursorPager pictureController = this.pictureController;
        if (pictureController != null) {
            pictureController.release();
            this.pictureController = null;
        }
        this.titleView = null;
        this.photoView = null;
        this.gestureDetector = null;
        this.previousButton = null;
        this.nextButton = null;
        this.editCaptionView = null;
        this.deleteButton = null;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // GestureDetector delivers fling and tap events only when onDown returns true.
        return true;
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new AbstractCursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                // The cursor query runs on the loader's background thread.
                return PictureFragment.this.createCursor();
            }
        };
    }

    public void setCursor(Cursor cursor) {
        // Cursors arriving after the activity is gone are ignored. The first cursor builds the
        // pager at currentPosition, and later cursors keep the pager's current index.
        if (!isActivityGone()) {
            CursorPager pictureController = this.pictureController;
            if (pictureController == null) {
                this.pictureController = new CursorPictureController(cursor, this.previousButton, this.nextButton, this.currentPosition, "ZIMAGEFILENAME");
            } else {
                pictureController.swapCursor(cursor, pictureController.getPosition());
            }
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        if (!isActivityGone()) {
            CursorPager pictureController = this.pictureController;
            if (pictureController != null) {
                // The pager is released but the reference is kept; onDestroy nulls it.
                pictureController.release();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        // A drag that moves more than 250 px vertically is not treated as a page swipe.
        if (Math.abs(motionEvent.getY() - motionEvent2.getY()) > 250.0f) {
            return false;
        }
        // A leftward move over 120 px at more than 200 px/s shows the next picture, and a
        // rightward move shows the previous one. Down at x=400 and up at x=200 with velocity -900
        // gives a difference of 200, so showNext runs.
        if (motionEvent.getX() - motionEvent2.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
            CursorPager pictureController = this.pictureController;
            if (pictureController != null) {
                pictureController.showNext();
            }
        } else if (motionEvent2.getX() - motionEvent.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
            CursorPager pictureController2 = this.pictureController;
            if (pictureController2 != null) {
                pictureController2.showPrevious();
            }
        } else if (motionEvent.getY() - motionEvent2.getY() > 120.0f && Math.abs(velocityX) > 200.0f) {
            Math.abs(velocityX);
        } else if (motionEvent2.getY() - motionEvent.getY() > 120.0f) {
            Math.abs(velocityX);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    // A tap toggles full screen and hides or shows the banners
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        boolean hidden = !this.barsHidden;
        this.barsHidden = hidden;
        View view = getView();
        Window window = getActivity().getWindow();
        View bottomBanner = view.findViewById(R.id.bannerDownGuidePhotoLL);
        View topBanner = view.findViewById(R.id.bannerTopGuidePhotoLL);
        // Exactly one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN is set at a time, matching
        // the banner visibility.
        if (hidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            topBanner.setVisibility(View.GONE);
            bottomBanner.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            topBanner.setVisibility(View.VISIBLE);
            bottomBanner.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public final void onNoteSaved(String fileName, String caption, long date) {
        // Loads the picture by file name, applies the new date and caption, and writes them with
        // updateNoteText keyed by extraKey; a missing picture yields null.
        BackgroundTask task = new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                Picture picture = PictureFragment.this.loadPicture(fileName);
                if (picture == null) {
                    return null;
                }
                picture.setDateRaw(date);
                picture.caption = caption;
                JournalQueries.updateNoteText(picture.extraKey, picture.caption, picture.dateMillis, DatabaseHelper.getInstance(PictureFragment.this.getContext()));
                return picture;
            }

            @Override
            public final void onResult(Object obj) {
                Picture picture = (Picture) obj;
                // The result is applied only while the pager exists and the activity is alive; the
                // pager passes it to the subclass only when the bars are shown.
                if (PictureFragment.this.pictureController != null && !PictureFragment.this.isActivityGone()) {
                    PictureFragment.this.pictureController.updateCounter();
                    PictureFragment.this.pictureController.onPictureLoaded(picture);
                }
            }
        };
        TaskRunner.execute(task);
    }

    @Override
    public final boolean isFinishing() {
        // Lets the import task see whether the activity has gone.
        return isActivityGone();
    }

    @Override
    public final void onImported(Integer result, String fileName) {
        // A result of -110 leaves the pager unchanged. Any other result requeries and jumps to the
        // imported file's row, found with Picture.positionOf.
        if (result.intValue() != -110) {
            Cursor cursor = createCursor();
            this.pictureController.swapCursor(cursor, Picture.positionOf(fileName, cursor));
        }
    }

    @Override
    public final void onImportStarted() {
        // Shows message 145 while the import runs.
        showActivityMessage(145);
    }

    public final void deleteFile(String fileName) {
        Context context = getContext();
        // Journal album files live under the FileStorage path, and all other files under the
        // PictureStore path.
        if (this instanceof JournalAlbumFragment) {
            new File(FileStorage.getInstance(context).getFilePath(fileName)).delete();
        } else {
            new File(PictureStore.getPath(fileName, context)).delete();
        }
    }

    public void showPicture(String fileName, Cursor cursor) {
        // The journal flag tells ImageLoader which cache directory applies.
        ImageLoader.loadWithCacheDir(fileName, this.photoView, this instanceof JournalAlbumFragment);
    }

    /**
     * Supplies the fallback location when the outside-bounds dialog has no usable "lat;lon" value.
     */
    protected abstract org.mapsforge.a.a.a_2 getPictureLocation();
}
