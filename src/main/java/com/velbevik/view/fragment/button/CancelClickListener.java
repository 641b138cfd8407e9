package com.velbevik.view.fragment.button;

import android.view.View;

/**
 * Click on the cancel button fragment's view: goes back in its host activity.
 */
final class CancelClickListener implements View.OnClickListener {
    private final CancelButtonFragment fragment;

    CancelClickListener(CancelButtonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        CancelButtonFragment.goBack(fragment);
    }
}
