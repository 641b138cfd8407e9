/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * A collection of documents, by path.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
    }

    /** Adds a document under a generated id. */
    public Task<DocumentReference> add(Object data) {
        return firestore.add(path, data);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }
}
