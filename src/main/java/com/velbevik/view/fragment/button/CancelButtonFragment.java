/*
 * Inflates the fixed cancel layout and makes its root view the click target, with a
 * CancelClickListener bound to this fragment.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public class CancelButtonFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.cancel_btn_layout, viewGroup, false);
        if (view != null) {
            view.setOnClickListener(new CancelClickListener(this));
        }
        return view;
    }

    /**
     * Calls onBackPressed on the host, so cancel behaves like the back action; the cast requires a
     * BaseMtripActivity host.
     */
    static void goBack(CancelButtonFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }
}
