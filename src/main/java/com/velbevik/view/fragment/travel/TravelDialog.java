package com.velbevik.view.fragment.travel;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.fragment.base.BaseDialogFragment;

/**
 * Dialog opened over a trip list. A cancel goes to the list that opened it (its parent fragment,
 * a TravelDialogCallback), which reloads; the dismissal goes to the activity as a Listener.
 */
public class TravelDialog extends BaseDialogFragment {

    /**
     * The screen hosting the trip lists.
     */
    public interface Listener {
        void onDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment parent = getParentFragment();
        if (parent instanceof TravelDialogCallback) {
            ((TravelDialogCallback) parent).onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof Listener && !activity.isFinishing() && !isStateSaved()) {
            ((Listener) activity).onDismissed();
        }
    }
}
