/*
 * Hosts the login selection page as a full-screen dialog. A static helper clears any dialog shown
 * under the class tag, packs the mode and Facebook session into arguments and shows a new one. On
 * first creation the view gets a LoginSelectionFragment child that shares those arguments. Login
 * results from that child are passed on to this dialog's parent fragment or activity, and then the
 * dialog closes.
 */
package com.velbevik.view.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class LoginSelectionDialog extends BaseDialogFragment implements
    LoginSelectionFragment.LoginResultListener
{
	public static void showLoginSelection(final int pMode, final int pFacebookSession,
	    final FragmentManager pFragMan)
	{
		// Clears any dialog already registered under this tag before showing the new one under the
		// same tag.
		LoginSelectionDialog.dismissExisting(pFragMan, LoginSelectionDialog.class.toString());

		final LoginSelectionDialog vLoginSelectionDialog = new LoginSelectionDialog();
		vLoginSelectionDialog.setStyle(DialogFragment.STYLE_NORMAL,
		    R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle vArgs = new Bundle();
		vArgs.putInt("MODE_KEY", pMode);
		vArgs.putInt("facebook-session", pFacebookSession);
		vLoginSelectionDialog.setArguments(vArgs);
		vLoginSelectionDialog.show(pFragMan, LoginSelectionDialog.class.toString());
	}

	@Override
	public View onCreateView(final LayoutInflater pInflater,
	    final ViewGroup pContainer, final Bundle pSavedInstanceState)
	{
		return pInflater.inflate(R.layout.login_selection_dialog, pContainer, false);
	}

	@Override
	public void onViewCreated(final View pView, final Bundle pSavedInstanceState)
	{
		super.onViewCreated(pView, pSavedInstanceState);
		// After a recreation the restored page is already in the container.
		if (pSavedInstanceState != null)
		{
			return;
		}
		final FragmentTransaction vFragTransaction = this.getChildFragmentManager().beginTransaction();
		final LoginSelectionFragment vFragment = new LoginSelectionFragment();
		// The child is handed this dialog's arguments, so it reads MODE_KEY and facebook-session
		// under the keys written in showLoginSelection.
		vFragment.setArguments(this.getArguments());
		vFragTransaction.add(R.id.fragment_container, vFragment);
		vFragTransaction.commit();
	}

	@Override
	public final void onLoginResult(final int pMode, final int pFacebookSession)
	{
		// The parent fragment takes precedence over the activity. If neither implements the
		// listener, the result is dropped, but the dialog is still dismissed.
		if (this.getParentFragment() instanceof LoginSelectionFragment.LoginResultListener)
		{
			((LoginSelectionFragment.LoginResultListener)this.getParentFragment()).onLoginResult(pMode,
			    pFacebookSession);
		}
		else if (this.getActivity() instanceof LoginSelectionFragment.LoginResultListener)
		{
			((LoginSelectionFragment.LoginResultListener)this.getActivity()).onLoginResult(pMode,
			    pFacebookSession);
		}

		this.dismiss();

	}
}
