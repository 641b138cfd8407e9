/*
 * Dialog that hosts the guide list. It inflates a container layout and places a GuideListFragment2
 * in its child fragment manager, handing on its own arguments. Back press and taps outside dismiss
 * it. The window has no title and a transparent background, so the inflated layout supplies all
 * visible chrome.
 */
package com.velbevik.view.fragment.choice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.Analytics;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.browser.GuideListFragment;
import com.runawaytrips.guides.alicante.R;

public class BrowserDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(
                R.layout.guide_browser_list_activity_new, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Looking up the tag reuses a child that was restored after recreation instead of creating
        // a second list. Only a newly created instance receives this dialog's arguments.
        Fragment fragment =
                fragmentManager.findFragmentByTag(
                        GuideListFragment.class.toString());
        if (fragment == null) {
            fragment = new GuideListFragment();
            fragment.setArguments(getArguments());
        }

        if (!fragment.isAdded()) {
            fragmentTransaction.
                    add(
                            R.id.fragment_browser_container,
                            fragment,
                            GuideListFragment.class.toString());
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getContext();
        // The screen is tracked under "Browser-dialog" each time the activity is created.
        Analytics.trackScreen("Browser-dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Back press is overridden to dismiss directly.
        Dialog dialog =
                new Dialog(getActivity(), getTheme()) {
                    @Override
                    public final void onBackPressed() {
                        dismiss();
                    }
                };
        dialog.setCancelable(true);
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done here while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
