/*
 * Shows a full-screen dialog built in code: a message list above an input row. After the view is
 * made, a background task loads the main voyage from the local database. Its id then names the
 * Firestore thread, which is listened to in createdAt order; each update replaces the list's
 * contents. Sending writes the text, a sender id and the time to the same collection, and needs a
 * signed-in Firebase user and a loaded voyage. onDestroyView removes the listener and drops the
 * adapter, which the voyage callback and send both check.
 */
package com.velbevik.view.fragment.messaging.chat.room;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat room of the main voyage, for a user signed in to Firebase: it lists the voyage's thread,
 * oldest first, as it changes; messages written here are added to the thread.
 */
public class ChatRoomFragment extends BaseDialogFragment {

    /**
     * Prefix of the Firestore path that messages() completes: for voyage 12 it gives THREADS +
     * "12/messages".
     */
    private static final String THREADS = "apps/alicante_baleares/threads/";

    private ArrayAdapter<String> adapter;
    /**
     * -1 until the voyage is loaded; send refuses any id of 0 or below, so nothing is written
     * before then.
     */
    private int voyageId = -1;
    /**
     * Set only once the voyage has loaded and the view still exists, so it stays null if the view
     * closes first.
     */
    private ListenerRegistration registration;

    public static void show(FragmentManager fragmentManager) {
        // Showing a dialog after the state is saved would make the commit throw, so the call does
        // nothing then.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The class's toString is the tag for both the dismissal and the show, so an earlier copy
        // shown with it can be found again.
        dismissExisting(fragmentManager, ChatRoomFragment.class.toString());
        ChatRoomFragment dialog = new ChatRoomFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, ChatRoomFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        // Messages arrive oldest first, so filling from the bottom keeps the newest next to the
        // input row.
        listView.setStackFromBottom(true);
        LinearLayout inputRow = new LinearLayout(context);
        final EditText messageView = new EditText(context);
        messageView.setHint(R.string.Write_your_message);
        Button sendButton = new Button(context);
        sendButton.setText(android.R.string.ok);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageView.getText().toString().trim();
                // The field is cleared only when send accepts the text, so a refused message stays
                // there to be sent again.
                if (!StringUtils.isEmpty(text) && send(text)) {
                    messageView.setText("");
                }
            }
        });
        // Zero width with weight 1 gives the text field all the width the button leaves.
        inputRow.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        inputRow.addView(sendButton);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(inputRow);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context is taken while the fragment is attached, so compute does not
        // need the fragment later.
        final Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<ItineraryDay>() {
            @Override
            protected ItineraryDay compute() throws Exception {
                return VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(ItineraryDay voyage) {
                // A null adapter means the view was destroyed while the query ran; no listener is
                // registered then, so nothing is left to remove.
                if (voyage != null && adapter != null) {
                    voyageId = voyage.voyageId;
                    registration = messages().orderBy("createdAt").addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                            // The snapshot is null when the listener reports an error; the list
                            // then keeps what it last showed.
                            if (snapshot == null) {
                                return;
                            }
                            // Each snapshot holds the whole ordered result, so the list is rebuilt
                            // rather than appended to.
                            adapter.clear();
                            for (DocumentSnapshot message : snapshot.getDocuments()) {
                                adapter.add(message.getString("text"));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the registration stops snapshot events from reaching the adapter, which is
        // dropped next.
        if (registration != null) {
            registration.remove();
        }
        adapter = null;
    }

    private boolean send(String text) {
        // Refuses when signed out of Firebase, before the voyage id is known, or after the view is
        // destroyed.
        if (FirebaseAuth.getInstance().getCurrentUser() == null || voyageId <= 0 || adapter == null) {
            return false;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("text", text);
        // The sender id comes from the app's preferences, not from the Firebase user.
        message.put("senderId", AppPreferences.getAccountShareId(requireContext()));
        // The device clock's time is stored under createdAt, the field the listener sorts on.
        message.put("createdAt", new Date());
        // The write is started but its outcome is not awaited; true only means it was requested.
        messages().add(message);
        return true;
    }

    private CollectionReference messages() {
        return FirebaseFirestore.getInstance().collection(THREADS + voyageId + "/messages");
    }
}
