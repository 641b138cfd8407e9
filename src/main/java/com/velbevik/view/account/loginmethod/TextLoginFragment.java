/*
 * Login form backed by TextLoginHelper. It reuses the booking layout and button id, but takes the
 * button label from ToastUtils.getLoginButtonText. The task validates the helper's form, logs in
 * through the helper, and forwards the result unchanged to the parent callback. The helper
 * restores its state after the task is attached.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.form.TextLoginHelper;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class TextLoginFragment extends LoginFragment {
    private WaitingButton button;
    private TextLoginHelper helper;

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
        // Replaces whatever label the shared booking layout defines for this button.
        button.setText(ToastUtils.getLoginButtonText());

        helper = new TextLoginHelper(button, root);

        button.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // No connectivity check is made before login; whether the task may start depends
                // only on the helper.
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

                // Every result is forwarded without looking at its status.
                getLoginCallback().onLoginResult(apiResponse.asObjectResponse());

                return false;
            }

            @Override
            public void onStart() {
                helper.onLoadingStarted();
            }
        });
        // restore runs after setWaitingTask, so the task is already attached when it runs.
        helper.restore(getContext());
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {

    }

    @Override
    public final String getLoginType() {
        // This method reports no login type.
        return null;
    }
}
