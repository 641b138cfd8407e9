/*
 * Shows a spinner dialog that the user cannot cancel, kept under the class-name tag so that a new
 * show first dismisses an earlier one.
 */
package com.velbevik.view.component.waiting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Blocking spinner shown while the screen waits for a job; only dismiss closes it.
 */
public class WaitingDialog extends BaseDialogFragment {

    public static void show(FragmentManager fragmentManager, int requestCode) {
        // Showing commits a fragment transaction, which throws once state is saved, so the call
        // does nothing then or without a manager.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, WaitingDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        WaitingDialog dialog = new WaitingDialog();
        dialog.setArguments(args);
        // Back presses and outside taps leave it open; only dismiss closes it.
        dialog.setCancelable(false);
        dialog.show(fragmentManager, WaitingDialog.class.toString());
    }

    public static void dismiss(FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, WaitingDialog.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.progress_dialog, null);
        // The layout's message text is hidden.
        view.findViewById(R.id.progressMessageTV).setVisibility(View.GONE);
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }
}
