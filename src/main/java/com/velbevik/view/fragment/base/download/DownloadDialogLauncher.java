/*
 * Shows a sharing dialog for the active trip's web page. show replaces any open copy, and
 * onCreateDialog builds the dialog in a loading state. onStart then reads the page on a background
 * task, and either fills in the link and enables Share or says nothing is online yet. webPage is
 * the state shared between that load and share(), and once it is set, later starts skip the query.
 */
package com.velbevik.view.fragment.base.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Offers the page where the saved itinerary can be downloaded, and shares its link. The page of
 * the active trip is read once the dialog is up; a trip without a page has nothing to share yet.
 */
public class DownloadDialogLauncher extends DialogFragment {

    /**
     * Null until the background read finds a page. The Share button is enabled only while it is
     * set, so share() always sends a link.
     */
    private String webPage;

    public static void show(FragmentManager fragmentManager) {
        // Showing a dialog after the state is saved would throw on commit, so the call is dropped
        // instead.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The class name is the tag for both calls, so an open copy is dismissed before the new
        // one is added.
        BaseDialogFragment.dismissExisting(fragmentManager, DownloadDialogLauncher.class.toString());
        new DownloadDialogLauncher().show(fragmentManager, DownloadDialogLauncher.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Share_your_itinerary)
                .setMessage(R.string.Loading)
                .setPositiveButton(R.string.Share, (dialog, which) -> share())
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // This runs after super.onStart() because an AlertDialog's buttons exist only once the
        // dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(webPage != null);
        if (webPage != null) {
            return;
        }
        // The application context outlives the fragment, so the background query does not hold on
        // to the screen.
        final Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<String>() {
            @Override
            protected String compute() throws Exception {
                Trip trip = Trip.getActiveTrip(DatabaseHelper.getInstance(context));
                return trip != null ? trip.webPage : null;
            }

            @Override
            public void onResult(String page) {
                // The result can arrive after the dialog is gone, and getString would fail on a
                // detached fragment.
                if (!isAdded()) {
                    return;
                }
                // Without a page, including the null returned when there is no active trip, the
                // message says so and Share stays disabled.
                if (StringUtils.isEmpty(page)) {
                    dialog.setMessage(getString(R.string.Your_itinerary_is_not_online_yet));
                } else {
                    webPage = page;
                    dialog.setMessage(getString(R.string.Your_itinerary_can_be_downloaded_from) + "\n" + page);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Share_your_itinerary));
        intent.putExtra(Intent.EXTRA_TEXT, webPage);
        // With a null chooser title, the system uses its default title.
        startActivity(Intent.createChooser(intent, null));
    }
}
