/*
 * Keeps the LoginViewModel it is constructed with in a final field and defines no other members.
 */
package com.velbevik.view.account.loginmethod;

final class BranchLoginHelper {

    private final LoginViewModel fragment;

    public BranchLoginHelper(LoginViewModel fragment) {
        this.fragment = fragment;

    }

}
