package com.velbevik.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the broadcast intents of the reminder receivers. The id is part of the intent's data, so
 * that the alarms of two voyages (or transports) are distinct PendingIntents and each can be
 * cancelled by rebuilding its intent; it is also carried as the VOYAGE_ID extra.
 */
final class ReceiverIntentFactory {

    private ReceiverIntentFactory() {
    }

    static Intent create(int id, String action, Class<?> receiver, Context context) {
        Intent intent = new Intent(context, receiver);
        intent.setAction(action);
        intent.setData(Uri.parse("reminder://" + context.getPackageName() + "/" + id));
        intent.putExtra("VOYAGE_ID", id);
        return intent;
    }
}
