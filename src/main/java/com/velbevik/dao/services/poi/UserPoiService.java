package com.velbevik.dao.services.poi;

import com.velbevik.dao.services.SyncControl;
import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Writes the places users created (user POIs) that a sync or a journal brings into ZPOI, through
 * Poi.fromJson and Poi.save. A POI that fails is logged and skipped.
 */
public final class UserPoiService {

    private UserPoiService() {
    }

    /**
     * Reports one progress step per POI after the given step, out of steps; stops when the
     * control stops.
     */
    public static void importUserPois(JSONArray userPois, int steps, int step, SyncControl syncControl, Database database) {
        if (userPois == null) {
            return;
        }
        for (int i = 0; i < userPois.length(); i++) {
            if (syncControl != null && !syncControl.isRunning()) {
                return;
            }
            save(userPois.optJSONObject(i), database);
            if (syncControl != null) {
                syncControl.updateProgress(new double[]{steps, step + i + 1}, null, null);
            }
        }
    }

    /** The first count user POIs a journal brings, each a map of its JSON fields. */
    public static void saveAll(Map<String, Object>[] userPois, int count, Database database) {
        for (int i = 0; i < count && i < userPois.length; i++) {
            if (userPois[i] != null) {
                save(new JSONObject(userPois[i]), database);
            }
        }
    }

    private static void save(JSONObject poi, Database database) {
        if (poi == null) {
            return;
        }
        try {
            Poi.save(Poi.fromJson(poi), database);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
