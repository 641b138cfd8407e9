/*
 * Shows the help articles in a full-screen dialog: open shows a new dialog under its class-name
 * tag, whose view is an empty frame that onViewCreated fills with the help fragment as a child.
 */
package com.velbevik.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The guide's help: its help articles (MorePanelHelpFragment) in a full-screen dialog over the
 * current screen.
 */
public class HelpScreen extends BaseDialogFragment {

    public static void open(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // DialogFragment.show commits a transaction, and a commit after the state is saved throws
        // IllegalStateException, so the request is dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, HelpScreen.class.getName());
        HelpScreen dialog = new HelpScreen();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, HelpScreen.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The child transaction below adds to, and looks up, the container by this id.
        frame.setId(R.id.fragment_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the dialog is recreated, the child manager has already restored the help fragment
        // into the frame, so adding it only when none is found keeps a single copy.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MorePanelHelpFragment())
                    .commit();
        }
    }
}
