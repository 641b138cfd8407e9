/*
 * Drives a multi-step sign-in form from one waiting button. request picks its path in a fixed
 * order: an active password helper, then a token stored on the button, then the email field's
 * password step, and otherwise an email lookup. onResult uses the same three credential conditions
 * to send the response to the activity's callback or to an auth error dialog. A lookup answer
 * either keeps the button loading (215), switches the field to its password step (218), or shows
 * an error. Two text watchers on the email field reset the password step on each edit and relabel
 * the button.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.SessionService;
import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.auth.AuthCallback;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.AzureSignInHelper;
import com.velbevik.view.account.loginmethod.form.EmailInput;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.login.AuthErrorDialog;
import com.runawaytrips.guides.alicante.R;

public class AzureHybridLoginFragment extends LoginFragment
{
    @Override
    public String getLoginType()
    {
        // The typed email is what the activity sends when the password-reset button is pressed.
        return emailField.getEmail();
    }

    @Override
    public final void setLoginEnabled(boolean enabled)
    {
        passwordHelper.setEnabled(enabled);
        emailField.setEnabled(enabled);
        signInButton.setEnabled(enabled);
    }

    private WaitingButton signInButton;
    EmailInput emailField;
    private AzureSignInHelper passwordHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.guide_login_azure_hybrid_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        signInButton = view.findViewById(
                R.id.waitingLoginAzureHybridBtn);
        emailField = new EmailInput(false, signInButton, view);
        emailField.updateFields();

        emailField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit drops back to the email-only step. The next press then runs the lookup
                // again unless the password helper is active or the button holds a token.
                emailField.passwordStep = false;
                emailField.updateFields();
            }
        });
        passwordHelper = new AzureSignInHelper(signInButton, view);
        signInButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object execute()
            {
                return request();
            }

            @Override
            public boolean canStart()
            {
                // Validation follows the same order as request: the helper's own form, nothing
                // beyond connectivity for a token, the full form in the password step, or else the
                // email alone.
                if (passwordHelper.isActive()) {
                    if (!passwordHelper.validateForm((BaseMtripActivity) getActivity())) {
                        return false;
                    }
                    return checkConnection();
                } else if (LoginHelper.hasToken(signInButton)) {
                    return checkConnection();
                } else if (emailField.passwordStep) {
                    if (!emailField.validateForm((BaseMtripActivity) getActivity())) {
                        return false;
                    }
                    return checkConnection();
                }
                if (!emailField.validateEmail((BaseMtripActivity) getActivity())) {
                    return false;
                }
                return checkConnection();
            }

            private boolean checkConnection()
            {
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public void onStart()
            {
                // The helper and the email field are both told when loading starts and ends,
                // whichever path runs.
                passwordHelper.onLoadingStarted();
                emailField.onLoadingStarted();
            }

            @Override
            public boolean onResult(Object result)
            {
                ApiResponse response = (ApiResponse) result;
                passwordHelper.onLoadingFinished();
                emailField.onLoadingFinished();
                // The path is re-checked when the result arrives, so the branch follows the state
                // at that moment.
                if (LoginHelper.hasToken(signInButton) || emailField.isPasswordStep() ||
                        passwordHelper.isActive()) {
                    // On a credential path, a timeout or an incorrect email shows the auth error
                    // dialog with code 4 and does not reach the activity.
                    if (response.isTimeout() || response.isEmailIncorrect()) {
                        AuthErrorDialog.showAuthError(emailField.getEmail(),
                                4, getSafeFragmentManager(), getContext());
                    } else {
                        LoginFragment.LoginFragmentCallback callback = getLoginCallback();
                        // asObjectResponse converts the response to the ApiResponse<Object> form
                        // the callback takes.
                        ApiResponse retried = response.asObjectResponse();
                        emailField.getEmail();
                        callback.onLoginResult(retried);
                    }
                } else {
                    if (response != null && response.hasStatus(215)) {
                        // With auto end turned off, the button keeps loading after this result
                        // returns.
                        signInButton.setAutoEndLoading(false);
                        signInButton.startLoading();
                    } else if (response != null && response.hasStatus(218)) {
                        // The form moves to the password step, and the button stops loading and
                        // reads Log in.
                        emailField.showPasswordStep();
                        signInButton.stopLoading();
                        signInButton.setText(R.string.Log_in);
                    } else {
                        signInButton.stopLoading();
                        // Any other lookup answer stops loading and shows the error dialog with
                        // the response's code, or with 3 when there is no response.
                        AuthErrorDialog.showAuthError(emailField.getEmail(), (response != null) ? response.code : 3,
                                getSafeFragmentManager(), getContext());
                    }
                }
                return false;
            }

            private ApiResponse<String> request()
            {
                if (passwordHelper.isActive()) {
                    return passwordHelper.login(getContext());
                } else if (LoginHelper.hasToken(signInButton)) {
                    ApiResponse<String> response = new ApiResponse<>();
                    // Only the integer code from loginWithToken is kept, so this response carries
                    // no data.
                    response.code = ServerApi.loginWithToken(emailField.getEmail(), LoginHelper.getTokenFromView(signInButton), DatabaseHelper.getInstance(getContext()), getContext());
                    return response;
                } else if (emailField.isPasswordStep()) {
                    return emailField.login(getContext());
                }

                ApiResponse response = SessionService.lookupEmail(emailField.getEmail(), getContext());
                if (response != null && response.hasStatus(215)) {
                    try {
                        getContext();
                        AuthCallback listener = defaultListener;
                        getActivity();
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                        // A failure here replaces 215 with 203. onResult then matches neither 215
                        // nor 218 and shows the error dialog instead of continued loading.
                        response.code = 203;
                    }
                }
                return response;
            }
        });

        emailField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // A blank field or the password step labels the button Log in. Any other text
                // labels it Next.
                if(StringUtils.isBlank(s) || emailField.passwordStep) {
                    signInButton.setText(R.string.Log_in);
                } else {
                    signInButton.setText(R.string.Next);
                }
            }
        });
    }

    private AuthCallback defaultListener = new AuthCallback()
    {};

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both helpers are released before their fields are nulled. This relies on onViewCreated
        // having run, since neither field is checked for null.
        emailField.release();
        emailField = null;

        passwordHelper.release();
        passwordHelper = null;

        signInButton = null;
        defaultListener = null;
    }
}
