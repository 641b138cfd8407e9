/*
 * Inflates a small layout and makes its whole root view the click target, handing taps to a
 * BackClickListener bound to this fragment. getLayoutId is the only hook subclasses override to
 * swap the layout.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public class BackButtonFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(getLayoutId(), viewGroup, false);
        if (view != null) {
            view.setOnClickListener(new BackClickListener(this));
        }
        return view;
    }

    /**
     * Forwards to onBackPressed of the host activity; the cast requires the fragment to sit inside
     * a BaseMtripActivity.
     */
    static void goBack(BackButtonFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }

    protected int getLayoutId() {
        return R.layout.back_btn_layout;
    }
}
