/*
 * Shows a sync dialog that can be dismissed with an optional callback to its parent fragment.
 * Opening its view starts or continues the app session and may offer a rating prompt. A result
 * with request code 560 starts a sync and closes the dialog.
 */
package com.velbevik.view.fragment.sync;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.view.fragment.base.BaseDialogFragment;

public class SyncDialogFragment extends SyncBaseDialogFragment
{
    /**
     * Any dialog already shown under this class tag is dismissed first, so at most one instance is
     * on screen.
     */
    public static void showDialog(FragmentManager fm) {
        BaseDialogFragment.dismissExisting(fm, SyncDialogFragment.class.toString());

        SyncDialogFragment df = new SyncDialogFragment();
        df.setArguments(new Bundle());

        df.show(fm, SyncDialogFragment.class.toString());
    }

    @Override
    protected final void onDismissed() {
        // The parent is told only when it implements DismissListener; the dialog then closes
        // itself either way.
        if (getParentFragment() instanceof DismissListener) {
            DismissListener listener = (DismissListener) getParentFragment();
            listener.onDismiss();
        }
        dismiss();
    }

    @Override
    public final void onProgress(int value) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        // Whether a session was active is read before startSession, because startSession may
        // change that state and RatingHelper needs the earlier value.
        boolean wasActive = AppSession.isActive(context);
        AppSession.init(context);
        RatingHelper.open(context, wasActive, false, AppSession.guideId);
    }

    @Override
    public final void onDialogAction(int requestCode, String key, Object result) {
        // Any other request code is left to the base class.
        if (requestCode == 560) {
            DownloadService.startSync(getContext(), true);
            dismiss();
        } else
            super.onDialogAction(requestCode, key, result);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
