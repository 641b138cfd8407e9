/*
 * Shows an OK/Cancel alert. OK looks up a listener, then runs TripSync.saveItinerary in a
 * background task. When the result comes back, it either tells the listener or shows a failure
 * message. The listener, the application context and the activity are captured before the task
 * starts, so the result step does not need the fragment to still be attached.
 */
package com.velbevik.view.fragment.sync;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.trip.TripSync;
import com.runawaytrips.guides.alicante.R;

/**
 * Asks to save the itinerary online, then uploads it through TripSync. Once saved, the host that
 * is an ItineraryListener goes on with the itinerary.
 */
public class ItineraryLauncher extends DialogFragment {

    /** Told once the itinerary is saved online. */
    public interface ItineraryListener {
        void onConfirm();
    }

    public static void launch(FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The call is qualified because this class extends DialogFragment directly, not
        // BaseDialogFragment; any copy under the same tag is dismissed first.
        BaseDialogFragment.dismissExisting(fragmentManager, ItineraryLauncher.class.toString());
        new ItineraryLauncher().show(fragmentManager, ItineraryLauncher.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Save_your_itinerary)
                .setMessage(R.string.Your_itinerary_will_be_saved_online)
                .setPositiveButton(R.string.OK, (dialog, which) -> save())
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    /**
     * The parent fragment, else a fragment of the same manager, else the activity.
     */
    private ItineraryListener findListener() {
        // Search order matters: the parent fragment wins over siblings, and the first sibling in
        // getFragments order wins over the activity. Null means nobody is told.
        if (getParentFragment() instanceof ItineraryListener) {
            return (ItineraryListener) getParentFragment();
        }
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof ItineraryListener) {
                return (ItineraryListener) fragment;
            }
        }
        return getActivity() instanceof ItineraryListener ? (ItineraryListener) getActivity() : null;
    }

    private void save() {
        // Captured while the fragment is attached, because requireContext would throw once it is
        // detached.
        final android.content.Context context = requireContext().getApplicationContext();
        final ItineraryListener listener = findListener();
        final android.app.Activity activity = getActivity();
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                return TripSync.saveItinerary(DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(Integer result) {
                // The captured activity is checked, not getActivity, because an alert button
                // closes the dialog as soon as it is pressed.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Only a result of exactly 1 counts as saved. Null, 0 or any other value shows the
                // failure message; for example, 2 shows it. A success with no listener found ends
                // silently.
                if (result != null && result == 1) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                } else {
                    Navigator.showMessage(activity.getString(R.string.The_itinerary_could_not_be_saved), activity);
                }
            }
        });
    }
}
