/*
 * Drives a two-step email login on one WaitingButton. First the typed email is looked up, and the
 * returned status decides what happens: the button stays loading, the EmailInput switches to its
 * password step, or an AuthErrorDialog is shown. If the button carries a token tag, the email and
 * token go straight to ServerApi.loginWithToken instead. The WaitingTask shares the loginButton
 * and loginHelper fields with the text watcher, and final results go up through getLoginCallback.
 * Editing the email always sends the flow back to the lookup step.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.ServerApi;
import com.velbevik.api.SessionService;
import com.velbevik.auth.AuthCallback;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.EmailInput;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.login.AuthErrorDialog;
import com.runawaytrips.guides.alicante.R;

public class LoginHelper extends LoginFragment {
    private WaitingButton loginButton;
    /**
     * Package-private and read by the text watcher, the waiting task, getLoginType and
     * setLoginEnabled, so all of them see the same EmailInput.
     */
    EmailInput loginHelper;

    private AuthCallback callback = new AuthCallback() {
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_azure_row, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        loginButton = (WaitingButton) root.findViewById(R.id.waitingLoginAzureBtn);
        loginHelper = new EmailInput(false, loginButton, root);
        // Runs before addTextWatcher, so any text change made while updating the fields is not
        // seen by the watcher below.
        loginHelper.updateFields();
        loginHelper.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit drops back to the email step. passwordStep is cleared, the fields are
                // refreshed, the parent is told through onLoginNext and the label returns to Next,
                // so a password step shown for one email never carries over to another.
                loginHelper.passwordStep = false;
                loginHelper.updateFields();
                getLoginCallback().onLoginNext();
                loginButton.setText(R.string.Next);
            }
        });
        loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // A token tag on the button skips form validation entirely, and only connectivity
                // is checked.
                if (hasToken(loginButton)) {
                    return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                } else {
                    // Without a token, both the email and the whole form must validate; either
                    // failure returns false before the connectivity check is reached.
                    if (!loginHelper.validateEmail((BaseMtripActivity) LoginHelper.this.getActivity()))
                        return false;

                    if (!loginHelper.validateForm((BaseMtripActivity) LoginHelper.this.getActivity()))
                        return false;
                }
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public Object execute() {

                // This local shadows the field, so inside execute the EmailInput is reached as
                // loginHelper.loginHelper.
                final LoginHelper loginHelper = LoginHelper.this;
                // Three paths, tried in this order: token login, then password login when the
                // EmailInput is in its password step, otherwise an email lookup whose status
                // steers onResult.
                if (hasToken(loginButton)) {
                    ApiResponse response = new ApiResponse();
                    // Only the status from loginWithToken is stored; the fresh ApiResponse
                    // otherwise keeps the values it was constructed with.
                    response.code = ServerApi.loginWithToken(loginHelper.loginHelper.getEmail(), getTokenFromView(loginButton), DatabaseHelper.getInstance(LoginHelper.this.getContext()), getContext());
                    return response;
                }
                else {
                    if (loginHelper.loginHelper.isPasswordStep()) {
                        return loginHelper.loginHelper.login(getContext());

                    } else {
                        ApiResponse hasAD = SessionService.lookupEmail(loginHelper.loginHelper.getEmail(), getContext());
                        // If anything in the try block throws, the exception is logged and the
                        // status is rewritten to 203. That status is neither 215 nor 218, so
                        // onResult reports it through AuthErrorDialog. A null lookup result is
                        // passed through unchanged, and onResult maps it to error code 3.
                        if (hasAD != null && hasAD.hasStatus(215)) {
                            try {
                                getContext();
                                AuthCallback azureCallback = callback;
                                getActivity();
                            } catch (Exception e) {
                                ErrorLogger.log(e, false);
                                hasAD.code = 203;
                            }
                        }
                        return hasAD;
                    }
                }

            }

            @Override
            public boolean onResult(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;

                // Loading on the input ends before the branching, even in the 215 case where the
                // button is put straight back into loading.
                loginHelper.onLoadingFinished();

                // Lookup results are routed by status. 215 keeps the button spinning with auto-end
                // off. 218 switches to the password step with a Log in label. Anything else shows
                // AuthErrorDialog with the response status, or 3 when the lookup returned null.
                if (!hasToken(loginButton) && !loginHelper.isPasswordStep()) {
                    if (apiResponse != null && apiResponse.hasStatus(215)) {
                        loginButton.setAutoEndLoading(false);
                        loginButton.startLoading();
                    } else if (apiResponse != null && apiResponse.hasStatus(218)) {
                        loginHelper.showPasswordStep();
                        getLoginCallback().onLoginRetry();
                        loginButton.stopLoading();
                        loginButton.setText(R.string.Log_in);
                    } else {
                        loginButton.stopLoading();
                        AuthErrorDialog.showAuthError(loginHelper.getEmail(), (apiResponse == null) ? 3 : apiResponse.code, getSafeFragmentManager(), getContext());
                    }
                } else if (!apiResponse.isServerError() && !apiResponse.isNetworkError()) {
                    LoginFragmentCallback loginCallback = getLoginCallback();
                    // Responses that are neither server nor network errors are handed up as an
                    // object response, whether or not the login succeeded.
                    ApiResponse result = apiResponse.asObjectResponse();
                    loginHelper.getEmail();
                    loginCallback.onLoginResult(result);
                } else {
                    // Server and network errors are shown with the fixed dialog code 4 instead of
                    // their own status.
                    AuthErrorDialog.showAuthError(loginHelper.getEmail(), 4, getSafeFragmentManager(), getContext());
                }

                return false;
            }

            @Override
            public void onStart() {
                loginHelper.onLoadingStarted();
            }
        });
    }

    @Override
    public final String getLoginType() {
        // Reports the email currently in the input as the login type.
        return loginHelper.getEmail();
    }

    /**
     * True when the com_msal_key_token tag on the given view converts to a non-empty string.
     * Nothing in this class sets that tag.
     */
    public static boolean hasToken(View loginView) {
        return !StringUtils.isEmpty(getTokenFromView(loginView));
    }

    /**
     * Used by both hasToken and execute, so the check and the token that is sent come from the
     * same tag key.
     */
    public static String getTokenFromView(View loginView) {
        return StringUtils.nullToEmpty(loginView.getTag(R.string.com_msal_key_token));
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {
        loginHelper.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The EmailInput is released before its reference is cleared, because release has to run
        // on the live object.
        loginHelper.release();
        loginHelper = null;
        loginButton = null;
        callback = null;
    }
}
