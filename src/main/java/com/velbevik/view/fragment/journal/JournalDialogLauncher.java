/*
 * Full-screen dialog whose view is a single FrameLayout with a fixed id, into which it places a
 * JournalMainFragment. show does nothing when there is no manager or the manager's state is saved.
 * Otherwise it clears any dialog under the same class-name tag and shows a new one under that tag.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Opens the travel journal full screen over the current screen.
 */
public class JournalDialogLauncher extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        // Showing after the state was saved would throw, so the call is skipped.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        BaseDialogFragment.dismissExisting(fragmentManager, JournalDialogLauncher.class.toString());
        JournalDialogLauncher dialog = new JournalDialogLauncher();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, JournalDialogLauncher.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id is what the child transaction targets and what the lookup in onViewCreated
        // searches.
        frame.setId(R.id.journalDialogContainer);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the framework restores the child journal fragment into the container,
        // so this check keeps a second one from being added.
        if (getChildFragmentManager().findFragmentById(R.id.journalDialogContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.journalDialogContainer, new JournalMainFragment()).commit();
        }
    }
}
