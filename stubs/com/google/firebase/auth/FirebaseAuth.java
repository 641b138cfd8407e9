/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * Firebase sign-in. The stand-in has no Firebase project to check a token with: a sign-in with a
 * non-empty custom token (issued by the app's own server) succeeds and keeps the token as the
 * signed-in user.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private String customToken;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        customToken = token;
        return Tasks.forResult(null);
    }

    /**
     * The signed-in user, or null before a sign-in.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return customToken != null ? new FirebaseUser() : null;
    }
}
