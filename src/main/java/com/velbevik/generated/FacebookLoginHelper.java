package com.velbevik.generated;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ab;
import com.facebook.f;
import com.facebook.i;
import com.facebook.internal.d_2;
import com.facebook.k;
import com.facebook.login.o;
import com.facebook.login.o$1;
import com.facebook.login.q;
import com.facebook.y;
import com.velbevik.Navigator;
import com.velbevik.dao.services.facebook.FacebookLoginListener;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public final class FacebookLoginHelper {

    public ab accessTokenTracker;
    public f callbackManager;

    public static boolean isLoggedIn() {
        // Logged in means only that a non-null token string exists.
        return getAccessTokenString() != null;
    }

    public static String getAccessTokenString() {
        com.facebook.a_2 token = com.facebook.a_2.a();
        // Null when there is no token object.
        return token != null ? token.e : null;
    }

    public static void logOut() {
        try {
            if (isLoggedIn()) {
                // Any exception here is logged and swallowed, so callers never see a failure.
                o.b().c();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, false);
        }
    }

    public static String getProfileName() {
        return y.a() == null ? "" : StringUtils.orEmpty(getProfileName());
    }

    public FacebookLoginHelper(final FacebookLoginListener listener, BaseMtripActivity mtripActivity) {
        try {
            f callbackManager2 = new d_2();
            this.callbackManager = callbackManager2;
            o loginManager = o.b();
            f manager = this.callbackManager;
            i callback = new i<q>() {
                @Override
                public final void b() {
                    // When the listener uses the access token tracker, completion is reported
                    // through onAccessTokenChanged instead of here.
                    if (!listener.usesAccessTokenTracker() && FacebookLoginHelper.isLoggedIn()) {
                        listener.onLoginFinished();
                    }
                }

                @Override
                public final void a(k exc) {
                    listener.onLoginError(exc);
                }

                @Override
                public final void a() {
                    if (!listener.usesAccessTokenTracker()) {
                        listener.onLoginFinished();
                    }
                }
            };
            // The cast below needs a d_2. The manager is created as one just above, so this throw
            // is never reached here.
            if (!(manager instanceof d_2)) {
                throw new k("Unexpected CallbackManager, please use the provided Factory.");
            }
            // register the login callback under the login request code
            int requestCode = d_2.c_2.Login.toRequestCode();
            o$1 loginCallback = new o$1(loginManager, callback);
            ((d_2) manager).a.put(requestCode, loginCallback);
            if (listener.usesAccessTokenTracker()) {
                this.accessTokenTracker = new ab() {
                    @Override
                    public final void a() {
                        listener.onAccessTokenChanged();
                    }
                };
            }
        } catch (Throwable e) {
            // After any failure both callbackManager and accessTokenTracker are null, so callers
            // must check them before use.
            this.callbackManager = null;
            Navigator.showError(e.getMessage(), (FragmentActivity) mtripActivity);
        }
    }
}
