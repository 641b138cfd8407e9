/*
 * Click listener that closes the given LoginSelectionFragment by calling its dismissSelf whenever
 * the bound view is tapped.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{
	private final LoginSelectionFragment fragment;

	public BackClickListener(final LoginSelectionFragment pLoginSelectionFragment)
	{
		this.fragment = pLoginSelectionFragment;
	}

	@Override
	public final void onClick(final View pV)
	{
		this.fragment.dismissSelf();
	}

}
