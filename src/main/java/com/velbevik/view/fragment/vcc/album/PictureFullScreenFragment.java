/*
 * Shows the front and back images named in a JSON string, one at a time, in a zoomable view.
 * onCreate reads the JSON and the starting side from the arguments. onViewCreated parses the JSON
 * on a background task and builds a two-row cursor. A pager adapter then opens the chosen row's
 * image and keeps the counter and the previous/next buttons in step. Horizontal flings move
 * between the images. A single tap toggles both banners and the window's full-screen flags.
 * Closing dismisses the hosting dialog, or the activity when no dialog hosts the fragment.
 */
package com.velbevik.view.fragment.vcc.album;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Strings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.paging.CursorPager;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

public class PictureFullScreenFragment extends BaseMtripFragment implements GestureDetector.OnGestureListener {

    private ZoomableImageView photoView;
    /**
     * True while the banners are hidden and the window is full screen.
     */
    private boolean chromeHidden;
    /**
     * Stays null until the background parse succeeds, so the fling handling checks it first.
     */
    private PictureCursorAdapter pictureAdapter;
    GestureDetector gestureDetector;
    private RelativeLayout previousButton;
    private RelativeLayout nextButton;
    private TextView pageCounter;
    private String blobData;
    private boolean isFront;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.picture_full_screen_fragement_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));

        photoView = view.findViewById(R.id.photoImageView);
        // The banners start out visible each time the view is created.
        chromeHidden = false;

        gestureDetector = new GestureDetector(context, this);

        pageCounter = view.findViewById(R.id.titleNumberOfPhotos);

        previousButton = view.findViewById(R.id.previousPictureRL);
        nextButton = view.findViewById(R.id.nextPictureRL);

        // The JSON is parsed off the main thread; the adapter and touch handling are set up in
        // onResult.
        TaskRunner.runAsync(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadJson();
            }

            @Override
            public final void onResult(Object result) {
                JSONObject imageTag = (JSONObject) result;
                super.onResult(imageTag);
                // Nothing is set up when the screen has gone or parsing failed, so the viewer then
                // shows no image and swipes do nothing.
                if (!isActivityGone() && imageTag != null) {
                    Cursor photos = buildCursor(imageTag);
                    // Row 0 holds the front image and row 1 the back, so isFront picks the
                    // starting row. The column name must match the one buildCursor uses.
                    pictureAdapter = new PictureCursorAdapter(photos, previousButton, nextButton, isFront ? 0 : 1, "ZIMAGEFILENAME");
                    photoView.setOnTouchListener(new PictureTouchListener(PictureFullScreenFragment.this));
                }
            }

            private JSONObject loadJson() {
                JSONObject json;
                try {
                    // Text that cannot be parsed is logged and gives null instead of throwing.
                    json = new JSONObject(blobData);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    json = null;
                }
                return json;
            }
        });
    }

    protected static Cursor buildCursor(JSONObject imageTag) {
        // optString gives an empty string for a missing key, so the cursor always has exactly two
        // rows even when a side is absent.
        MatrixCursor objs = new MatrixCursor(new String[]{"id", "ZIMAGEFILENAME"});
        objs.addRow(new Object[]{1, imageTag.optString("front_image")});
        objs.addRow(new Object[]{2, imageTag.optString("back_image")});
        return objs;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // The flag flips before the views are changed, so the first tap hides the banners and the
        // next tap shows them again.
        chromeHidden = !chromeHidden;
        View bottomChrome = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View topChrome = getView().findViewById(R.id.bannerTopGuidePhotoLL);

        Window window = getActivity().getWindow();
        if (chromeHidden) {
            // One flag is added and the opposite one cleared, so the two full-screen flags are
            // never set together.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            topChrome.setVisibility(View.GONE);
            bottomChrome.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            topChrome.setVisibility(View.VISIBLE);
            bottomChrome.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The thresholds are in pixels, and velocity is in pixels per second.
        int SWIPE_MAX_OFF_PATH = 250;
        int SWIPE_MIN_DISTANCE = 120;
        int SWIPE_THRESHOLD_VELOCITY = 200;

        // A gesture that drifts more than 250 px vertically is not treated as a swipe.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
        // Moving right to left gives the next image. For example, from x=400 to x=250 at -600 px/s
        // the distance is 150 > 120 and the speed 600 > 200, so moveNext runs; a left-to-right
        // move of the same size runs movePrevious.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (pictureAdapter != null) pictureAdapter.showNext();
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (pictureAdapter != null) pictureAdapter.showPrevious();
        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        }
        // The fling is always reported as not consumed.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        Analytics.logEvent("PictureFullScreen");

        // The arguments must be set before this runs; AlbumDialogFragment supplies both keys.
        blobData = getArguments().getString("blobData");
        isFront = getArguments().getBoolean("isFront");
    }

    @Override
    public void onDestroy() {
        // The adapter exists only if loading finished while the screen was still present.
        if (pictureAdapter != null) pictureAdapter.release();

        pageCounter = null;
        blobData = null;
        super.onDestroy();
    }

    // Closes the hosting dialog, or the activity when the fragment is not shown inside a dialog
    static void closeViewer(PictureFullScreenFragment fragment) {
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).closeScreen();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down event as handled; GestureDetector passes this back from
        // onTouchEvent.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }


    /**
     * Pages through the cursor rows, loading each row's file name into photoView and keeping the
     * "n/total" counter in step.
     */
    final class PictureCursorAdapter extends CursorPager {

        public PictureCursorAdapter(Cursor pictures, View previousButton, View nextButton, int startPosition, String columnName) {
            super(pictures, previousButton, nextButton, startPosition, columnName);

            // The starting page opens straight away so an image shows before any swipe.
            moveTo(startPosition);
        }

        @Override
        public final void swapCursor(Cursor data, int position) {
            // An empty or missing cursor, or a negative position, leaves the page as it is.
            if (data == null || data.getCount() == 0 || position < 0 || position > data.getCount()) return;

            data.moveToPosition(position);
            openDocument(data.getString(data.getColumnIndex(columnName)));

            super.swapCursor(data, position);
            // The counter is updated after the base class has handled the new position.
            updateCounter();
        }

        private void openDocument(String key) {
            GuideVoyageDocumentsActivity.openDocument(photoView, key);
        }

        @Override
        public final void moveTo(int index) {
            if (cursor == null || cursor.getCount() == 0) return;

            cursor.moveToPosition(index);
            GuideVoyageDocumentsActivity.openDocument(photoView, cursor.getString(cursor.getColumnIndex(columnName)));
            updateCounter();
            super.moveTo(index);
        }

        @Override
        public final void updateCounter() {
            // For example, position 0 of 2 rows shows "1/2". The text is blank when there are no
            // rows or the position is past the end.
            int pictureCount = cursor.getCount();
            int currentPage = getPosition() + 1;
            if (pictureCount <= 0 || currentPage > pictureCount) {
                pageCounter.setText("");
            } else {
                pageCounter.setText(Strings.format(pageCounter.getContext(), "%d/%d", currentPage, pictureCount));
            }
        }

        @Override
        public final void refresh() {
            // The base class has already moved, so the image is reloaded from its current value.
            openCurrent();
            updateCounter();
        }

        private void openCurrent() {
            openDocument(getCurrentValue());
        }

        @Override
        public final void onPositionChanged() {
            openCurrent();
            updateCounter();
        }

        @Override
        public final void setNextEnabled(View nextButton, boolean active) {
            // The label colour changes only when the button is a ViewGroup, but its enabled state
            // is always set.
            if (nextButton instanceof ViewGroup) {
                TextView next = (TextView) (((ViewGroup) nextButton).findViewById(R.id.nextPictureIV));
                if (active)
                    next.setTextColor(enabledColor);
                else
                    next.setTextColor(disabledColor);
            }
            nextButton.setEnabled(active);
        }

        @Override
        public final void setPreviousEnabled(View previousButton, boolean active) {
            if (previousButton instanceof ViewGroup) {
                TextView nex = (TextView) (((ViewGroup) previousButton).findViewById(R.id.previousPictureIV));
                if (active)
                    nex.setTextColor(enabledColor);
                else
                    nex.setTextColor(disabledColor);
            }
            previousButton.setEnabled(active);
        }
    }
}
