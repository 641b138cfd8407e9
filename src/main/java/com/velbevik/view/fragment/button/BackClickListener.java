package com.velbevik.view.fragment.button;

import android.view.View;

/**
 * Click on the back button fragment's view: goes back in its host activity.
 */
final class BackClickListener implements View.OnClickListener {
    private final BackButtonFragment fragment;

    BackClickListener(BackButtonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BackButtonFragment.goBack(fragment);
    }
}
