/*
 * Keeps its request code, cancel label and message in the fragment arguments, so onCreateDialog
 * can rebuild the same dialog after re-creation, and reports through BaseDialogFragment's
 * notifyPositive and onDialogDismissed.
 */
package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

/**
 * Spinner with a message while a long job runs. Its cancel button answers the host's
 * onDialogAction under the request code; back or a tap outside reaches onDialogDismissed. hide
 * closes it without either.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    public static void show(int requestCode, String cancel, String message, FragmentManager fragmentManager) {
        // A null manager or saved state drops the request; an open progress dialog is replaced,
        // never stacked.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, ProgressDialogFragment.class.toString());
        Bundle args = new Bundle();
        // The request code goes under the facebook-session key, which onCancel reads back with -1
        // as default.
        args.putInt("facebook-session", requestCode);
        args.putString("KEY_BTN_NEGATIVE", cancel);
        args.putString("KY_TEXT", message);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, ProgressDialogFragment.class.toString());
    }

    public static void hide(FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, ProgressDialogFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the message is null and no button is added.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        View view = View.inflate(requireContext(), R.layout.progress_dialog, null);
        ((TextView) view.findViewById(R.id.progressMessageTV)).setText(args.getString("KY_TEXT"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(view);
        String cancel = args.getString("KEY_BTN_NEGATIVE");
        // An empty cancel label, as StringUtils.isEmpty judges it, leaves the spinner without a
        // button.
        if (!StringUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, (dialog, which) -> notifyPositive(this));
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Bundle args = getArguments();
        onDialogDismissed(args != null ? args.getInt("facebook-session", -1) : -1);
    }
}
