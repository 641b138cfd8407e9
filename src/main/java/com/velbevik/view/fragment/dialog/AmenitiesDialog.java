/*
 * Shows a transport's on-board amenities or its health measures as simple HTML in a scrolling text
 * view. Each public show turns its JSON into a string and stores it under one of two argument
 * keys. buildHtml checks the amenities key first and otherwise parses the health list.
 * appendSection adds a heading and a paragraph for each entry that has text, and the result is
 * rendered through CursorUtils.fromHtml when the view is created.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-board amenities of a transport, or its health measures, as titled paragraphs.
 */
public class AmenitiesDialog extends BaseDialogFragment {

    /**
     * The private show sets exactly one of these keys, and which one is present decides the kind
     * of content buildHtml renders.
     */
    private static final String KEY_AMENITIES = "amenities";
    private static final String KEY_HEALTH = "health_measures";

    /**
     * The texts of transport's user_transport_amenities: Wi-Fi, food, power, entertainment and
     * seat. Amenities without a text are left out.
     */
    public static void show(JSONObject transport, FragmentManager fragmentManager) {
        JSONObject amenities = transport.optJSONObject("user_transport_amenities");
        if (amenities != null) {
            // The JSON travels as a string because a Bundle cannot hold a JSONObject.
            // optJSONObject yields null when the field is missing or is not an object, and then no
            // dialog opens.
            show(KEY_AMENITIES, amenities.toString(), fragmentManager);
        }
    }

    /**
     * The health measures (amenity_covids) of a transport, each with its name and description.
     */
    public static void show(JSONArray healthMeasures, FragmentManager fragmentManager) {
        show(KEY_HEALTH, healthMeasures.toString(), fragmentManager);
    }

    private static void show(String key, String json, FragmentManager fragmentManager) {
        String tag = AmenitiesDialog.class.toString();
        // Closing any dialog already shown under the class tag keeps a single instance on screen.
        dismissExisting(fragmentManager, tag);
        AmenitiesDialog dialog = new AmenitiesDialog();
        Bundle arguments = new Bundle();
        arguments.putString(key, json);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.md_default_margin_in_card);
        ScrollView scrollView = new ScrollView(inflater.getContext());
        TextView textView = new TextView(inflater.getContext());
        textView.setPadding(padding, padding, padding, padding);
        // The HTML is rebuilt from the arguments on each view creation, so a recreated dialog
        // shows the same text.
        textView.setText(CursorUtils.fromHtml(buildHtml()));
        scrollView.addView(textView);
        return scrollView;
    }

    private String buildHtml() {
        StringBuilder html = new StringBuilder();
        try {
            String amenitiesJson = getArguments().getString(KEY_AMENITIES);
            if (amenitiesJson != null) {
                JSONObject amenities = new JSONObject(amenitiesJson);
                html.append("<h2>").append(getString(R.string.On_board)).append("</h2>");
                appendSection(html, getString(R.string.Wi_Fi), amenities.optString("wifi_text"));
                appendSection(html, getString(R.string.Fresh_food), amenities.optString("fresh_food_text"));
                appendSection(html, getString(R.string.Power), amenities.optString("power_text"));
                appendSection(html, getString(R.string.Entertainment), amenities.optString("entertainment_text"));
                appendSection(html, getString(R.string.Seat), amenities.optString("seat_text"));
            } else {
                // With no amenities key the health list is read. A missing health key falls back
                // to an empty array, which leaves only the heading.
                JSONArray measures = new JSONArray(getArguments().getString(KEY_HEALTH, "[]"));
                html.append("<h2>").append(getString(R.string.Health_measures)).append("</h2>");
                for (int i = 0; i < measures.length(); i++) {
                    JSONObject measure = measures.optJSONObject(i);
                    if (measure != null) {
                        // Entries that are not objects are skipped. The name and description are
                        // passed to StringUtils.defaultIfEmpty, with title and text as the
                        // defaults.
                        appendSection(html, StringUtils.defaultIfEmpty(measure.optString("name"), measure.optString("title")),
                                StringUtils.defaultIfEmpty(measure.optString("description"), measure.optString("text")));
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is logged, and the HTML built so far is still returned, so the
            // dialog shows partial or empty text instead of failing.
            ErrorLogger.log(e, false);
        }
        return html.toString();
    }

    private static void appendSection(StringBuilder html, String title, String text) {
        // optString gives an empty string for a missing key, so absent fields reach this check and
        // add nothing.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if (!StringUtils.isEmpty(title)) {
            html.append("<h4>").append(TextUtils.htmlEncode(title)).append("</h4>");
        }
        // Encoding happens before newlines become <br/>, so the inserted tags survive while markup
        // in the text is escaped. For example, "a<b\nc" becomes <p>a&lt;b<br/>c</p>.
        html.append("<p>").append(TextUtils.htmlEncode(text).replace("\n", "<br/>")).append("</p>");
    }
}
