package com.velbevik.view.account.loginmethod.form;

import android.content.Context;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.velbevik.Navigator;
import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The email and password fields of a login form. With showPassword both fields show from the
 * start; otherwise the password field shows once the form is in its password step (after the
 * email was looked up).
 */
public class EmailInput {

    /**
     * The password field is shown and the next login sends it.
     */
    public boolean passwordStep;

    private final boolean showPassword;
    private WaitingButton button;
    private EditText emailField;
    private EditText passwordField;
    private final List<TextWatcher> watchers = new ArrayList<>();

    public EmailInput(boolean showPassword, WaitingButton button, View root) {
        this.showPassword = showPassword;
        this.button = button;
        this.emailField = root.findViewById(R.id.emailET);
        this.passwordField = root.findViewById(R.id.passwordET);
        updateFields();
    }

    public String getEmail() {
        return emailField == null ? "" : emailField.getText().toString().trim();
    }

    private String getPassword() {
        return passwordField == null ? "" : passwordField.getText().toString();
    }

    /**
     * In the password step once the lookup asked for it, or, in a form that always shows the
     * password, as soon as an email is typed.
     */
    public boolean isPasswordStep() {
        return passwordStep || (showPassword && !StringUtils.isEmpty(getEmail()));
    }

    /**
     * Shows or hides the password field for the current step.
     */
    public void updateFields() {
        if (passwordField != null) {
            passwordField.setVisibility(showPassword || passwordStep ? View.VISIBLE : View.GONE);
        }
    }

    public void showPasswordStep() {
        passwordStep = true;
        updateFields();
        if (passwordField != null) {
            passwordField.requestFocus();
        }
    }

    public void addTextWatcher(TextWatcher watcher) {
        if (emailField != null) {
            emailField.addTextChangedListener(watcher);
            watchers.add(watcher);
        }
    }

    public boolean validateEmail(BaseMtripActivity activity) {
        if (Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
            return true;
        }
        Navigator.showMessage(activity.getString(R.string.Please_provide_a_valid_email_and_password), activity);
        return false;
    }

    /**
     * The email, and in the password step the password too.
     */
    public boolean validateForm(BaseMtripActivity activity) {
        if (!validateEmail(activity)) {
            return false;
        }
        if (isPasswordStep() && StringUtils.isEmpty(getPassword())) {
            Navigator.showMessage(activity.getString(R.string.Please_provide_a_valid_email_and_password), activity);
            return false;
        }
        return true;
    }

    /**
     * Signs in with the typed email and password; runs on the calling thread.
     */
    public ApiResponse<String> login(Context context) {
        ApiResponse<String> response = new ApiResponse<>();
        response.code = ServerApi.login("", getEmail(), getPassword(), "", "", "", "", "", "email", null, null, "", -1,
                DatabaseHelper.getInstance(context), context);
        return response;
    }

    public void onLoadingStarted() {
        setFieldsEnabled(false);
    }

    public void onLoadingFinished() {
        setFieldsEnabled(true);
    }

    public void setEnabled(boolean enabled) {
        setFieldsEnabled(enabled);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    private void setFieldsEnabled(boolean enabled) {
        if (emailField != null) {
            emailField.setEnabled(enabled);
        }
        if (passwordField != null) {
            passwordField.setEnabled(enabled);
        }
    }

    /**
     * Detaches the watchers and drops the views, for when the fragment goes away.
     */
    public void release() {
        if (emailField != null) {
            for (TextWatcher watcher : watchers) {
                emailField.removeTextChangedListener(watcher);
            }
        }
        watchers.clear();
        emailField = null;
        passwordField = null;
        button = null;
    }
}
