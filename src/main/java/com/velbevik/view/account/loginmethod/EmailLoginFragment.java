/*
 * Single-step email and password login through an EmailInput created with true. canStart requires
 * a valid email and a connection, execute calls login, and onResult forwards the result before
 * ending the loading state. The button is disabled in onStart and re-enabled in onResult, whatever
 * the outcome.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.EmailInput;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class EmailLoginFragment extends LoginFragment {
    private WaitingButton button;
    private EmailInput helper;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released first, then the reference is cleared along with the button.
        helper.release();
        helper = null;
        button = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_mtrip_row, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        button = (WaitingButton) root.findViewById(R.id.waitingLoginMtripBtn);
        helper = new EmailInput(true, button, root);

        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // Only the email is validated here, not the whole form as in the two-step
                // fragments.
                if (!helper.validateEmail((BaseMtripActivity) getActivity()))
                    return false;

                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public Object execute() {
                return helper.login(getContext());
            }

            @Override
            public boolean onResult(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;

                // Unlike the other fragments, the result is handed up before
                // helper.onLoadingFinished and the button re-enable run.
                LoginFragmentCallback loginCallback = getLoginCallback();
                ApiResponse result = apiResponse.asObjectResponse();
                helper.getEmail();
                loginCallback.onLoginResult(result);

                helper.onLoadingFinished();

                button.setEnabled(true);

                return false;
            }

            @Override
            public void onStart() {
                // Disabled for the whole run; onResult is the only place in this task that turns
                // it back on.
                button.setEnabled(false);

                helper.onLoadingStarted();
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
        // The button and the inputs are always toggled together.
        button.setEnabled(enabled);
        helper.setEnabled(enabled);
    }
}
