/*
 * Two-step login that can hand over to Okta. The typed email is sent to ServerApi.checkLoginMode:
 * a login_mode of okta yields status 30550, which keeps the button loading, and any other answer
 * yields 30552, which switches the EmailInput to its password step. A non-empty com_okta_key_token
 * tag on the button bypasses both steps and calls ServerApi.login with the type okta and that
 * token. Token and password results go to the parent, except server or network errors, which show
 * AuthErrorDialog code 4. Editing the email always returns the flow to the lookup step.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.auth.AuthCallback;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.EmailInput;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.login.AuthErrorDialog;
import com.runawaytrips.guides.alicante.R;

public class OktaLoginFragment extends LoginFragment {
    protected WaitingButton button;
    /**
     * Package-private and shared by the text watcher, the waiting task, getLoginType and
     * setLoginEnabled.
     */
    EmailInput helper;

    private AuthCallback callback = new AuthCallback() {
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_okta_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        button = (WaitingButton) root.findViewById(R.id.waitingLoginOktaLoginBtn);
        helper = new EmailInput(false, button, root);
        // Runs before the watcher is attached, so any text change made here does not reset the
        // step.
        helper.updateFields();
        helper.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit cancels an earlier lookup. The password step is dropped, the parent is
                // notified through onLoginNext and the button reads Next again, so the next press
                // repeats checkLoginMode.
                helper.passwordStep = false;
                helper.updateFields();
                getLoginCallback().onLoginNext();
                button.setText(R.string.Next);
            }
        });
        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // The token tag is read here and again in performLogin; both reads must agree for
                // the validation choice to match the login path taken.
                final String token = StringUtils.nullToEmpty(button.getTag(R.string.com_okta_key_token));

                // With a token present, neither the email nor the form is validated.
                if (!StringUtils.isEmpty(token)) {
                    return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                } else {
                    if (!helper.validateEmail((BaseMtripActivity) getActivity()))
                        return false;

                    if (!helper.validateForm((BaseMtripActivity) getActivity()))
                        return false;
                }
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public Object execute() {
                return performLogin();
            }

            @Override
            public boolean onResult(Object object) {
                ApiResponse<Object> response = (ApiResponse<Object>) object;
                // A null response or a gone activity ends the run here without touching the UI.
                if (isActivityGone() || response == null)
                    return false;

                // 30550 comes only from performLogin when login_mode is okta. The button keeps
                // loading with auto-end off until onResume calls stopLoading.
                if (response.hasStatus(30550)) {
                    button.setAutoEndLoading(false);
                    button.startLoading();
                    getActivity();
                } else if (response != null && response.hasStatus(30552)) {
                    // Switches the input to the password step and relabels the button Log in, so
                    // the next press takes the helper.login path.
                    helper.showPasswordStep();
                    getLoginCallback().onLoginRetry();
                    button.stopLoading();
                    button.setText(R.string.Log_in);
                } else {
                    // Token and password results land here. Server or network errors show dialog
                    // code 4; every other response, successful or not, is forwarded.
                    if (response.isServerError() || response.isNetworkError()) {
                        AuthErrorDialog.showAuthError(helper.getEmail(), 4, getSafeFragmentManager(), getContext());
                    } else {
                        LoginFragmentCallback loginCallback = getLoginCallback();
                        helper.getEmail();
                        loginCallback.onLoginResult(response);
                    }
                }

                return false;
            }

            @Override
            public void onStart() {
                helper.onLoadingStarted();
            }

            // Picks token login, password login or a login-mode lookup, in that order. The token
            // and lookup paths always build a fresh response, and the password path returns the
            // EmailInput's result converted to an object response.
            private ApiResponse<Object> performLogin() {
                final String token = StringUtils.nullToEmpty(button.getTag(R.string.com_okta_key_token));

                if (!StringUtils.isEmpty(token)) {
                    ApiResponse response = new ApiResponse();
                    // Only the type okta and the token carry data; the other string arguments are
                    // empty and the numeric one is -1. The activity is passed as the last
                    // argument.
                    response.code = ServerApi.login(
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "okta",
                            "",
                            "",
                            token,
                            -1,
                            DatabaseHelper.getInstance(getContext()),
                            (BaseMtripActivity) getActivity());
                    return response;
                } else if (helper.isPasswordStep()) {
                    return helper.login(getContext()).asObjectResponse();
                } else {
                    ApiResponse hasOkta = ServerApi.checkLoginMode(helper.getEmail(), getContext());
                    if (hasOkta != null && hasOkta.isSuccess()) {
                        //check if server wants us to log in using okta
                        try {
                            // hasOkta.data is cast to String and parsed with JSONObject; a cast or parse
                            // failure is logged and falls through to 30552. The comparison ignores
                            // case, so "OKTA" also selects 30550.
                            final String loginMode = new org.json.JSONObject((String) hasOkta.data).optString("login_mode");
                            if ("okta".equalsIgnoreCase(loginMode)) {
                                ApiResponse oktaResponse = new ApiResponse();
                                oktaResponse.code = 30550;
                                return oktaResponse;
                            }

                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                        }
                    }
                    // Reached when the lookup returns null, is not a success, fails to parse, or
                    // names any mode other than okta. All of these send the user to the password
                    // step.
                    ApiResponse notRegistered = new ApiResponse();
                    notRegistered.code = 30552;
                    return notRegistered;
                }
            }
        });
    }

    @Override
    public final String getLoginType() {
        // Reports the typed email as the login type.
        return helper.getEmail();
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {
        helper.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops any loading left running by the 30550 path whenever the fragment resumes.
        if (button != null)
            button.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released before its reference and the button are cleared.
        helper.release();
        helper = null;
        button = null;
        callback = null;
    }
}
