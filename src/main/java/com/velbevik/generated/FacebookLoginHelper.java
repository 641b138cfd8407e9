/*
 * Reads the Facebook SDK's login state and routes login results to a FacebookLoginListener. Static
 * methods read the current access token and profile, log out and finish SDK start-up. Each
 * instance builds its own CallbackManager and registers a login callback on the shared
 * LoginManager. When the listener asks for token tracking, an AccessTokenTracker reports token
 * changes, and the callback no longer reports success or cancel.
 */
package com.velbevik.generated;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velbevik.Navigator;
import com.velbevik.dao.services.facebook.FacebookLoginListener;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public final class FacebookLoginHelper {

    /**
     * Created only when the listener uses token tracking; otherwise it stays null.
     */
    public AccessTokenTracker accessTokenTracker;
    /**
     * Set to null when construction fails, so a null value signals that setup did not complete.
     */
    public CallbackManager callbackManager;

    public static boolean isLoggedIn() {
        // Logged in here means the SDK holds a current access token object; its expiry is not
        // checked.
        return getAccessTokenString() != null;
    }

    public static String getAccessTokenString() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : null;
    }

    public static void logOut() {
        // SDK errors are logged, not thrown, and LoginManager is only asked to log out when a
        // token exists.
        try {
            if (isLoggedIn()) {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Completes the SDK's start-up, so its login button and tokens work from here on.
     */
    public static void initialize() {
        if (FacebookSdk.isInitialized() && !FacebookSdk.isFullyInitialized()) {
            FacebookSdk.fullyInitialize();
        }
    }

    public static String getProfileName() {
        // Returns an empty string when no profile is loaded; otherwise returns the profile name
        // passed through nullToEmpty.
        return Profile.getCurrentProfile() == null ? "" : StringUtils.nullToEmpty(Profile.getCurrentProfile().getName());
    }

    /**
     * Any failure while building the manager or the tracker is shown to the user as a message on
     * mtripActivity instead of being thrown.
     */
    public FacebookLoginHelper(final FacebookLoginListener listener, BaseMtripActivity mtripActivity) {
        try {
            CallbackManager callbackManager2 = new CallbackManagerImpl();
            this.callbackManager = callbackManager2;
            LoginManager loginManager = LoginManager.getInstance();
            CallbackManager manager = this.callbackManager;
            FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
                @Override
                public final void onCancel() {
                    // A cancelled dialog still counts as finished when a token already exists, for
                    // example when the user was logged in before. With token tracking on, the
                    // tracker reports instead.
                    if (!listener.usesAccessTokenTracker() && FacebookLoginHelper.isLoggedIn()) {
                        listener.onLoginFinished();
                    }
                }

                @Override
                public final void onError(FacebookException exc) {
                    listener.onLoginError(exc);
                }

                @Override
                public final void onSuccess(LoginResult loginResult) {
                    // With token tracking on, success is left to the tracker's
                    // onAccessTokenChanged, so the listener is not told here.
                    if (!listener.usesAccessTokenTracker()) {
                        listener.onLoginFinished();
                    }
                }
            };
            // register the login callback under the login request code
            loginManager.registerCallback(manager, callback);
            if (listener.usesAccessTokenTracker()) {
                this.accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    public final void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                        // Both token arguments are ignored; the listener only learns that the
                        // token changed.
                        listener.onAccessTokenChanged();
                    }
                };
            }
        } catch (Throwable e) {
            // Clearing the manager marks the helper as unusable. The error text goes to the screen
            // and does not propagate.
            this.callbackManager = null;
            Navigator.showMessage(e.getMessage(), (FragmentActivity) mtripActivity);
        }
    }
}
