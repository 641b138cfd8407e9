package com.velbevik.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import com.skobbler.ngx.map.SKAnnotationView;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.map.IMap;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.guide.Trip;
import com.velbevik.guide.GuideSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * View helpers: text that hides when empty, keyboard, visibility, labels and small dialogs.
 */
public final class ViewUtils {

    private static final long CLICK_DELAY_MS = 1000;

    private ViewUtils() {
    }

    // ---- text

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text == null ? "" : text);
        }
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (text == null || text.toString().trim().isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setTextInView(String text, int textViewId, View root) {
        setText((TextView) root.findViewById(textViewId), text);
    }

    /**
     * Underlined, clickable text, e.g. a phone number.
     */
    public static void setLinkText(String text, int textViewId, View root, View.OnClickListener listener) {
        TextView view = root.findViewById(textViewId);
        SpannableString link = new SpannableString(text == null ? "" : text);
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        view.setText(link);
        view.setOnClickListener(listener);
    }

    public static void applyTextStyle(TextView view) {
        view.setTextAppearance(R.style.Title3);
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.mainColor));
    }

    /**
     * Localized whole number, e.g. "1,234".
     */
    public static String formatCount(int count, Context context) {
        return NumberFormat.getIntegerInstance(locale(context)).format(count);
    }

    /**
     * Days between two dates as "+1" or "-1".
     */
    public static String getDayOffsetText(int days, Context context) {
        return String.format(locale(context), "%+d", days);
    }

    /**
     * One-based position of a stop as the marker's label.
     */
    public static String getPositionLabel(int position, Context context) {
        return String.format(locale(context), "%d", position);
    }

    /**
     * A safety score as its marker label.
     */
    public static String scoreLabel(int score, Context context) {
        return String.format(locale(context), "%d", score);
    }

    /**
     * Label of the dismissing button of the network and retry dialogs.
     */
    public static String getCancelLabel(Context context) {
        return context.getString(R.string.Cancel);
    }

    public static String getStatusText(String status, Context context) {
        String key = status.toLowerCase(Locale.ROOT);
        if (key.contains("cancel")) {
            return context.getString(R.string.Cancelled);
        }
        if (key.contains("delay")) {
            return context.getString(R.string.Delayed);
        }
        if (key.contains("early")) {
            return context.getString(R.string.Early_departure);
        }
        if (key.contains("time") || key.contains("confirm")) {
            return context.getString(R.string.On_Time);
        }
        return status;
    }

    public static int getStatusColor(String status, Context context) {
        String key = status.toLowerCase(Locale.ROOT);
        if (key.contains("cancel")) {
            return ContextCompat.getColor(context, R.color.closedTodayColor);
        }
        if (key.contains("delay") || key.contains("early")) {
            return ContextCompat.getColor(context, R.color.closedTomorrowColor);
        }
        if (key.contains("time") || key.contains("confirm")) {
            return ContextCompat.getColor(context, R.color.green);
        }
        return ContextCompat.getColor(context, R.color.mainColor);
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    // ---- visibility

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void showAnimated(View view) {
        if (view == null || view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200).start();
    }

    public static void fadeOut(final View view) {
        if (view == null) {
            return;
        }
        view.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        }).start();
    }

    public static void hideChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setVisibility(View.GONE);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    /**
     * The paint's colour as a circle behind the view's content.
     */
    public static void drawBackground(View view, Paint paint, Canvas canvas) {
        float radius = Math.min(view.getWidth(), view.getHeight()) / 2f;
        canvas.drawCircle(view.getWidth() / 2f, view.getHeight() / 2f, radius, paint);
    }

    /**
     * Ignores further clicks on the view for a second.
     */
    public static void debounceClick(final View view) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, CLICK_DELAY_MS);
    }

    // ---- keyboard and focus

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field and opens the keyboard on it.
     */
    public static void showKeyboard(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * A multi-line note field: sentences capitalised, the keyboard resizes the window.
     */
    public static void setupEditText(TextView field) {
        field.setInputType(field.getInputType() | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setHorizontallyScrolling(false);
    }

    // ---- dialogs and activities

    /**
     * A dialog without title bar whose window resizes for the keyboard.
     */
    public static void setUp(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void showMessage(Activity activity, int title, int message, int requestId) {
        if (activity == null) {
            return;
        }
        Navigator.showMessage(activity.getString(title), activity.getString(message), activity);
    }

    /**
     * Confirms that the chosen item was placed in the trip.
     */
    public static void showSelection(Activity activity, int action, int poiId, int period) {
        if (activity != null && poiId > 0) {
            Toast.makeText(activity, R.string.Done, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareApp(Activity activity) {
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + link);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Measures the view at its natural size and gives the height it rises above its anchor.
     */
    public static int measureOffset(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * The sort mode saved under filterKey, else by trip dates when the trip and the subject have
     * dates, else the fallback sorting.
     */
    public static String resolveSortMode(int categoryId, String settingKey, Trip trip, String filterKey, Database db) {
        String stored = filterKey == null ? null : AppPreferences.getInstance(db.context).getString(filterKey, null);
        if (!StringUtils.isEmpty(stored)) {
            return stored;
        }
        return ToastUtils.getSorting(trip != null && trip.hasDates(), GuideSubject.getSubjectSettings(db, categoryId).hasTripDates());
    }

    // ---- files

    /**
     * Writes the downloaded image to path off the main thread, through a temporary file named
     * after its hash so a half-written file is never read.
     */
    public static void saveBitmap(final Bitmap bitmap, final String path, final String hash, Context context) {
        if (bitmap == null || path == null) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                File target = new File(path);
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                File temp = new File(parent, hash + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                return temp.renameTo(target);
            }
        });
    }

    //
    // map annotations
    //

    /**
     * An annotation drawn with the given view (the map's default pin when null); persistent ones
     * stay through reloads. The key is kept with it.
     */
    public static MapAnnotation createAnnotation(int id, double latitude, double longitude, boolean persistent, View view, String key) {
        final MapAnnotation annotation = new MapAnnotation(id, latitude, longitude);
        annotation.persistent = persistent;
        annotation.key = key;
        if (view != null) {
            final SKAnnotationView annotationView = new SKAnnotationView();
            annotationView.setView(view);
            annotation.setAnnotationView(annotationView);
        }
        return annotation;
    }

    /**
     * A marker of the given color with a text label; a selected one is drawn highlighted.
     */
    public static MapAnnotation createAnnotation(int id, double latitude, double longitude, boolean selected, int color, String label,
                                                 Context context, Typeface typeface) {
        final View view = selected
                ? MarkerViewFactory.createHighlightedMarkerView(color, label, typeface, context)
                : MarkerViewFactory.createMarkerView(color, label, typeface, context);
        return createAnnotation(id, latitude, longitude, false, view, null);
    }

    /**
     * The pin of a single place, such as the route start or a search result.
     */
    public static MapAnnotation createAnnotation(int id, double latitude, double longitude, Context context) {
        return createAnnotation(id, latitude, longitude, true, ContextCompat.getColor(context, R.color.mainColor), "",
                context, FontUtils.getIconTypeface(context));
    }

    /**
     * A numbered or labelled stop of a trip or route.
     */
    public static MapAnnotation createMarker(int id, double latitude, double longitude, int color, String label, Context context,
                                             Typeface typeface) {
        final MapAnnotation annotation = createAnnotation(id, latitude, longitude, false, color, label, context, typeface);
        annotation.numbered = true;
        return annotation;
    }

    //
    // map position
    //

    /**
     * Stores the map's center and zoom under the keys of the screen class and the current guide.
     */
    public static void saveMapPosition(IMap mapView, Class screenClass, AppPreferences preferences, Context context) {
        final org.mapsforge.a.a.a_2 center = mapView.getCenterPoint();
        if (center == null || preferences == null) {
            return;
        }
        AppSession.init(context);
        final String guideKey = AppSession.getGuideKey(context);
        preferences.putFloat(mapPositionKey("latitude_", screenClass, guideKey), (float) center.getLatitude());
        preferences.putFloat(mapPositionKey("longitude_", screenClass, guideKey), (float) center.getLongitude());
        preferences.putInt(mapPositionKey("zoomLevel_", screenClass, guideKey), mapView.getZoomLevel());
    }

    /**
     * Moves the map back to the position saved for the screen class, when there is one.
     */
    public static void restoreMapPosition(IMap mapView, Class screenClass, boolean hasSavedPosition, AppPreferences preferences) {
        if (!hasSavedPosition || mapView == null || preferences == null || !(mapView instanceof View)) {
            return;
        }
        final Context context = ((View) mapView).getContext();
        AppSession.init(context);
        final String guideKey = AppSession.getGuideKey(context);
        final float latitude = preferences.getFloat(mapPositionKey("latitude_", screenClass, guideKey), -500f);
        final float longitude = preferences.getFloat(mapPositionKey("longitude_", screenClass, guideKey), -500f);
        final int zoom = preferences.getInt(mapPositionKey("zoomLevel_", screenClass, guideKey), mapView.getZoomLevel());
        if (latitude == -500f || longitude == -500f) {
            return;
        }
        mapView.centerOn(org.mapsforge.a.a.a_2.b(latitude, longitude), (byte) zoom);
    }

    // The same keys as BaseMapFragment.latitudeKey, longitudeKey and zoomKey
    private static String mapPositionKey(String prefix, Class screenClass, String guideKey) {
        return prefix + screenClass.getName() + "_" + guideKey;
    }
}
