/*
 * Click listener for the login button: it reads the owning fragment's mode and shows the matching
 * LoginFlow login screen in its child fragment manager.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class LoginClickListener implements View.OnClickListener
{
	private final LoginSelectionFragment fragment;

	public LoginClickListener(final LoginSelectionFragment pLoginSelectionFragment)
	{
		this.fragment = pLoginSelectionFragment;
	}

	@Override
	public final void onClick(final View pV)
	{
		final int vMode = this.fragment.mode;

		// Opens the login screen that matches the current login mode; other modes do nothing
		switch (vMode)
		{
			case 47:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 48);
				break;

			case 53:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 51);
				break;

			case 54:
				LoginFlow.showScreen(this.fragment.getChildFragmentManager(), 54);
				break;

			// Unlike the join listener there is no fallback screen, so a mode such as -1 makes the
			// click do nothing.
			default:
				break;
		}
	}

}
