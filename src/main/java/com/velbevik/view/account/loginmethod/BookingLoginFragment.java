/*
 * Single-step login form backed by an AzureSignInHelper. canStart validates the helper's form,
 * execute calls helper.login, and onResult ends loading and passes the result up through
 * onLoginResult. The helper is created in onViewCreated, restores its state after the task is
 * attached, and is released in onDestroy.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.AzureSignInHelper;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class BookingLoginFragment extends LoginFragment {
    protected WaitingButton button;

    private AzureSignInHelper helper;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is released but stays referenced, while the button reference is cleared.
        helper.release();

        button = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_booking_row, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        button = (WaitingButton) root.findViewById(R.id.waitingLoginBookingBtn);

        helper = new AzureSignInHelper(button, root);

        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // There is no connectivity check here, unlike the email-based fragments; whether
                // the task may start depends only on the helper's validation.
                return helper.validateForm((BaseMtripActivity) getActivity());
            }

            @Override
            public Object execute() {
                return helper.login(getContext());
            }

            @Override
            public boolean onResult(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;

                helper.onLoadingFinished();

                // No status is inspected here; every result is forwarded to the parent as an
                // object response.
                getLoginCallback().onLoginResult(apiResponse.asObjectResponse());

                return false;
            }

            @Override
            public void onStart() {
                helper.onLoadingStarted();
            }
        });
        // restore runs after setWaitingTask, so anything it reloads finds the waiting task already
        // in place.
        helper.restore(getContext());
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {
        helper.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    public final String getLoginType() {
        // This method reports no login type.
        return null;
    }
}
