/*
 * Closes the check-in wait dialog when its back button is tapped, by dismissing the fragment given
 * at construction.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{
	private final CheckInWaitFragment fragment;

	public BackClickListener(CheckInWaitFragment fragment)
	{
		this.fragment = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(View v)
	{
		fragment.dismiss();
	}
}
