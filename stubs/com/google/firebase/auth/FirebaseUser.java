/*
 * Stand-in for the Firebase SDK for Android (firebase-auth is not served): the signed-in user that
 * FirebaseAuth.getCurrentUser returns. The app only tests it for null.
 */
package com.google.firebase.auth;

public class FirebaseUser {
}
