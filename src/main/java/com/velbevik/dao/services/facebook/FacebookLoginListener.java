package com.velbevik.dao.services.facebook;

/**
 * What a screen hears from FacebookLoginHelper. A listener that uses the access token tracker
 * hears of a login through onAccessTokenChanged; the others through onLoginFinished.
 */
public interface FacebookLoginListener {

    boolean usesAccessTokenTracker();

    void onLoginFinished();

    void onLoginError(Exception e);

    void onAccessTokenChanged();
}
