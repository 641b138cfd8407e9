package com.velbevik.view.account;

import android.view.View;

/**
 * Back button of the login screen: leaves it the way the screen's mode says (closeScreen).
 */
final class BackClickListener implements View.OnClickListener {

    private final BaseLoginActivity activity;

    BackClickListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.closeScreen();
    }
}
