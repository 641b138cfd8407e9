package com.velbevik.view.fragment.base;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.runawaytrips.guides.alicante.R;

/**
 * Dialogs opened on the way to adding a place: the login a subject needs first, and the notice
 * that a place of the same name already exists (request code 38, the place id as data; its second
 * button reaches the host's onDialogAlternative, which opens that place).
 */
public final class LoginFragmentListener {

    private LoginFragmentListener() {
    }

    /**
     * Host of the login asked for a subject: told which item was placed once the selection is done.
     */
    public interface Listener {
        void onSelectionDone(int action, int poiId, int period);
    }

    /**
     * Host that shows a titled message chosen by a dialog, under the dialog's request id.
     */
    public interface ChoiceListener {
        void onDialogAction(int title, int message, int requestId);
    }

    /**
     * Opens the login selection; the subject id comes back as the request code of the result.
     */
    public static void show(FragmentManager fragmentManager, int subjectId) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        LoginSelectionDialog.showLoginSelection(54, subjectId, fragmentManager);
    }

    public static void showDuplicatePlace(FragmentManager fragmentManager, int poiId) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("facebook-session", 38);
        args.putString("KY_DATA", String.valueOf(poiId));
        BaseDialogFragment.dismissExisting(fragmentManager, DuplicatePlaceDialog.class.toString());
        DuplicatePlaceDialog dialog = new DuplicatePlaceDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, DuplicatePlaceDialog.class.toString());
    }

    /**
     * The notice of a duplicate place: OK closes it, the second button opens the existing place.
     */
    public static class DuplicatePlaceDialog extends ConfirmDialog {
        @Override
        public AlertDialog createDialog() {
            Bundle args = getArguments();
            args.putString("title_key", getString(R.string.This_place_already_exists));
            args.putString("KY_TEXT", getString(R.string.A_place_with_the_same_name_is_already_in_your_places));
            args.putString("KEY_BTN_POSITIVE", getString(R.string.OK));
            args.putString("KEY_BTN_NEGATIVE", getString(R.string.Show_the_place));
            return super.createDialog();
        }
    }
}
