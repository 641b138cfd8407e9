/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * The error a snapshot listener may be handed; the stand-in, which has no server, hands none.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
