/*
 * Presents the login choices: Facebook sign-in, joining, or logging in by email, with LoginFlow
 * screens chosen by the mode read from the arguments. A Facebook login continues in onPublished,
 * which verifies the access token with the server in the background and passes the status code to
 * handleLoginResult. Email logins return through handleEmailLogin. Either path reports to the
 * parent fragment if it implements LoginResultListener, otherwise to the activity, and then
 * dismisses this fragment. The mode field is shared with the join and login click listeners, which
 * read it on every tap.
 */
package com.velbevik.view.fragment.login;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.login.LoginBehavior;
import com.velbevik.api.ServerApi;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.generated.FacebookButtonMtrip;
import com.velbevik.generated.FacebookLoginHelper;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.FacebookPublishFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.Arrays;

public class LoginSelectionFragment extends FacebookPublishFragment implements
    LoginFlow.LoginFragmentListener
{
	/**
	 * Span that draws its text in the dark grey color.
	 */
	final class DarkGreySpan extends TypefaceSpan
	{
		public DarkGreySpan()
		{
			super("");
		}

		/**
		 * Both overrides replace TypefaceSpan's behavior without calling super, so only the paint
		 * color changes and the empty family name is never applied.
		 */
		@Override
		public final void updateDrawState(final TextPaint pTextPaint)
		{
			this.applyColor(pTextPaint);
		}

		@Override
		public final void updateMeasureState(final TextPaint pTextPaint)
		{
			this.applyColor(pTextPaint);
		}

		private void applyColor(final Paint pTextPaint)
		{
			// The color is resolved through the outer fragment's context each time the text is
			// drawn or measured.
			pTextPaint.setColor(ContextCompat.getColor(
			    LoginSelectionFragment.this.getContext(),
			    R.color.darkGreyColor));
		}
	}

	/**
	 * Receives the mode and Facebook session after a login. LoginSelectionDialog implements it and
	 * forwards the values to its own parent.
	 */
	public interface LoginResultListener
	{
		void onLoginResult(int pMode, int pFacebookSession);
	}

	/**
	 * Package-private so the click listeners can read it. It stays 0 when there are no arguments
	 * and becomes -1 when the arguments lack MODE_KEY.
	 */
	int mode;
	private int facebookSession;

	@Override
	public void onCreate(final Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		final Bundle vArgs = this.getArguments();

		if (vArgs != null)
		{
			this.mode = vArgs.getInt("MODE_KEY", -1);
			this.facebookSession =
			    vArgs.getInt(
			        "facebook-session", -1);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater pInflater,
	    final ViewGroup pContainer, final Bundle pSavedInstanceState)
	{
		return pInflater.inflate(
		    R.layout.login_selection_fragment,
		    pContainer, false);

	}

	@Override
	public void onViewCreated(final View pView, final Bundle pSavedInstanceState)
	{
		super.onViewCreated(pView, pSavedInstanceState);

		pView.findViewById(R.id.backBtn).setOnClickListener(
		    new BackClickListener(this));

		final DarkGreySpan vDarkGreySpan = new DarkGreySpan();

		final FacebookButtonMtrip vLoginButton =
		    (FacebookButtonMtrip) pView.findViewById(R.id.login_button);
		vLoginButton.setFragment(this);
		vLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
		vLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
		pView.findViewById(R.id.joinMtripBtn).setOnClickListener(
		    new JoinClickListener(this));

		pView.findViewById(R.id.loginToMtripBtn).setOnClickListener(
		    new LoginClickListener(this));

		// The email label is located with indexOf in the joined text. If the strings were "or use
		// your" and "email address", the index would be 12 and the span would cover 12 to 25.
		final String vEmail = this.getString(R.string.email_address);
		final String vString2 =
		    this.getString(R.string.or_use_your) + " " + vEmail;
		try
		{
			final SpannableStringBuilder vTextToSpan =
			    new SpannableStringBuilder(vString2);
			final int vEmailIndex = vString2.indexOf(vEmail);
			// When the label is not found, the text is set without any span.
			if (vEmailIndex != -1)
			{
				vTextToSpan.setSpan(vDarkGreySpan, vEmailIndex, vEmailIndex
				    + vEmail.length(),
				    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			((TextView) pView.findViewById(R.id.orTV)).setText(vTextToSpan);
		}
		catch (final Exception e)
		{
			((TextView) pView.findViewById(R.id.orTV)).setText(vString2);
			ErrorLogger.log(e, true);
		}

		FacebookLoginHelper.initialize();
	}

	@Override
	public final boolean canPublish()
	{
		return false;
	}

	/**
	 * Sends the Facebook access token to ServerApi.login with the verifyUserLoginFacebook action
	 * on a background task. onPrepare shows message 143 before compute runs, and onResult handles
	 * the returned status.
	 */
	@Override
	public final void onPublished()
	{
		// Verifies the Facebook login with the server in the background
		TaskRunner.execute(new BackgroundTask()
		{
			@Override
			public final Object compute() throws Exception
			{
				return ServerApi.login(FacebookLoginHelper.getAccessTokenString(), "", "", "",
				    "", "", "", "", "verifyUserLoginFacebook", null, null, "", -1,
				    DatabaseHelper.getInstance(LoginSelectionFragment.this.getContext()),
				    LoginSelectionFragment.this.getContext());
			}

			@Override
			public final void onResult(final Object pReturnValue)
			{
				// compute's return value is read as an Integer status code.
				final int vResult = ((Integer) pReturnValue).intValue();

				// Returns early once the activity is gone, before any messages, analytics or
				// dialogs.
				if (LoginSelectionFragment.this.isActivityGone())
				{
					return;
				}

				LoginSelectionFragment.this.showMessageById(143);

				// Only codes 200 and 208 are logged as a Facebook sign-up; handleLoginResult
				// treats the same two codes as success.
				if (vResult == 200 || vResult == 208)
				{
					EventAnalytics.logEvent(
					    LoginSelectionFragment.this.getContext(),
					    "sign_up",
					    new AnalyticsParams().put("method", "facebook").bundle);
				}

				LoginSelectionFragment.this.handleLoginResult(vResult);
			}

			@Override
			public final void onPrepare()
			{
				LoginSelectionFragment.this.showActivityMessage(143);
			}
		});
	}

	/**
	 * Maps a server status to an outcome. Codes 200 and 208 notify the listener with the stored
	 * mode and session, dismiss, and return 0. Codes 203, 205 and all others show a titled dialog
	 * and return the code unchanged; for example, 205 shows the duplicate-email dialog and returns
	 * 205. The host activity must be a BaseMtripActivity for those dialog casts.
	 */
	protected final int handleLoginResult(final int pResult)
	{
		switch (pResult)
		{
			case 208:
			case 200:
				// The parent fragment is tried before the activity; if neither implements the
				// listener, nothing is notified but the fragment still dismisses.
				if (this.getParentFragment() instanceof LoginResultListener)
				{
					((LoginResultListener) this.getParentFragment()).onLoginResult(
					    this.mode, this.facebookSession);
				}
				else if (this.getActivity() instanceof LoginResultListener)
				{
					((LoginResultListener) this.getActivity()).onLoginResult(
					    this.mode, this.facebookSession);
				}

				this.dismissSelf();
				return 0;
			case 203:
				// Incorrect password
				((BaseMtripActivity) this.getActivity()).showDialogWithTitle(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
				    R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
				return pResult;
			case 205: // An account with this email address already exists
				((BaseMtripActivity) this.getActivity()).showDialogWithTitle(R.string.Please_provide_another_email_address,
				    R.string.An_account_with_the_same_email_address_already_exists);
				return pResult;
			default:
				((BaseMtripActivity) this.getActivity()).showDialogWithTitle(
				    R.string.Please_retry, R.string.Authentication_failed);
				return pResult;
		}
	}

	/**
	 * LoginFlow callback for email logins. It always logs an email sign-up with no status check,
	 * and it reports pResult where the Facebook path passes the stored mode.
	 */
	@Override
	public final void handleEmailLogin(final int pResult)
	{
		EventAnalytics.logEvent(this.getContext(), "sign_up", new AnalyticsParams().
		    put("method", "email").bundle);

		if (this.getParentFragment() instanceof LoginResultListener)
		{
			((LoginResultListener) this.getParentFragment()).onLoginResult(
			    pResult, this.facebookSession);
		}
		else if (this.getActivity() instanceof LoginResultListener)
		{
			((LoginResultListener) this.getActivity()).onLoginResult(pResult,
			    this.facebookSession);
		}

		this.dismissSelf();
	}

	/**
	 * A cancelled Facebook login leaves this page open and shows nothing.
	 */
	@Override
	public final void onPublishCancelled()
	{
	}
}
