/*
 * Loads a forecast of several days on a background task and shows it as a horizontally scrolling
 * row of text columns, one column per day. With an argument bundle it downloads the forecast for
 * the given coordinates or city on every load. Without one it reads the selected guide's forecast
 * from a cache file, downloading it and writing that file when it is absent. load runs when the
 * view is created and again from updateLocation while a view exists. Results are drawn only while
 * the view is alive, and an empty or missing list hides the whole view.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Request;

/**
 * The forecast of the next days as a row of day columns. With a city or coordinates (newInstance)
 * it shows the weather there; without arguments, the weather of the selected guide, which is kept
 * in the cache file "&lt;guide&gt;_weather_&lt;language&gt;" that the offline state checks.
 * The server answers GET /weather with {"days":[{"date":"yyyy-MM-dd","min":..,"max":..,"summary":".."}]}.
 */
public class WeatherFragment extends Fragment {

    private static final String KEY_CITY = "city";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    /**
     * Set in onCreateView and cleared in onDestroyView; a null value tells updateLocation and
     * load's result that there is no view to fill.
     */
    private LinearLayout daysLayout;

    public static WeatherFragment newInstance(String city, double latitude, double longitude) {
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(buildArguments(city, latitude, longitude));
        return fragment;
    }

    private static Bundle buildArguments(String city, double latitude, double longitude) {
        Bundle args = new Bundle();
        args.putString(KEY_CITY, city);
        args.putDouble(KEY_LATITUDE, latitude);
        args.putDouble(KEY_LONGITUDE, longitude);
        return args;
    }

    /**
     * Shows the forecast of another place, e.g. when the transport shown by the host changed.
     */
    public void updateLocation(String city, double latitude, double longitude) {
        // The new place overwrites the keys of the existing bundle. A new bundle is attached only
        // when there was none and the state is not saved yet, because setArguments may not be
        // called after the state has been saved.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putAll(buildArguments(city, latitude, longitude));
        if (getArguments() == null && !isStateSaved()) {
            setArguments(args);
        }
        // Without a view only the arguments change, and onViewCreated loads them later.
        if (daysLayout != null) {
            load(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scrollView = new HorizontalScrollView(inflater.getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        daysLayout = new LinearLayout(inflater.getContext());
        daysLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(daysLayout);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load(getArguments());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a download finishing after the view is gone does not touch a detached
        // layout.
        daysLayout = null;
    }

    private void load(final Bundle args) {
        // The application context is kept for the background work; getContext() must be non-null
        // here, so load needs the fragment to be attached.
        final Context context = getContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<JSONArray>() {
            @Override
            protected JSONArray compute() throws Exception {
                // Any argument bundle means a place; a missing bundle means the selected guide.
                String json = args != null ? fetchForPlace(args, context) : fetchForGuide(context);
                // A failed or empty download gives null, which showDays treats as no forecast; a
                // reply without "days" also gives null.
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                return new JSONObject(json).optJSONArray("days");
            }

            @Override
            public void onResult(JSONArray days) {
                // The fragment may have lost its view or its host while the task ran, and then the
                // result is dropped.
                if (daysLayout != null && isAdded()) {
                    showDays(days);
                }
            }
        });
    }

    private static String fetchForPlace(Bundle args, Context context) throws Exception {
        // The -500 defaults lie outside every real latitude and longitude, so they stand for
        // missing coordinates.
        double latitude = args.getDouble(KEY_LATITUDE, -500);
        double longitude = args.getDouble(KEY_LONGITUDE, -500);
        StringBuilder url = new StringBuilder(ApiEndpoints.baseUrl).append("/weather?lang=").append(languageOf(context));
        // Coordinates win over the city. With a valid position and a city, the URL gets only lat
        // and lng.
        if (CoordinateUtils.isValidCoordinate(latitude, longitude)) {
            url.append("&lat=").append(latitude).append("&lng=").append(longitude);
        } else if (!StringUtils.isEmpty(args.getString(KEY_CITY))) {
            url.append("&city=").append(URLEncoder.encode(args.getString(KEY_CITY), "UTF-8"));
        } else {
            // With neither a position nor a city nothing is downloaded, and the view is hidden.
            return null;
        }
        return download(url.toString());
    }

    /**
     * The cached forecast of the selected guide, else the server's, which is then cached.
     */
    private static String fetchForGuide(Context context) throws Exception {
        String sku = GuideQueries.getSelectedSku(DatabaseHelper.getInstance(context));
        if (StringUtils.isEmpty(sku)) {
            return null;
        }
        String language = languageOf(context);
        // For example, guide "abc" in English caches to "abc_weather_en".
        File cache = new File(FileStorage.getInstance(context).cacheFile(sku + "_weather_" + language));
        // A cached forecast is returned as it is, with no check of its age.
        if (cache.exists()) {
            return new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        }
        String json = download(ApiEndpoints.baseUrl + "/weather?guide=" + URLEncoder.encode(sku, "UTF-8") + "&lang=" + language);
        // Only a successful download is cached, so a failure is retried on the next load.
        if (json != null) {
            FileUtils.writeFile(cache.getPath(), json);
        }
        return json;
    }

    private static String download(String url) {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(url).get().build());
        return ApiResponse.hasResult(response) ? response.data : null;
    }

    /**
     * Arabic uses the English forecast, as the offline state expects.
     */
    private static String languageOf(Context context) {
        String language = AppPreferences.getLocale(context).getLanguage();
        // For example, "ar" becomes "en" and "fr" stays "fr". The same value goes into the URL and
        // into the cache file name.
        return "ar".equalsIgnoreCase(language) ? "en" : language;
    }

    private void showDays(JSONArray days) {
        // Old columns are removed first, so a reload replaces the days instead of appending to
        // them.
        daysLayout.removeAllViews();
        if (days == null || days.length() == 0) {
            // Hides the whole scroll view, not just the row.
            getView().setVisibility(View.GONE);
            return;
        }
        getView().setVisibility(View.VISIBLE);
        Context context = daysLayout.getContext();
        int padding = getResources().getDimensionPixelSize(R.dimen.md_default_margin_in_card) / 2;
        // The server's date is parsed with Locale.US; the label is then formatted in the app's
        // locale as a short weekday and the day of the month.
        SimpleDateFormat isoDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat dayName = new SimpleDateFormat("EEE d", AppPreferences.getLocale(context));
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (day == null) {
                continue;
            }
            String label = day.optString("date");
            try {
                Date date = isoDay.parse(label);
                label = dayName.format(date);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            TextView column = new TextView(context);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            column.setPadding(padding, padding, padding, padding);
            // Temperatures are rounded. Max 21.6 and min 14.4 show "22° / 14°", and a missing
            // value (NaN from optDouble) rounds to 0°.
            column.setText(String.format(AppPreferences.getLocale(context), "%s\n%d° / %d°\n%s", label,
                    Math.round(day.optDouble("max")), Math.round(day.optDouble("min")), day.optString("summary")));
            daysLayout.addView(column);
        }
    }
}
