package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.ViewUtils;

/**
 * Hides the keyboard before dismissing the fragment.
 */
final class HideKeyboardBackClickListener implements View.OnClickListener {
	private final TransportDetailFragment2 fragment;

	public HideKeyboardBackClickListener(TransportDetailFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		ViewUtils.hideKeyboard(view);
		fragment.dismiss();
	}
}
