package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.StringUtils;

/**
 * Message or yes/no question with up to two buttons. The request code goes under
 * "facebook-session" and the data string under "KY_DATA"; the answer and the dismissal go to the
 * host through BaseDialogFragment. A button whose label is empty is left out.
 */
public class ConfirmDialog extends BaseDialogFragment {

    /**
     * Question with two buttons under the request code; data comes back with the answer.
     */
    public static void show(int requestCode, String positive, String negative, String message, String data,
                            boolean cancelable, FragmentManager fragmentManager) {
        show(requestCode, null, message, positive, negative, data, null, cancelable, fragmentManager);
    }

    /**
     * One-button message with a title.
     */
    public static void showMessage(String title, String positive, String message, FragmentManager fragmentManager) {
        show(-1, title, message, positive, null, null, null, true, fragmentManager);
    }

    /**
     * Every form ends here; tag defaults to the class name. Any earlier dialog under the tag is
     * dismissed first.
     */
    public static void show(int requestCode, String title, String message, String positive, String negative,
                            String data, String tag, boolean cancelable, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("title_key", title);
        args.putString("KY_TEXT", message);
        args.putString("KEY_BTN_POSITIVE", positive);
        args.putString("KEY_BTN_NEGATIVE", negative);
        args.putString("KY_DATA", data);
        String dialogTag = StringUtils.isEmpty(tag) ? ConfirmDialog.class.toString() : tag;
        dismissExisting(fragmentManager, dialogTag);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        dialog.show(fragmentManager, dialogTag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    /**
     * Builds the dialog from the arguments; subclasses adjust what it returns.
     */
    public AlertDialog createDialog() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String title = args.getString("title_key");
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getString("KY_TEXT"));
        String positive = args.getString("KEY_BTN_POSITIVE");
        if (!StringUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, (dialog, which) -> notifyPositive(this));
        }
        String negative = args.getString("KEY_BTN_NEGATIVE");
        if (!StringUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, (dialog, which) -> notifyNegative(this));
        }
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dismissal the user sees is reported, not the teardown of a configuration change.
        if (isResumed()) {
            Bundle args = getArguments();
            onDialogDismissed(args != null ? args.getInt("facebook-session", -1) : -1);
        }
    }
}
