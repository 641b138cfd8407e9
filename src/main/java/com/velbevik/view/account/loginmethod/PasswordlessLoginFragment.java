package com.velbevik.view.account.loginmethod;

/**
 * The login form without a password: the traveller's name and booking ID.
 */
public class PasswordlessLoginFragment extends DefaultLoginFragment {

    @Override
    protected LoginFragment createLoginMethod() {
        return new BookingLoginFragment();
    }
}
