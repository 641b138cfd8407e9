/*
 * A dialog that shows an AutoReplyFragment inside the ground transportation layout. showAutoReply
 * closes any earlier copy and builds the arguments. They hold the fixed value 41 under AR_KEY, the
 * caller's text under AR_KEY2, and auto_repl_bl set to true. onViewCreated forwards those same
 * arguments to the child fragment.
 */
package com.velbevik.view.fragment.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class AirportDialog extends BaseDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ground_transportation_dialog, container, false);
    }

    public static void showAutoReply(String data, FragmentManager fragmentManager) {
        // The same class-name tag is used for both dismissing and showing, so an older copy is
        // found and closed.
        BaseDialogFragment.dismissExisting(fragmentManager, AirportDialog.class.toString());
        AirportDialog dialog = new AirportDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("AR_KEY", 41);
        bundle.putString("AR_KEY2", data);
        bundle.putBoolean("auto_repl_bl", true);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, AirportDialog.class.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag check prevents adding a second child when the view is recreated, because the
        // child fragment manager restores the earlier one itself.
        if ((AutoReplyFragment) getChildFragmentManager().findFragmentByTag(AutoReplyFragment.class.toString()) == null) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            AutoReplyFragment fragment = new AutoReplyFragment();
            fragment.setArguments(this.getArguments());
            transaction.add(R.id.fragment_container, fragment, AutoReplyFragment.class.toString());
            transaction.commit();
        }
    }
}
