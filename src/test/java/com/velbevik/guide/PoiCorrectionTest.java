/*
 * Robolectric tests of place corrections. The first stores two corrections and checks the JSON
 * that loadPoiCorrections builds for the server. The second stores one, starts the app's sync as
 * the place page does, and checks what the server received. Both clear the corrections table first
 * so they start from an empty table.
 */
package com.velbevik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.util.Scanner;

/** Corrections to a place: each is stored for the server under the block it corrects, and the app's sync sends it. */
@RunWith(RobolectricTestRunner.class)
public class PoiCorrectionTest {

    @Test
    public void aCorrectionIsStoredUnderItsBlockAndAReportUnderItsType() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.delete("ZSUGGESTPOICORRECTION", null, null);
        // A block correction passes the block's string resource and no type; a report passes -1
        // and a type with its info.
        assertTrue(PoiCorrection.suggestPoiCorrection(1001, "9:00-21:00", R.string.Opening_Hours, null, null, db));
        assertTrue(PoiCorrection.suggestPoiCorrection(1003, null, -1, "closed", "Closed for works", db));

        JSONArray sent = PoiCorrection.loadPoiCorrections(db);
        assertEquals(2, sent.length());
        // The order of the loaded rows is not assumed; each row is picked by its poi_id.
        JSONObject hours = sent.getJSONObject(0).getInt("poi_id") == 1001 ? sent.getJSONObject(0) : sent.getJSONObject(1);
        JSONObject closed = hours == sent.getJSONObject(0) ? sent.getJSONObject(1) : sent.getJSONObject(0);
        assertEquals("9:00-21:00", hours.getString("opening_hours"));
        // A block that was not corrected is sent as an empty string.
        assertEquals("", hours.getString("pricing_infos"));
        assertEquals("closed", closed.getString("type"));
        assertEquals("Closed for works", closed.getString("info"));
    }

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void aCorrectionIsSentToTheServerByTheAppsSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.delete("ZSUGGESTPOICORRECTION", null, null);
        assertTrue(PoiCorrection.suggestPoiCorrection(1001, null, -1, "closed", "Closed for works", db));
        // the Alicante guide is open (its city's places sync), and a saved correction starts the app's sync, as the place page does
        AppSession.setSessionKey("alicante_baleares", app);
        RatingHelper.requestRating(app);
        // requestRating is expected to have queued the sync service, and its intent is taken from
        // the started services.
        Intent sync = Shadows.shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the service is built and started by hand.
        Robolectric.buildService(AppSyncIntentService.class, sync).create().startCommand(0, 1);

        // The table empties once the sync has sent the corrections.
        assertTrue(ScreenText.await(() -> !db.hasRows("ZSUGGESTPOICORRECTION", null, null)));
        try (Scanner in = new Scanner(new URL(server.url + "/guides/alicante/poi_corrections").openStream(), "UTF-8")) {
            // The \A delimiter reads the whole response as one token; the first entry's first
            // correction should be the one stored above.
            JSONObject sent = new JSONArray(in.useDelimiter("\\A").next()).getJSONObject(0).getJSONArray("poi_corrections").getJSONObject(0);
            assertEquals(1001, sent.getInt("poi_id"));
            assertEquals("Closed for works", sent.getString("info"));
        }
    }
}
