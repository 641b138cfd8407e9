/*
 * Clicking the profile opens a logout confirmation whose action id is the Log_out_from_account
 * string id. UserProfileFragment.onDialogAction treats that same id as the logout request.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

final class ProfileClickListener implements View.OnClickListener {

    private final UserProfileFragment f;

    public ProfileClickListener(UserProfileFragment f){
        this.f = f;
    }

    @Override
    public final void onClick(View v) {

        ConfirmDialog.show(R.string.Log_out_from_account,
                f.getString(R.string.Logout),
                f.getString(R.string.Cancel),
                f.getString(R.string.Log_out_from_account), null, false, f.getChildFragmentManager());
    }
}
