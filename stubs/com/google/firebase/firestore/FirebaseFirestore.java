/*
 * Stand-in for the Firebase SDK for Android, of which firebase-auth and firebase-firestore are not
 * served (firebase-messaging is, but needs the rest of Firebase and a configured Firebase project at
 * run time, which this build has not); only the members the app calls.
 * The document database. The stand-in has no server: it keeps the app's writes in memory, each
 * document a map of fields under its path. A write to a document that does not exist fails, as
 * Firestore's update does. A snapshot listener hears at once, on the writing thread, the documents of
 * its query after each write to its collection.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<EventListener<QuerySnapshot>, Query> listeners = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Stores a new document: a map as it is, another object by its public fields. */
    synchronized Task<DocumentReference> add(String collectionPath, Object data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            for (Field field : data.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        fields.put(field.getName(), field.get(data));
                    } catch (IllegalAccessException e) {
                        return Tasks.forException(e);
                    }
                }
            }
        }
        DocumentReference reference = new DocumentReference(this, collectionPath + "/" + id);
        documents.put(reference.getPath(), fields);
        notifyListeners(collectionPath);
        return Tasks.forResult(reference);
    }

    /** Applies all updates, or none when one of the documents does not exist. */
    synchronized Task<Void> update(Map<String, Map<String, Object>> updatesByPath) {
        for (String path : updatesByPath.keySet()) {
            if (!documents.containsKey(path)) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
            }
        }
        for (Map.Entry<String, Map<String, Object>> update : updatesByPath.entrySet()) {
            Map<String, Object> document = documents.get(update.getKey());
            for (Map.Entry<String, Object> field : update.getValue().entrySet()) {
                setField(document, field.getKey(), field.getValue());
            }
        }
        for (String path : updatesByPath.keySet()) {
            notifyListeners(path.substring(0, path.lastIndexOf('/')));
        }
        return Tasks.forResult(null);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        listeners.put(listener, query);
        listener.onEvent(snapshot(query), null);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.remove(listener);
            }
        };
    }

    private void notifyListeners(String collectionPath) {
        for (Map.Entry<EventListener<QuerySnapshot>, Query> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue().path.equals(collectionPath) && listeners.containsKey(entry.getKey())) {
                entry.getKey().onEvent(snapshot(entry.getValue()), null);
            }
        }
    }

    /** The documents right under the query's collection, in its order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private QuerySnapshot snapshot(Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        String prefix = query.path + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0
                    && (query.orderField == null || document.getValue().get(query.orderField) != null)) {
                found.add(new DocumentSnapshot(path.substring(prefix.length()), new HashMap<>(document.getValue())));
            }
        }
        Comparator<DocumentSnapshot> order = Comparator.comparing(DocumentSnapshot::getId);
        if (query.orderField != null) {
            order = Comparator.comparing((DocumentSnapshot document) -> (Comparable) document.get(query.orderField)).thenComparing(order);
        }
        found.sort(order);
        return new QuerySnapshot(found);
    }

    /** Sets a field; a dotted path sets a key of nested maps, made as needed. */
    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> document, String fieldPath, Object value) {
        String[] keys = fieldPath.split("\\.");
        Map<String, Object> map = document;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = map.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                map.put(keys[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(keys[keys.length - 1], value);
    }
}
