/*
 * Shows one login-method fragment in its container and relays that method's outcome upward.
 * onViewCreated reuses a LoginFragment already held by the child fragment manager; otherwise it
 * builds one with createLoginMethod, which subclasses override to pick the method. getLoginType
 * and setLoginEnabled reach the child only while it exists and has a view. onLoginNext,
 * onLoginResult and onLoginRetry pass straight on to the callback from getLoginCallback and are
 * dropped when there is none. onDestroy clears the child reference.
 */
package com.velbevik.view.account.loginmethod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.offline.response.ApiResponse;
import com.runawaytrips.guides.alicante.R;

/**
 * The login screen's form: it holds one login-method fragment (email and password here) and
 * passes its outcome on to the screen.
 */
public class DefaultLoginFragment extends LoginFragment implements LoginFragment.LoginFragmentCallback {

    /**
     * Null before onViewCreated and after onDestroy, which is why every method that uses it checks
     * for null first.
     */
    private LoginFragment loginMethod;

    /**
     * The login method this form shows.
     */
    protected LoginFragment createLoginMethod() {
        return new EmailLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_method_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A method fragment may already sit in the container, for instance after the fragment
        // manager restores its state; reusing it keeps a second one from being put over it.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.login_method_container);
        if (existing instanceof LoginFragment) {
            loginMethod = (LoginFragment) existing;
        } else {
            loginMethod = createLoginMethod();
            // replace rather than add, so the container only ever holds the newly created method.
            getChildFragmentManager().beginTransaction().replace(R.id.login_method_container, loginMethod).commit();
        }
    }

    @Override
    public String getLoginType() {
        // Returns null while there is no child or its view isn't built yet, so callers must allow
        // for no type.
        return loginMethod != null && loginMethod.getView() != null ? loginMethod.getLoginType() : null;
    }

    @Override
    public void setLoginEnabled(boolean enabled) {
        if (loginMethod != null && loginMethod.getView() != null) {
            loginMethod.setLoginEnabled(enabled);
        }
    }

    @Override
    public void onLoginNext() {
        LoginFragmentCallback callback = getLoginCallback();
        if (callback != null) {
            callback.onLoginNext();
        }
    }

    @Override
    public void onLoginResult(ApiResponse<Object> result) {
        LoginFragmentCallback callback = getLoginCallback();
        if (callback != null) {
            callback.onLoginResult(result);
        }
    }

    @Override
    public void onLoginRetry() {
        LoginFragmentCallback callback = getLoginCallback();
        if (callback != null) {
            callback.onLoginRetry();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference so the destroyed child isn't kept alive by this fragment.
        loginMethod = null;
    }
}
