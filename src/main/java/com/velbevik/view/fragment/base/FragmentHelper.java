package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.tools.AppPreferences;

/**
 * The display options of the map screens: all places or the favorites only (the SHOW_FAVORITE
 * setting the map loaders read). The host fragment refreshes its map after a change.
 */
public final class FragmentHelper {

    private static final String TAG = "DisplayOptions";

    /**
     * A fragment hosting a map that can reload it.
     */
    public interface Callback {
        void refreshMap();

        void refreshMapIfNeeded(boolean refreshTripsLocations);
    }

    private FragmentHelper() {
    }

    /**
     * Shows the display options as a child dialog of the host; the host is told through Callback.
     */
    public static void showDisplayOptions(final FragmentManager manager) {
        if (manager.isStateSaved() || manager.findFragmentByTag(TAG) != null) {
            return;
        }
        new DisplayOptionsDialog().show(manager, TAG);
    }

    public static final class DisplayOptionsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Context context = requireContext();
            final AppPreferences settings = AppPreferences.getInstance(context);
            final int checked = settings.getBoolean("SHOW_FAVORITE", false) ? 1 : 0;
            final String[] options = {getString(R.string.All_places), getString(R.string.Favorites)};
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.Map)
                    .setSingleChoiceItems(options, checked, (dialog, which) -> {
                        dialog.dismiss();
                        if (which == checked) {
                            return;
                        }
                        settings.putBoolean("SHOW_FAVORITE", which == 1);
                        final Fragment host = getParentFragment();
                        if (host instanceof Callback) {
                            ((Callback) host).refreshMap();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .create();
        }
    }
}
