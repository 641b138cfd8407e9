/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * A document's fields at one moment.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    String getId() {
        return id;
    }

    Object get(String field) {
        return fields.get(field);
    }

    public String getString(String field) {
        return (String) fields.get(field);
    }
}
