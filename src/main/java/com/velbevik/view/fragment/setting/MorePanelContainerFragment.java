/*
 * Hosts the more panel inside a dialog whose layout supplies a back button and a container. The
 * inner MorePanelFragment is reused by tag when the child manager already holds it; otherwise it
 * is created with this dialog's arguments.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class MorePanelContainerFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_st_setting_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new MorePanelBackClickListener(this));

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag is Class.toString(), the class name prefixed with "class ". Reusing it keeps a
        // restored child instead of stacking a second copy.
        Fragment f = fm.findFragmentByTag(MorePanelFragment.class.toString());
        if(f == null){
            f = new MorePanelFragment();
            f.setArguments(getArguments());
        }

        if(!f.isAdded()){
            ft.add(R.id.fragment_container_setting, f, MorePanelFragment.class.toString());
        } else {
            ft.show(f);
        }
        ft.commit();
        // Runs the commit at once so the inner fragment is attached before this method returns.
        fm.executePendingTransactions();

    }
}
