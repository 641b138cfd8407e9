package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;

/**
 * Asks for the text of a correction to a place (its description or anything else); the text goes
 * to the parent fragment's PoiCommentCallback, which sends it.
 */
public class PoiCommentDialog extends BaseDialogFragment {

    /**
     * The fragment that sends a correction: comment is the text, titleId the string id of what it
     * is about (for example R.string.Closed).
     */
    public interface PoiCommentCallback {
        void onCommentRequested(String comment, int titleId);
    }

    /**
     * Shows the dialog under titleId with title and the text to start from; it must be shown in
     * the child fragment manager of the fragment that takes the comment.
     */
    public static void show(int titleId, String title, String text, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, PoiCommentDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putString("title_key", title);
        args.putString("KY_TEXT", text);
        PoiCommentDialog dialog = new PoiCommentDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, PoiCommentDialog.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final EditText commentField = new EditText(requireContext());
        commentField.setText(args.getString("KY_TEXT"));
        commentField.setMinLines(3);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title_key"))
                .setView(commentField)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    if (getParentFragment() instanceof PoiCommentCallback) {
                        ((PoiCommentCallback) getParentFragment()).onCommentRequested(
                                commentField.getText().toString(), args.getInt("title_id"));
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
