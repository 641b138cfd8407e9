package com.velbevik.view.fragment.vcc;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.vcc.album.AlbumDialogFragment;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.VoyageHome;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The virtual cards list shows the main voyage's segments that have a card; a picked card shows its pictures. */
@RunWith(RobolectricTestRunner.class)
public class VirtualCardListTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theVoyagesCardsAreListed() {
        // the voyage's segments, as a voyage's load gives them: a flight and a hotel with a card, a train without
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // INSERT OR REPLACE overwrites any rows already holding these keys, so the data is the
        // same whatever the database held before. ZISMAIN is 1 for voyage 7, and each segment
        // below refers to it through ZVOYAGEID 7.
        db.execSQL("INSERT OR REPLACE INTO ZVOYAGE (Z_PK, ZIDMTRIP, ZISMAIN, ZNAME) VALUES (7, 7, 1, 'Costa Blanca')");
        // ZHASVC separates the cases: 1 on the Alicante to Palma flight and 0 on the Palma to
        // Valencia train.
        db.execSQL("INSERT OR REPLACE INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZHASVC, ZISACCOMMODATION, ZDEPARTURE_CITY, ZARRIVAL_CITY, ZSTARTDATE, ZENDDATE, ZTRANSPORT_TYPE)"
                + " VALUES (31, 31, 7, 1, 0, 'Alicante', 'Palma', 1780000000, 1780003600, 'flight'),"
                + " (32, 32, 7, 0, 0, 'Palma', 'Valencia', 1780100000, 1780103600, 'train')");
        // The hotel also has ZHASVC 1, so the list is expected to show it under its name.
        db.execSQL("INSERT OR REPLACE INTO ZACCOMMODATION (Z_PK, ZIDMTRIP, ZVOYAGEID, ZHASVC, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (41, 41, 7, 1, 'Hotel del Mar', 1780010000, 1780090000)");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://vcc"));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        link.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        FragmentActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, link).setup().get();
        // The check returns false until the list's dialog exists, then compares every text in its
        // window. The train's route must be absent, not merely the others present.
        assertTrue(ScreenText.await(() -> {
            DialogFragment cards = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(VccListFragment.class.toString());
            Dialog dialog = cards != null ? cards.getDialog() : null;
            if (dialog == null) {
                return false;
            }
            List<String> texts = new java.util.ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            // A transport is expected as its departure and arrival cities joined by " - ".
            return texts.contains("Alicante - Palma") && texts.contains("Hotel del Mar") && !texts.contains("Palma - Valencia");
        }));
    }

    @Test
    public void aPickedCardShowsItsFrontPicture() throws Exception {
        // the coming voyage's hotel has the one card, which the list hands on at once: the card shows, front first
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        // The menu entry is tapped only once its text is on screen.
        assertTrue(ScreenText.await(() -> ScreenText.of(voyage).contains("Virtual cards")));
        ScreenText.shown(voyage.getWindow().getDecorView(), "Virtual cards").performClick();
        assertTrue(ScreenText.await(() -> {
            Fragment card = voyage.getSupportFragmentManager().findFragmentByTag(AlbumDialogFragment.class.toString());
            View view = card != null ? card.getView() : null;
            // The wait ends only when the picture has loaded and the counter reads 1/2.
            return view != null && ((ImageView) view.findViewById(R.id.photoImageView)).getDrawable() != null
                    && "1/2".equals(((TextView) view.findViewById(R.id.titleNumberOfPhotos)).getText().toString());
        }));
    }

    /**
     * Gathers the text of every TextView under view, depth first, with each parent before its
     * children, so subclasses such as buttons count too. The loop's instanceof check makes it run
     * zero times for a view that is not a group.
     */
    private static void collect(android.view.View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}
