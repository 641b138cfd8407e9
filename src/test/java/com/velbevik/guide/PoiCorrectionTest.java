package com.velbevik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Corrections to a place: each is stored for the server under the block it corrects. */
@RunWith(RobolectricTestRunner.class)
public class PoiCorrectionTest {

    @Test
    public void aCorrectionIsStoredUnderItsBlockAndAReportUnderItsType() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.delete("ZSUGGESTPOICORRECTION", null, null);
        assertTrue(PoiCorrection.suggestPoiCorrection(1001, "9:00-21:00", R.string.Opening_Hours, null, null, db));
        assertTrue(PoiCorrection.suggestPoiCorrection(1003, null, -1, "closed", "Closed for works", db));

        JSONArray sent = PoiCorrection.loadPoiCorrections(db);
        assertEquals(2, sent.length());
        JSONObject hours = sent.getJSONObject(0).getInt("poi_id") == 1001 ? sent.getJSONObject(0) : sent.getJSONObject(1);
        JSONObject closed = hours == sent.getJSONObject(0) ? sent.getJSONObject(1) : sent.getJSONObject(0);
        assertEquals("9:00-21:00", hours.getString("opening_hours"));
        assertEquals("", hours.getString("pricing_infos"));
        assertEquals("closed", closed.getString("type"));
        assertEquals("Closed for works", closed.getString("info"));
    }
}
