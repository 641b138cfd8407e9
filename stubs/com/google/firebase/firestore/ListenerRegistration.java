/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * A snapshot listener's registration; removed, the listener hears no more.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
