package com.velbevik.view.fragment.setting;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

/**
 * Passes each settings list the view model loads to the dialog, which drops it once the list or
 * the fragment is gone.
 */
final class SettingsItemsObserver implements Observer {
    private final SettingsDialogFragment2 fragment;

    SettingsItemsObserver(SettingsDialogFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object data) {
        SettingsDialogFragment2.showItems(fragment, (ArrayList) data);
    }
}
