package com.velbevik.view.fragment.setting;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

/**
 * Passes each settings list the view model loads to the dialog, which drops it once the list or
 * the fragment is gone.
 */
final class SettingsItemsObserver implements Observer {
    private final SettingsMenuDialogFragment fragment;

    SettingsItemsObserver(SettingsMenuDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object data) {
        SettingsMenuDialogFragment.showItems(fragment, (ArrayList) data);
    }
}
