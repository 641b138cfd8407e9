/*
 * Click handler that dismisses the given tag fragment whenever the view it is attached to is
 * clicked.
 */
package com.velbevik.view.fragment.choice;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final BaseTagFragment fragment;

    public DismissClickListener(BaseTagFragment baseTagFragment) {
        this.fragment = baseTagFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.dismiss();
    }
}
