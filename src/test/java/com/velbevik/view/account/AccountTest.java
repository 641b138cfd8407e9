/*
 * Tests sign-up, log-out and log-in against the server the ServerStandIn rule runs for each test,
 * driving the views the guide list's settings dialog shows. The profile fragment sits in the
 * settings dialog's userProfileFL container. Its login button opens a login selection dialog, and
 * form() walks from there to the email form. A refusal is detected as a ConfirmDialog whose
 * KY_TEXT argument equals the expected message string. A second test opens the login screen
 * through Navigator and checks that it finishes with RESULT_OK after a login.
 */
package com.velbevik.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.view.ServerStandIn;
import com.velbevik.Navigator;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.login.LoginFlow;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;



/** The account from the guide list's settings: a new account registers, logs out and logs in again; joining again with its email or a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void aNewAccountRegistersLogsOutAndLogsInAgain() {
        Context context = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        activity.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString());
        // The profile fragment is found by its container id rather than by a tag.
        Fragment profile = settings.getChildFragmentManager().findFragmentById(R.id.userProfileFL);
        View login = profile.getView().findViewById(R.id.loginBtn);
        // The wait ensures the profile shows its signed-out state before login is tapped.
        assertTrue(ScreenText.await(() -> login.getVisibility() == View.VISIBLE));

        // join
        login.performClick();
        ScreenText.settle();
        // form() taps the join choice and returns the email form it opens.
        View form = form(profile, R.id.joinMtripBtn);
        ((EditText) form.findViewById(R.id.firstNameET)).setText("Lea");
        ((EditText) form.findViewById(R.id.nameET)).setText("Moreau");
        ((EditText) form.findViewById(R.id.emailET)).setText("lea@mail.example");
        ((EditText) form.findViewById(R.id.passwordET)).setText("s3cret!");
        form.findViewById(R.id.waitingJoinBtn).performClick();
        TextView name = profile.getView().findViewById(R.id.nameTV);
        // The name view must show the first name and last name joined by a space, which confirms
        // the server accepted the account and the app signed in.
        assertTrue(ScreenText.await(() -> name.getVisibility() == View.VISIBLE && "Lea Moreau".contentEquals(name.getText())));

        // log out
        profile.getView().performClick();
        ScreenText.settle();
        // Tapping the profile asks for confirmation in a ConfirmDialog under the profile's child
        // manager; its positive button carries out the log-out.
        DialogFragment confirm = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag(ConfirmDialog.class.toString());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenText.await(() -> login.getVisibility() == View.VISIBLE));
        // Besides the login button returning, the stored state must say signed out.
        assertFalse(AppPreferences.isLoggedIn(context));

        // joining again with the account's email is refused as an account that exists
        login.performClick();
        ScreenText.settle();
        View again = form(profile, R.id.joinMtripBtn);
        ((EditText) again.findViewById(R.id.firstNameET)).setText("Lea");
        ((EditText) again.findViewById(R.id.emailET)).setText("lea@mail.example");
        ((EditText) again.findViewById(R.id.passwordET)).setText("other!");
        again.findViewById(R.id.waitingJoinBtn).performClick();
        // The expected message is read from resources, so the check follows the app's strings;
        // shows() looks only among the activity's top-level fragments.
        assertTrue(ScreenText.await(() -> shows(activity.getSupportFragmentManager(),
                activity.getString(R.string.An_account_with_the_same_email_address_already_exists))));

        // log in: a wrong password is refused, the right one signs in
        login.performClick();
        ScreenText.settle();
        // This time form() taps the log-in choice, which opens the email and password form.
        View loginForm = form(profile, R.id.loginToMtripBtn);
        ((EditText) loginForm.findViewById(R.id.emailET)).setText("lea@mail.example");
        ((EditText) loginForm.findViewById(R.id.passwordET)).setText("wrong");
        loginForm.findViewById(R.id.waitingLoginMtripBtn).performClick();
        assertTrue(ScreenText.await(() -> shows(activity.getSupportFragmentManager(),
                activity.getString(R.string.Please_provide_a_valid_email_and_password))));
        // After the refused password the app must still be signed out.
        assertFalse(AppPreferences.isLoggedIn(context));
        ((EditText) loginForm.findViewById(R.id.passwordET)).setText("s3cret!");
        // The same form is reused: only the password changes before the second submit.
        loginForm.findViewById(R.id.waitingLoginMtripBtn).performClick();
        assertTrue(ScreenText.await(() -> name.getVisibility() == View.VISIBLE && "Lea Moreau".contentEquals(name.getText())));
        // Once signed in, the login button is gone, not just hidden.
        assertEquals(View.GONE, login.getVisibility());
    }

    @Test
    public void aLoginAskedForByTheMorePanelGoesBackToIt() {
        FragmentActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        // Navigator.openScreen with 44 only records the start of LoginActivity, which is then
        // built from that recorded intent.
        Navigator.openScreen(44, activity);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // The email field is created after setup, hence the wait before it is filled.
        assertTrue(ScreenText.await(() -> login.findViewById(R.id.emailET) != null));
        ((EditText) login.findViewById(R.id.emailET)).setText("traveller@sunway-tours.example");
        ((EditText) login.findViewById(R.id.passwordET)).setText("alicante2031");
        login.findViewById(R.id.waitingLoginMtripBtn).performClick();
        // After a successful sign-in the login screen finishes by itself, and the result it leaves
        // for its caller must be RESULT_OK.
        assertTrue(ScreenText.await(login::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
    }

    /** The email form that the login selection's button opens. */
    private static View form(Fragment profile, int button) {
        // The selection dialog's current screen is the fragment in its fragment_container, under
        // the dialog's toString() tag.
        Fragment selection = profile.getChildFragmentManager().findFragmentByTag(LoginSelectionDialog.class.toString())
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // the sign-in choices say what they are, Facebook's among them
        View facebook = ScreenText.shown(selection.getView(), "Continue with Facebook");
        // The choice must be both shown and laid out with a height, not merely present in the view
        // tree.
        assertTrue(facebook.isShown() && facebook.getHeight() > 0);
        selection.getView().findViewById(button).performClick();
        ScreenText.settle();
        // The screen the button opens is tagged with LoginFlow.ScreenDialog.class.getName(),
        // unlike the toString() tags used elsewhere; its login_method_container holds the form.
        Fragment screen = selection.getChildFragmentManager().findFragmentByTag(LoginFlow.ScreenDialog.class.getName());
        return screen.getChildFragmentManager().findFragmentById(R.id.login_method_container).getView();
    }

    private static boolean shows(FragmentManager fragments, String message) {
        for (Fragment fragment : fragments.getFragments()) {
            // Only ConfirmDialog fragments are compared, by their KY_TEXT argument, so any other
            // dialog showing the same text does not count.
            if (fragment instanceof ConfirmDialog && message.equals(fragment.getArguments().getString("KY_TEXT"))) {
                return true;
            }
        }
        return false;
    }
}
