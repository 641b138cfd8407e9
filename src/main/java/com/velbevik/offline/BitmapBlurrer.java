package com.velbevik.offline;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.runawaytrips.guides.alicante.R;

/**
 * Blurred backgrounds, and the opening of voyages: a voyage becomes the main one, is brought up to
 * date from the server and the travel home opens. Load results are VoyageSync's codes: -10 loaded,
 * -500 no usable answer, -501 error, -1 screen closing.
 */
public final class BitmapBlurrer {

    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    private BitmapBlurrer() {
    }

    /**
     * A blurred copy of the bitmap: shrunk, box-blurred and grown back to its size. A bitmap too
     * small to shrink comes back as it is.
     */
    public static Bitmap blur(Bitmap bitmap, Context context) {
        if (bitmap == null || bitmap.getWidth() < SCALE || bitmap.getHeight() < SCALE) {
            return bitmap;
        }
        int width = bitmap.getWidth() / SCALE;
        int height = bitmap.getHeight() / SCALE;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, width, height, true);
        boxBlur(pixels, width, height, false);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (small != bitmap) {
            small.recycle();
        }
        Bitmap result = Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
        if (result != blurred) {
            blurred.recycle();
        }
        return result;
    }

    /**
     * One pass of a box blur, along the rows or along the columns.
     */
    private static void boxBlur(int[] pixels, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
                pixels[horizontal ? l * width + i : i * width + l] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    /**
     * Makes the stored voyage the main one and opens the travel home on it.
     */
    public static void openVoyage(final int voyageId, final BaseParseActivity activity) {
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                if (!VoyageQueries.voyageExists(voyageId, db)) {
                    return false;
                }
                VoyageQueries.setMainVoyage(voyageId, db);
                return true;
            }

            @Override
            public void onResult(Boolean found) {
                if (activity.isFinishing() || found == null || !found) {
                    return;
                }
                Navigator.openTravelHome(false, activity);
            }
        });
    }

    /**
     * Makes the trip the main voyage, loads it from the server behind progress 145, then acts on
     * the load result.
     */
    public static void openTrip(final int tripId, final BaseMtripActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.showProgress(145);
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                VoyageQueries.setMainVoyage(tripId, DatabaseHelper.getInstance(activity.getApplicationContext()));
                return VoyageSync.loadVoyage(tripId, true, activity);
            }

            @Override
            public void onResult(Integer code) {
                activity.hideProgress(145);
                if (activity.isFinishing()) {
                    return;
                }
                if (code != null && code == -10) {
                    Navigator.openTravelHome(false, activity);
                } else {
                    handle(code != null ? code : -501, activity);
                }
            }
        });
    }

    /**
     * After a load of the user's voyages: a success rebuilds the screen with the new content, a
     * failure is reported, and a closing screen does nothing.
     */
    public static void handle(int messageCode, BaseMtripActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (messageCode == -10) {
            activity.onRefreshView();
        } else if (messageCode == -500 || messageCode == -501) {
            Navigator.showMessage(activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guides.example"), activity);
        }
    }
}
