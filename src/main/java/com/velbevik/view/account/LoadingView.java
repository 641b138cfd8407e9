/*
 * Declares a paired show and hide contract with no arguments.
 */
package com.velbevik.view.account;

public interface LoadingView {
    void show();
    void hide();
}
