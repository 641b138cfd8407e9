package com.velbevik.view.fragment.vcc;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.ScreenText;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The virtual cards list shows the main voyage's segments that have a card. */
@RunWith(RobolectricTestRunner.class)
public class VirtualCardListTest {

    @Test
    public void theVoyagesCardsAreListed() {
        // the voyage's segments, as a voyage's load gives them: a flight and a hotel with a card, a train without
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO ZVOYAGE (Z_PK, ZIDMTRIP, ZISMAIN, ZNAME) VALUES (7, 7, 1, 'Costa Blanca')");
        db.execSQL("INSERT OR REPLACE INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZHASVC, ZISACCOMMODATION, ZDEPARTURE_CITY, ZARRIVAL_CITY, ZSTARTDATE, ZENDDATE, ZTRANSPORT_TYPE)"
                + " VALUES (31, 31, 7, 1, 0, 'Alicante', 'Palma', 1780000000, 1780003600, 'flight'),"
                + " (32, 32, 7, 0, 0, 'Palma', 'Valencia', 1780100000, 1780103600, 'train')");
        db.execSQL("INSERT OR REPLACE INTO ZACCOMMODATION (Z_PK, ZIDMTRIP, ZVOYAGEID, ZHASVC, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (41, 41, 7, 1, 'Hotel del Mar', 1780010000, 1780090000)");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://vcc"));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        link.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        FragmentActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, link).setup().get();
        assertTrue(ScreenText.await(() -> {
            DialogFragment cards = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(VccListFragment.class.toString());
            Dialog dialog = cards != null ? cards.getDialog() : null;
            if (dialog == null) {
                return false;
            }
            List<String> texts = new java.util.ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            return texts.contains("Alicante - Palma") && texts.contains("Hotel del Mar") && !texts.contains("Palma - Valencia");
        }));
    }

    private static void collect(android.view.View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}
