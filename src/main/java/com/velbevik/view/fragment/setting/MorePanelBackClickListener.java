package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back button of the more panel: closes its container dialog.
 */
final class MorePanelBackClickListener implements View.OnClickListener {
    private final MorePanelContainerFragment dialog;

    MorePanelBackClickListener(MorePanelContainerFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
