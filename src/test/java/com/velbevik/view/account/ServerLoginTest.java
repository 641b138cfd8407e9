/*
 * Registers an account through ServerApi.login called with "signup", clears the stored user data,
 * then drives the LoginActivity that Navigator.openAccount starts. A wrong password must bring up
 * a ConfirmDialog with the invalid-credentials text and leave the app signed out. The right
 * password must sign in and store the account. The voyage start screen of that account must then
 * report no coming trips.
 */
package com.velbevik.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.view.ServerStandIn;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.api.ServerApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.VoyageHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;



/** Signing in against the server stand-in: an account registered there signs in, with no voyage of another traveller; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void aRegisteredAccountSignsInAndAWrongPasswordIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // registered as the join form sends it
        assertEquals(200, ServerApi.login("", "lea@mail.example", "s3cret!", "Lea", "Moreau", "", "", "", "signup",
                null, null, "", -1, DatabaseHelper.getInstance(context), context));
        // Clearing user data after the signup call makes the later isLoggedIn checks depend on the
        // login screen's clicks, not on whatever the signup call stored.
        AppPreferences.getInstance(context).clearUserData(context);

        Navigator.openAccount(false, context);
        // openAccount starts the account screen through the application, so its intent is taken
        // from the application's shadow. That intent then builds LoginActivity, and setup() drives
        // the activity through its lifecycle to resumed.
        Intent account = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, account).setup().get();
        // The email field is awaited before any typing, so the setText calls below never run on a
        // missing view.
        assertTrue(ScreenText.await(() -> login.findViewById(R.id.emailET) != null));
        ((EditText) login.findViewById(R.id.emailET)).setText("lea@mail.example");
        ((EditText) login.findViewById(R.id.passwordET)).setText("wrong");
        // With the wrong password the click must end in the refusal dialog that shows() looks for,
        // not in a sign-in.
        login.findViewById(R.id.waitingLoginMtripBtn).performClick();
        assertTrue(ScreenText.await(() -> shows(login.getSupportFragmentManager(),
                login.getString(R.string.Please_provide_a_valid_email_and_password))));
        assertFalse(AppPreferences.isLoggedIn(context));

        ((EditText) login.findViewById(R.id.passwordET)).setText("s3cret!");
        login.findViewById(R.id.waitingLoginMtripBtn).performClick();
        // Sign-in is awaited rather than asserted at once, because it completes some time after
        // the click.
        assertTrue(ScreenText.await(() -> AppPreferences.isLoggedIn(context)));
        // The stored account's getImageUrl is asserted to equal the email used to sign in.
        assertEquals("lea@mail.example", AppPreferences.getInstance(context).getAccount(context).getImageUrl(context));

        // the new account has no voyage: the voyage start screen lists none of another traveller's
        GuideLoadVoyageActivity start = Robolectric.buildActivity(GuideLoadVoyageActivity.class, VoyageHome.launchIntent()).setup().get();
        // The screen text is read only after VoyageHome.loaded is true; the full text is the
        // failure message at the next line, so a failing run shows what was listed.
        assertTrue(ScreenText.await(() -> VoyageHome.loaded(start)));
        assertTrue(ScreenText.of(start).toString(), ScreenText.of(start).contains(start.getString(R.string.You_have_no_coming_trips)));
    }

    /**
     * Scans the fragments currently added to the manager for a ConfirmDialog whose "KY_TEXT"
     * argument equals the message; an empty fragment list gives false.
     */
    private static boolean shows(FragmentManager fragments, String message) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof ConfirmDialog && message.equals(fragment.getArguments().getString("KY_TEXT"))) {
                return true;
            }
        }
        return false;
    }
}
