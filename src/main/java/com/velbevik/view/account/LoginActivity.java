package com.velbevik.view.account;

/**
 * The login and account screen. The form tells it when the password step shows (the
 * forgot-password button shows with it) and when the flow is back at the email step.
 */
public class LoginActivity extends BaseLoginActivity {

    @Override
    public void onLoginNext() {
        hide();
    }

    @Override
    public void onLoginRetry() {
        show();
    }
}
