/*
 * Shows a progress dialog whose message follows local broadcasts carrying an fbMode code. The
 * receiver is registered only between onResume and onPause, so broadcasts sent while the dialog is
 * paused are missed. messageView lives from onCreateDialog to onDestroyView, which is why the
 * receiver checks it for null.
 */
package com.velbevik.view.fragment.setting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Follows the content update started from the settings list through the download service's
 * progress broadcasts, and closes when the service reports the end (done, error, or a connection
 * needed). Back closes it without stopping the update.
 */
public class UpdatesFragment extends BaseDialogFragment {

    /**
     * Only local broadcasts with exactly this action string reach the receiver.
     */
    private final IntentFilter progressFilter = new IntentFilter("ba1.com.example.guides.alicante");
    private TextView messageView;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is gone, or after onDestroyView cleared
            // messageView, are ignored instead of touching a dead view.
            if (intent == null || isActivityGone() || messageView == null) {
                return;
            }
            // A missing fbMode gives -1, which matches no case, so that broadcast is dropped; any
            // other unlisted code is dropped too.
            switch (intent.getIntExtra("fbMode", -1)) {
                case 124:
                    // A third entry (the speed) means the data is still downloading.
                    double[] progress = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                    // Example: an array of three values picks the downloading text, while two
                    // values or a null array pick the extracting text.
                    messageView.setText(progress != null && progress.length > 2
                            ? R.string.Downloading_your_OFFLINE_travel_guide______ : R.string.Extracting_data);
                    break;
                case 130:
                    // Code 130 shows the sender's own text, read from the same extra key that code
                    // 124 uses for its array.
                    messageView.setText(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                    break;
                case 121:
                case 125:
                case 131:
                    // dismissAllowingStateLoss does not throw when the state has already been
                    // saved.
                    dismissAllowingStateLoss();
                    break;
            }
        }
    };

    public static void show(FragmentManager fragmentManager) {
        // Returns without showing when the manager is null or has saved its state, because
        // committing the dialog then would throw.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, UpdatesFragment.class.toString());
        new UpdatesFragment().show(fragmentManager, UpdatesFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.progress_dialog, null);
        messageView = view.findViewById(R.id.progressMessageTV);
        messageView.setText(R.string.Updating_Content);
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the pair stays balanced across each
        // resume.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, progressFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the receiver's null check stops updates to a view that no longer exists.
        messageView = null;
    }
}
