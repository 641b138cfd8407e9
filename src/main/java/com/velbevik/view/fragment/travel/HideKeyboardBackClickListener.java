/*
 * Back-button listener that hides the keyboard and then dismisses the detail fragment it holds.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class HideKeyboardBackClickListener implements View.OnClickListener {
	private final BaseTransportDetailFragment fragment;

	public HideKeyboardBackClickListener(BaseTransportDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		ViewUtils.hideKeyboard(view);
		fragment.dismiss();
	}
}
