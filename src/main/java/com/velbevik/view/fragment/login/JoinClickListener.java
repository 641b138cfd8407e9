/*
 * Click listener for the join button: it reads the owning fragment's mode and asks LoginFlow to
 * show the matching join screen in that fragment's child fragment manager.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class JoinClickListener implements View.OnClickListener
{
	private final LoginSelectionFragment fragment;

	public JoinClickListener(final LoginSelectionFragment pLoginSelectionFragment)
	{
		this.fragment = pLoginSelectionFragment;
	}

	@Override
	public final void onClick(final View pV)
	{
		// The mode is read on each click rather than at construction, so it reflects the field's
		// current value.
		final int vMode = this.fragment.mode;

		// Opens the join screen that matches the current login mode
		switch (vMode)
		{
			case 53:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 52);
				break;

			case 54:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 55);
				break;

			// Any other mode, including -1 when the arguments lack MODE_KEY, opens screen 49.
			default:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 49);
				break;
		}
	}

}
