/*
 * Shows a dialog with a close icon and a call button, and logs a screen view once the host
 * activity exists. The call button dials the emergency number held in string resources through a
 * tel: URI, and both click listeners are given this fragment.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class ContactHelpFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_help_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.closeIcon).setOnClickListener(new ContactHelpCloseClickListener(this));
        view.findViewById(R.id.callBtn).setOnClickListener(new ContactHelpCallClickListener(this));
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getContext();
		Analytics.trackScreen("Contact-Help");
	}

	/**
	 * Builds the URI by prefixing "tel:" to the string resource, so that resource must hold only a
	 * dialable number. The fragment must be attached for getString and getContext to work.
	 */
	static void callEmergencyPhone(ContactHelpFragment fragment) {
		CursorUtils.openUri("tel:" + fragment.getString(R.string.emergency_phone_call), fragment.getContext());
	}
}
