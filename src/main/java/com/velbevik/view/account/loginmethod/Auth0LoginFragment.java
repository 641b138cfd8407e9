/*
 * Login fragment with a single waiting button whose tag holds a connection name. On press, execute
 * reads the tag and calls ServerApi.login with a fixed provider type and that connection, then
 * wraps the returned code in an ApiResponse. An empty tag yields code 50550 instead. getLoginType
 * returns an empty string, so this fragment supplies no email to the activity's password-reset
 * request.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class Auth0LoginFragment extends LoginFragment {

    /**
     * Set in onViewCreated and nulled in onDestroy, so setLoginEnabled depends on being called
     * between the two.
     */
    protected WaitingButton loginButton;
    @Override
    public String getLoginType()
    {
        return "";
    }

    @Override
    public final void setLoginEnabled(boolean enabled)
    {
        loginButton.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_auth0_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loginButton = (WaitingButton) view.findViewById(R.id.waitingLoginAuth0LoginBtn);

        loginButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object execute()
            {
                // nullToEmpty sends a button with no tag down the same cancel path as an empty
                // tag.
                String connection = StringUtils.nullToEmpty(loginButton.getTag());
                if (!StringUtils.isEmpty(connection)) {

                    ApiResponse<String> response = new ApiResponse<>();
                    // Only the connection and the provider type carry values. The other credential
                    // arguments are empty strings, and the numeric one is -1.
                    response.code = ServerApi.login("", "", "", "", "", "", "", "", "auth0", connection, null, "", -1,
                            DatabaseHelper.getInstance(getContext()), (BaseMtripActivity) getActivity());
                    return response;
                }

                // No connection tag: the sign-in was cancelled
                ApiResponse<String> response = new ApiResponse<>();
                response.code = 50550;
                return response;
            }

            @Override
            public boolean canStart()
            {
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public void onStart()
            {
            }

            @Override
            public boolean onResult(Object result)
            {
                ApiResponse response = (ApiResponse) result;
                // When the activity is gone or no response came back, nothing is reported and the
                // tag is left in place, because this return skips clearTag.
                if (isActivityGone() || response == null) {
                    return false;
                }
                // 50550 results are dropped silently. Every other result reaches the activity
                // callback.
                if (!response.hasStatus(50550)) {
                    if (response.isSuccess()) {
                        getLoginCallback().onLoginResult(response);
                    } else {
                        getLoginCallback().onLoginResult(response);
                    }
                }
                // After each handled result the tag is emptied, so a later press without a new tag
                // takes the 50550 path.
                clearTag();
                return false;
            }
        });
    }

    public final void clearTag()
    {
        if (isActivityGone()) {
            return;
        }
        if (loginButton != null) {
            loginButton.setTag("");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        loginButton = null;
    }
}
