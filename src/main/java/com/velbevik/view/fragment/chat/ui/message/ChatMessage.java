package com.velbevik.view.fragment.chat.ui.message;

import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * A message of a chat thread, mapped from its Firestore document. id is the document's id, which
 * ChatThread records as a user's last read message.
 */
@IgnoreExtraProperties
public class ChatMessage {

    public String id;
}
