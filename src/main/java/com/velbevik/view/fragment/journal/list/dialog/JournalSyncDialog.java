package com.velbevik.view.fragment.journal.list.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Offers to keep the journal synced online. Accepting turns the journal's automatic sync on and
 * asks the host (parent fragment first, then the activity) to sync; Later just closes.
 */
public class JournalSyncDialog extends BaseDialogFragment {

    /** The host of the dialog, told when the user chose to sync. */
    public interface DismissListener {
        void onSyncComplete();
    }

    public static void show(FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, JournalSyncDialog.class.toString());
        JournalSyncDialog dialog = new JournalSyncDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, JournalSyncDialog.class.toString());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_dialog, container, false);
        ((TextView) view.findViewById(R.id.syncMessageTV)).setText(R.string.Sync_your_journal_online);
        view.findViewById(R.id.syncOkBtn).setOnClickListener(v -> accept());
        view.findViewById(R.id.syncLaterBtn).setOnClickListener(v -> dismiss());
        return view;
    }

    private void accept() {
        AppPreferences.setAutoSyncJournal(true, requireContext());
        DismissListener host = getHost(this);
        dismiss();
        if (host != null) {
            host.onSyncComplete();
        }
    }

    private static DismissListener getHost(JournalSyncDialog dialog) {
        if (dialog.getParentFragment() instanceof DismissListener) {
            return (DismissListener) dialog.getParentFragment();
        }
        if (dialog.getActivity() instanceof DismissListener) {
            return (DismissListener) dialog.getActivity();
        }
        return null;
    }
}
