/*
 * A single shared instance keeps user properties in a map, and every event becomes one info log
 * line. Each line holds the event name, its parameters sorted by key, and the properties current
 * at that moment. The static helpers reach the instance through getInstance. The instance lock
 * guards the property map, so setting properties and writing lines do not interleave.
 */
package com.velbevik.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Event tracking with named parameters and user properties. There is no analytics service here,
 * so events are written to the Android log together with the current user properties.
 */
public final class EventAnalytics {

    private static final String TAG = "EventAnalytics";

    /**
     * Created on the first getInstance call and then shared by every static helper.
     */
    private static EventAnalytics instance;

    /**
     * A TreeMap keeps the properties in key order when the map is printed.
     */
    private final Map<String, String> userProperties = new TreeMap<>();

    private EventAnalytics() {
    }

    public static synchronized EventAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new EventAnalytics();
        }
        return instance;
    }

    public synchronized void setUserProperty(String name, String value) {
        // A null value removes the property, so setGroupName(context, null) drops "group_name"
        // from later lines.
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public static void setGroupId(Context context, int groupId) {
        getInstance(context).setUserProperty("group_id", String.valueOf(groupId));
    }

    public static void setGroupName(Context context, String groupName) {
        getInstance(context).setUserProperty("group_name", groupName);
    }

    public static void logEvent(Context context, String eventName, Bundle params) {
        getInstance(context).write(eventName, params);
    }

    /**
     * A "share" event: what was shared, how, and its id (-1 when it has none).
     */
    public static void logEvent(Context context, String contentType, String method, long itemId) {
        Bundle params = new AnalyticsParams()
                .put("content_type", contentType)
                .put("method", method)
                .put("item_id", itemId)
                .bundle;
        logEvent(context, "share", params);
    }

    private synchronized void write(String eventName, Bundle params) {
        // String.valueOf turns a null event name into "null" instead of throwing.
        StringBuilder line = new StringBuilder(String.valueOf(eventName));
        if (params != null) {
            // Sorting keeps lines stable: keys "method" and "content_type" always print as "
            // content_type=… method=…".
            for (String key : sortedKeys(params)) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        if (!userProperties.isEmpty()) {
            // Uses the map's own text form, e.g. " user={group_id=3, group_name=North}".
            line.append(" user=").append(userProperties);
        }
        Log.i(TAG, line.toString());
    }

    private static Iterable<String> sortedKeys(Bundle params) {
        return new TreeSet<>(params.keySet());
    }
}
