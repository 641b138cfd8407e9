/*
 * Robolectric test that opens the guide's home, taps into the sights list, opens a place dialog
 * and shares it. It checks that the chooser wraps a plain-text send intent carrying the long link.
 * The server base url is pointed at a closed port for the test and put back afterwards, so other
 * tests see the configured value. inDialogs finds the share button by walking dialog fragments and
 * their children.
 */
package com.velbevik.async;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.view.ScreenText;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A place's page shares the place by mail with its link. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Read once at construction, before the test changes the static field.
     */
    private final String server = ApiEndpoints.baseUrl;

    @After
    public void restoreTheServer() {
        ApiEndpoints.baseUrl = server;
    }

    /** The view with the given id in a dialog that shows the text. */
    private static View inDialogs(List<Fragment> fragments, int id, String text) {
        // Searches depth first through each fragment's child fragments, so a dialog opened from
        // inside another one is found too.
        for (Fragment fragment : fragments) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            // Only a dialog whose window shows the text is searched, so a share button in another
            // dialog is not picked.
            View found = dialog != null && shown(dialog.getWindow().getDecorView(), text) != null ? dialog.findViewById(id) : null;
            if (found == null) {
                found = inDialogs(fragment.getChildFragmentManager().getFragments(), id, text);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPlaceIsSharedWithItsLinkWhenNoServerShortensIt() throws Exception {
        // no server answers on this machine's port: the link stays long
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes when the try block ends, so its port was free a moment ago and
            // nothing listens on it.
            ApiEndpoints.baseUrl = "http://localhost:" + closed.getLocalPort();
        }
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        ((View) shown(home.getWindow().getDecorView(), "Sights").getParent()).performClick();
        GuideBrowserListActivity list = ScreenText.opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Santa Barbara Castle")));
        ScreenText.clickable(shown(list.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
        String about = "A medieval fortress on Mount Benacantil, above the old town and the harbour.";
        // The dialog appears asynchronously, so the test waits until it exists before looking it
        // up.
        assertTrue(ScreenText.await(() -> inDialogs(list.getSupportFragmentManager().getFragments(), R.id.shareBtn2, about) != null));

        // the castle has its share id: its page shows Share
        View share = inDialogs(list.getSupportFragmentManager().getFragments(), R.id.shareBtn2, about);
        assertTrue(ScreenText.await(() -> share.getVisibility() == View.VISIBLE));
        share.performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(list).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        // The full link is shared exactly as is.
        assertEquals("https://guide.example/redirect_to_poi/71001/en/alicante_baleares", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
