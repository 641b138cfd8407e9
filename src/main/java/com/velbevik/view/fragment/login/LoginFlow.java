/*
 * Opens an email login or join form inside a full-screen dialog and turns the form's result into
 * either a report to the opening fragment or a message. showScreen clears any dialog under the
 * same tag and passes the screen number as an argument. The dialog uses JoinFragment for the join
 * numbers and EmailLoginFragment for every other value. On success, a parent fragment that
 * implements LoginFragmentListener receives the response code and the dialog closes; a failure
 * keeps the dialog open and shows a message.
 */
package com.velbevik.view.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.view.account.loginmethod.EmailLoginFragment;
import com.velbevik.view.account.loginmethod.LoginFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The email screens of the login selection: log in (screens 48, 51, 54) and join (49, 52, 55).
 * A screen opens over the selection and, once the account is in, reports the status to the
 * fragment that opened it.
 */
public final class LoginFlow {

    /**
     * Argument key for the screen number that showScreen passes and onViewCreated reads.
     */
    private static final String SCREEN_KEY = "login_screen";

    private LoginFlow() {
    }

    /**
     * Hears of an email login or sign-up that went through.
     */
    public interface LoginFragmentListener {
        void handleEmailLogin(int result);
    }

    public static void showScreen(FragmentManager fragmentManager, int screen) {
        // Clears any dialog already shown under this tag before the new one is shown under the
        // same tag.
        BaseDialogFragment.dismissExisting(fragmentManager, ScreenDialog.class.getName());
        ScreenDialog dialog = new ScreenDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt(SCREEN_KEY, screen);
        dialog.setArguments(args);
        dialog.show(fragmentManager, ScreenDialog.class.getName());
    }

    static boolean isJoinScreen(int screen) {
        // The join screens are exactly 49, 52 and 55; any other value, including -1 for missing
        // arguments, gives the login form.
        return screen == 49 || screen == 52 || screen == 55;
    }

    /**
     * Holds the screen's form and turns its outcome into a report or a message.
     */
    public static class ScreenDialog extends DialogFragment implements LoginFragment.LoginFragmentCallback {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.login_method_container, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The form is added only when the container is empty, so a recreated dialog keeps the
            // form the system restored instead of replacing it and losing its input.
            if (getChildFragmentManager().findFragmentById(R.id.login_method_container) == null) {
                // Missing arguments give -1, so a dialog that was not opened through showScreen
                // shows EmailLoginFragment.
                int screen = getArguments() != null ? getArguments().getInt(SCREEN_KEY, -1) : -1;
                Fragment form = isJoinScreen(screen) ? new JoinFragment() : new EmailLoginFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.login_method_container, form).commit();
            }
        }

        @Override
        public void onLoginResult(ApiResponse<Object> result) {
            // With no activity there is nowhere to show a message, and after the state is saved,
            // dismissing would commit a fragment transaction too late, so the result is ignored.
            if (getActivity() == null || isStateSaved()) {
                return;
            }
            // The branches are checked in order: success, then code 205, then code 203 or an
            // invalid email, then a network error, and anything else shows the general failure.
            if (result.isSuccess()) {
                // Only a parent that implements the listener is told, but the dialog closes either
                // way.
                if (getParentFragment() instanceof LoginFragmentListener) {
                    ((LoginFragmentListener) getParentFragment()).handleEmailLogin(result.code);
                }
                dismiss();
            } else if (result.code == 205) {
                // The dialog stays open, so the user can enter a different address and try again.
                Navigator.showMessage(getString(R.string.Please_provide_another_email_address),
                        getString(R.string.An_account_with_the_same_email_address_already_exists), getActivity());
            } else if (result.code == 203 || result.isEmailInvalid()) {
                Navigator.showMessage(getString(R.string.Please_provide_a_valid_email_and_password), getActivity());
            } else if (result.isNetworkError()) {
                Navigator.showMessage(getString(R.string.You_are_not_connected_to_the_Internet), getActivity());
            } else {
                Navigator.showMessage(getString(R.string.Please_retry), getString(R.string.Authentication_failed), getActivity());
            }
        }

        /**
         * Neither of these callbacks has any work to do in this dialog.
         */
        @Override
        public void onLoginNext() {
        }

        @Override
        public void onLoginRetry() {
        }
    }
}
