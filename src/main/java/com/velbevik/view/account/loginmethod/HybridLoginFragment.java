/*
 * Combines two login paths on one button: an EmailInput created with true, and an
 * AzureSignInHelper. While the EmailInput reports its password step, the task validates the email,
 * checks connectivity and logs in through it. Otherwise it validates the AzureSignInHelper form,
 * checks connectivity and logs in through that helper. Both helpers start and finish loading
 * together, the button is disabled for the length of a run, and every result is forwarded to the
 * parent callback unchanged.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.AzureSignInHelper;
import com.velbevik.view.account.loginmethod.form.EmailInput;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class HybridLoginFragment extends LoginFragment {
    private WaitingButton button;

    private EmailInput hybridHelper;
    private AzureSignInHelper primaryHelper;

    @Override
    public void onDestroy() {
        super.onDestroy();

        primaryHelper.release();

        button = null;

        // The EmailInput is released and then cleared. The AzureSignInHelper is released above but
        // stays referenced.
        hybridHelper.release();
        hybridHelper = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_hybrid, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        button = (WaitingButton) root.findViewById(R.id.waitingLoginHybridBtn);

        primaryHelper = new AzureSignInHelper(button, root);
        hybridHelper = new EmailInput(true, button, root);

        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // canStart and execute each ask isPasswordStep separately, so the step must not
                // change between them, or the validation and the login would use different
                // helpers.
                if (hybridHelper.isPasswordStep()) {
                    if (!hybridHelper.validateEmail((BaseMtripActivity) getActivity()))
                        return false;

                    return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                } else {
                    if (!primaryHelper.validateForm((BaseMtripActivity) getActivity()))
                        return false;

                    return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                }
            }

            @Override
            public Object execute() {
                if (hybridHelper.isPasswordStep()) {
                    return hybridHelper.login(getContext());
                } else {
                    return primaryHelper.login(getContext());
                }
            }

            @Override
            public boolean onResult(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;

                // Re-enabled before the helpers finish, to match the disable in onStart.
                button.setEnabled(true);

                hybridHelper.onLoadingFinished();
                primaryHelper.onLoadingFinished();

                // No status is inspected here; the result goes up as an object response.
                getLoginCallback().onLoginResult(apiResponse.asObjectResponse());

                return false;
            }

            @Override
            public void onStart() {
                // A disabled view receives no clicks, so a second tap cannot start another login
                // while one is running.
                button.setEnabled(false);

                primaryHelper.onLoadingStarted();
                hybridHelper.onLoadingStarted();
            }
        });
        // Only the AzureSignInHelper has restore called on it; the EmailInput gets no matching
        // call.
        primaryHelper.restore(getContext());
    }

    @Override
    public final String getLoginType() {
        // Reports the EmailInput's email as the login type, even when the other helper is the one
        // doing the login.
        return hybridHelper.getEmail();
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {
        primaryHelper.setEnabled(enabled);
        hybridHelper.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
