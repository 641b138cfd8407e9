package com.velbevik.view.fragment.poi;

import android.content.Context;

import com.velbevik.guide.Poi;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;

/**
 * What the POI pagers do when a page becomes the current one.
 */
final class PoiInfoHelper {

    private PoiInfoHelper() {
    }

    /**
     * Logs a "view_item" event for a guide POI (one with a catalogue id); the user's own places
     * log nothing.
     */
    static void onPoiSelected(Poi poi, Context context) {
        if (poi == null || poi.idMtrip <= 0) {
            return;
        }
        AnalyticsParams params = new AnalyticsParams()
                .put("content_type", "poi")
                .put("item_id", poi.idMtrip)
                .put("item_name", poi.name);
        EventAnalytics.logEvent(context, "view_item", params.bundle);
    }
}
