/*
 * Builds a new account from a first and last name, an email and a password, and sends it as a
 * sign-up through the waiting button's task. The task's callbacks split the work: canStart checks
 * the form and connectivity, onStart locks the inputs, execute calls the server, and onResult
 * unlocks the inputs and passes the response to the login callback. onDestroy releases the button
 * and drops every view reference.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velbevik.Navigator;
import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.account.loginmethod.LoginFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

/**
 * The join screen: a new account from a name, an email and a password.
 */
public class JoinFragment extends LoginFragment {

    /**
     * Bound in onViewCreated and set back to null in onDestroy, so the fields hold views only
     * between those two calls.
     */
    private WaitingButton button;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_join_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        firstNameField = root.findViewById(R.id.firstNameET);
        lastNameField = root.findViewById(R.id.nameET);
        emailField = root.findViewById(R.id.emailET);
        passwordField = root.findViewById(R.id.passwordET);
        button = root.findViewById(R.id.waitingJoinBtn);
        // Each callback reads the fields through text(), so spaces around any entry are dropped
        // before both the checks and the request.
        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // Only one name part is needed: an empty first name with a last name of "Smith"
                // passes, and the form is refused only when both are empty.
                if (StringUtils.isEmpty(text(firstNameField)) && StringUtils.isEmpty(text(lastNameField))) {
                    Navigator.showMessage(getString(R.string.Please_set_at_least_the_name__), getActivity());
                    return false;
                }
                // After trimming, the email must match the platform's email pattern and the
                // password must not be empty, so a password of only spaces is refused.
                if (!Patterns.EMAIL_ADDRESS.matcher(text(emailField)).matches() || StringUtils.isEmpty(text(passwordField))) {
                    Navigator.showMessage(getString(R.string.Please_provide_a_valid_email_and_password), getActivity());
                    return false;
                }
                // Once the form is valid, the connectivity check alone decides whether the task
                // starts.
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet);
            }

            @Override
            public void onStart() {
                // Locks every field and the button while the request runs; onResult enables them
                // again.
                setLoginEnabled(false);
            }

            @Override
            public Object execute() {
                Context context = getContext();
                ApiResponse<Object> response = new ApiResponse<>();
                // Only the response code is filled in, so whoever receives the result must read
                // success or failure from that code alone.
                response.code = ServerApi.login("", text(emailField), text(passwordField), text(firstNameField),
                        text(lastNameField), "", "", "", "signup", null, null, "", -1,
                        DatabaseHelper.getInstance(context), context);
                return response;
            }

            @Override
            public boolean onResult(Object result) {
                // The screen may close while the request runs, and onDestroy has then set the
                // views to null, so the method stops before it touches them.
                if (isActivityGone()) {
                    return false;
                }
                setLoginEnabled(true);
                // With no callback attached, the response is dropped, but the form is still
                // unlocked.
                LoginFragmentCallback callback = getLoginCallback();
                if (callback != null) {
                    callback.onLoginResult((ApiResponse<Object>) result);
                }
                return false;
            }
        });
    }

    private static String text(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    @Override
    public String getLoginType() {
        // Reports the entered email, trimmed in the same way as the request.
        return text(emailField);
    }

    @Override
    public void setLoginEnabled(boolean enabled) {
        firstNameField.setEnabled(enabled);
        lastNameField.setEnabled(enabled);
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The button is released before its reference is cleared, because it can no longer be
        // reached afterwards.
        if (button != null) {
            button.release();
        }
        button = null;
        firstNameField = null;
        lastNameField = null;
        emailField = null;
        passwordField = null;
    }
}
