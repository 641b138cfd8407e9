/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * Updates written together on commit: all of them or none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch update(DocumentReference document, String field, Object value) {
        updates.computeIfAbsent(document.getPath(), path -> new HashMap<>()).put(field, value);
        return this;
    }

    public Task<Void> commit() {
        return firestore.update(updates);
    }
}
