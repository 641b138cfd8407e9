/*
 * Handles clicks on the profile's login button and only opens the login choice when connectivity
 * is present.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.runawaytrips.guides.alicante.R;

final class LoginClickListener implements View.OnClickListener {

    private final UserProfileFragment f;

    public LoginClickListener(UserProfileFragment f){
        this.f = f;
    }

    @Override
    public final void onClick(View v) {
        if (!f.checkConnectivity(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        // Passes 54 for both ids, the result value UserProfileFragment.onLoginResult reloads on.
        LoginSelectionDialog.showLoginSelection(54, 54, f.getChildFragmentManager());
    }
}
