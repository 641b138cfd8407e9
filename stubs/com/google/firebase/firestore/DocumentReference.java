/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * A document, by path.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The last segment of the path. */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String getPath() {
        return path;
    }

    /** Sets fields of the existing document; dotted paths set nested keys. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.update(Collections.singletonMap(path, data));
    }
}
