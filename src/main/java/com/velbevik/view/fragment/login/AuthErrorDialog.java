/*
 * Shows a one-button confirm dialog reporting that authentication failed, with the stored email
 * filled into the message and the numeric error code appended.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

public final class AuthErrorDialog
{
	public static void showAuthError(final String pEmailInDB, final int pErrorCode,
	    final FragmentManager pFragMan, final Context pContext)
	{
		// The code goes after the formatted text on its own line, in parentheses: code 7 ends the
		// message with a newline and then "(7)".
		ConfirmDialog.showMessage(
		    pContext.getString(R.string.Authentication_failed),
		    pContext.getString(R.string.OK),
		    pContext.getString(R.string.We_are_unable_to_find_a_trip_against_your_email_address__STRING___please_contact_your_specialist__,
		        StringUtils.nullToEmpty(pEmailInDB)) + "\n(" + pErrorCode + ")",
		    pFragMan);
	}
}
