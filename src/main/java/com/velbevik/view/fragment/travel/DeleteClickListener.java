/*
 * Click listener for the edit button of a transport detail: it hides the keyboard, then opens
 * AddCarDialog with 1, the transport type and the JSON as text in the fragment's child fragment
 * manager.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.accommodation.AddCarDialog;

import org.json.JSONObject;

final class DeleteClickListener implements View.OnClickListener {
	private final BaseTransportDetailFragment fragment;
	private final String transportType;
	private final JSONObject transportJson;

	public DeleteClickListener(BaseTransportDetailFragment f, String type, JSONObject j) {
		fragment = f;
		transportType = type;
		transportJson = j;
	}

	@Override
	public final void onClick(View view) {
		ViewUtils.hideKeyboard(view);
		AddCarDialog.show(1, transportType, transportJson.toString(), fragment.getChildFragmentManager());
	}
}
