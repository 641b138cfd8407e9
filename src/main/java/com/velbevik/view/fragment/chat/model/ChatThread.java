/*
 * Models a chat thread document stored in Firestore and provides static helpers that create
 * threads and update their read state. Creating a thread is a two-step chain: the document is
 * added to the threads collection, then a batch marks the new thread ID in both participants' user
 * documents, and the caller's listener runs only after that commit. The update helpers write
 * straight to an existing thread document by ID and report nothing back. The public fields and
 * bean accessors are what Firestore maps to and from the document fields.
 */
package com.velbevik.view.fragment.chat.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.WriteBatch;
import com.velbevik.view.fragment.chat.ui.message.ChatMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Document fields that this class lacks are skipped when Firestore converts a snapshot into this
 * type.
 */
@IgnoreExtraProperties
public class ChatThread {

    public String lastCreatedMessage = "";
    public Date lastUpdated;
    public String voyageID = "";
    public String displayName = "";
    public boolean wall = false;
    /**
     * Per-user entries keyed by user ID; the update helpers write each user's lastReadMessage into
     * that user's entry.
     */
    public Map<String, Map <String, Object>> users;

    /**
     * Firestore needs a no-argument constructor to build instances when reading documents.
     */
    public ChatThread() {
    }

    public ChatThread(String lastCreatedMessage, Date lastUpdated, String voyageID, String displayName, boolean wall, Map<String, Map<String, Object>> users) {
        this.lastCreatedMessage = lastCreatedMessage;
        this.lastUpdated = lastUpdated;
        this.voyageID = voyageID;
        this.displayName = displayName;
        this.wall = wall;
        this.users = users;
    }

    /**
     * Adds chatThread as a new document with a generated ID, then continues in onThreadAdded once
     * the add completes, whether it succeeded or not.
     */
    public static void createChatThread(final ChatThread chatThread, final String uId, final String d_uId, final FirebaseFirestore db, final OnCompleteListener<DocumentReference> listener) {
        db.collection("apps/alicante_baleares/threads")
                .add(chatThread)
                .addOnCompleteListener(task -> onThreadAdded(db, uId, chatThread, d_uId, listener, task));
    }

    private static void onThreadAdded(final FirebaseFirestore db, final String uId, final ChatThread chatThread, final String d_uId, final OnCompleteListener listener, final Task<DocumentReference> task) {
        // If adding the thread fails, nothing else runs and the listener receives the failed add task.
        if (task.isSuccessful()) {
            final String id = task.getResult().getId();

            // register the new thread for both users
            final WriteBatch batch2 = db.batch();
            // Field path threads.<voyageID>.<threadId>, so voyage "v1" and new ID "abc" set
            // threads.v1.abc to 1; the batch is atomic, so if either user document does not exist
            // neither update is applied.
            batch2.update(db.collection("apps/alicante_baleares/users").document(uId), String.format("threads.%s.%s", chatThread.getVoyageID(), id), 1);
            batch2.update(db.collection("apps/alicante_baleares/users").document(d_uId), String.format("threads.%s.%s", chatThread.getVoyageID(), id), 1);

            final Task<Void> task2 = batch2.commit();
            if (null != listener) {
                // The listener receives the add task, which carries the new thread's reference, or a
                // failed task if the commit failed. It runs only after the commit finishes.
                task2.addOnCompleteListener(done -> notifyListener(listener, task, done));
            }
        } else if (null != listener) {
            listener.onComplete(task);
        }
    }

    /**
     * On a successful commit it forwards the original add task, so the caller still gets the new
     * thread's DocumentReference; on a failed commit it hands over a failed task with the commit's
     * exception, or a generic one if there is none.
     */
    private static void notifyListener(final OnCompleteListener listener, final Task<DocumentReference> t1, final Task<Void> t2) {
        if (t2.isSuccessful()) {
            listener.onComplete(t1);
        } else {
            final Exception e = t2.getException();
            listener.onComplete(Tasks.forException(null != e ? e : new Exception("Batch commit did not complete")));
        }
    }

    /**
     * Sets the thread's preview text and timestamp and marks the same message as read for the
     * sending user, all in one update; lastUpdated comes from the device clock and the returned
     * task is not observed.
     */
    public static void updateLastCreatedMessage(final String message, final String uId, final String threadId, final FirebaseFirestore db) {
        final Map<String, Object> updateData = new HashMap<>();
        updateData.put("lastCreatedMessage", message);
        updateData.put("lastUpdated", new Date());
        updateData.put(String.format("users.%s.lastReadMessage", uId), message);

        final DocumentReference docRef = db.document(String.format("apps/alicante_baleares/threads/%s", threadId));
        docRef.update(updateData);
    }

    /**
     * Records message as the last one read by uId, using the message's id and the default
     * Firestore instance.
     */
    public static void updateReadStatus(final String threadId, final String uId, final ChatMessage message) {

        updateLastReadCreatedMessage(message.id, uId, threadId, FirebaseFirestore.getInstance());

    }

    /**
     * Like updateLastCreatedMessage, but leaves lastCreatedMessage unchanged and moves only the
     * user's read marker and lastUpdated.
     */
    public static void updateLastReadCreatedMessage(final String message, final String uId, final String threadId, final FirebaseFirestore db) {

        final Map<String, Object> updateData = new HashMap<>();
        updateData.put("lastUpdated", new Date());
        updateData.put(String.format("users.%s.lastReadMessage", uId), message);

        final DocumentReference docRef = db.document(String.format("apps/alicante_baleares/threads/%s", threadId));

        docRef.update(updateData);
    }

    public String getLastCreatedMessage() {
        return lastCreatedMessage;
    }

    public void setLastCreatedMessage(String lastCreatedMessage) {
        this.lastCreatedMessage = lastCreatedMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVoyageID() {
        return voyageID;
    }

    public void setVoyageID(String voyageID) {
        this.voyageID = voyageID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isWall() {
        return wall;
    }

    public void setWall(boolean wall) {
        this.wall = wall;
    }

    public Map<String, Map<String, Object>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Map<String, Object>> users) {
        this.users = users;
    }
}
