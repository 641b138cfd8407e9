/*
 * Builds a two-button alert: Later only closes it, and Subscribe hands the session's SKU to the
 * host activity's store flow. show skips a null or saved-state manager and first dismisses any
 * copy under the class-name tag.
 */
package com.velbevik.view.fragment.subscription;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AppSession;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Offer to subscribe, shown when a feature reserved to subscribers is asked for. Subscribing goes
 * through the activity's store purchase, which reports the outcome itself; this dialog unlocks
 * nothing.
 */
public class SubscriptionDialog extends BaseDialogFragment {

    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, SubscriptionDialog.class.toString());
        new SubscriptionDialog().show(fragmentManager, SubscriptionDialog.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Subscription)
                .setMessage(R.string.This_feature_is_available_with_a_subscription)
                .setPositiveButton(R.string.Subscribe, (dialog, which) -> subscribe())
                .setNegativeButton(R.string.Later, null)
                .create();
    }

    private void subscribe() {
        FragmentActivity activity = getActivity();
        // Does nothing when the host is not a BaseMainMtripActivity or is finishing, so the
        // purchase starts only from a live main activity.
        if (!(activity instanceof BaseMainMtripActivity) || activity.isFinishing()) {
            return;
        }
        Context context = activity.getApplicationContext();
        // AppSession is initialised with the application context before guideId is read to resolve
        // the SKU.
        AppSession.init(context);
        ((BaseMainMtripActivity) activity).checkPlayServicesAndStart(AppSession.resolveSku(AppSession.guideId, context), true);
    }
}
