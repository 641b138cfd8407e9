/*
 * Base for the login-method fragments. Each subclass reports a login type, can be enabled or
 * disabled, and sends its outcome to a LoginFragmentCallback found on the parent fragment or the
 * hosting activity.
 */
package com.velbevik.view.account.loginmethod;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.view.fragment.BaseMtripFragment;

public abstract class LoginFragment extends BaseMtripFragment {
    /**
     * The parent fragment takes priority over the activity. Returns null when neither one
     * implements the interface.
     */
    protected final LoginFragmentCallback getLoginCallback() {
        final LoginFragmentCallback result;
        if (getParentFragment() instanceof LoginFragmentCallback) {
            result = (LoginFragmentCallback) getParentFragment();
        } else if (getActivity() instanceof LoginFragmentCallback) {
            result = (LoginFragmentCallback) getActivity();
        } else {
            result = null;
        }

        return result;
    }

    public abstract String getLoginType();

    public abstract void setLoginEnabled(boolean enabled);

    public interface LoginFragmentCallback {
        void onLoginNext();

        void onLoginResult(ApiResponse<Object> result);

        void onLoginRetry();
    }
}
