/*
 * Completes the Firebase custom-token sign-in started from the chat route. It does nothing once
 * the activity is finishing. On success it subscribes to the cloud messaging topic named after the
 * account id, then opens the chat room. On failure it shows the exception's message, or a fixed
 * registration error string when there is none.
 */
package com.velbevik.view.deeplink;

import com.velbevik.view.fragment.messaging.chat.room.ChatRoomFragment;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velbevik.Navigator;
import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

final class SignInCompleteListener implements OnCompleteListener {

    private final BaseMtripActivity activity;

    public SignInCompleteListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task task) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (task.isSuccessful()) {
            // subscribe to the user's topic for cloud messaging
            Context appContext = activity.getApplicationContext();
            ItemDetails info = AppPreferences.getInstance(appContext).getAccount(appContext);
            // The subscription is skipped for a missing account or an id of zero or below, e.g. id
            // 57 subscribes to topic "57".
            if (info != null && info.id > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(info.id));

            }
            // signed in, the chat opens as it does for a user already signed in
            ChatRoomFragment.show(activity.getSupportFragmentManager());
        } else {
            //display an error
            Exception exception = task.getException();
            if (exception != null) {
                Navigator.showMessage(exception.getMessage(), (FragmentActivity) activity);
            }
            else {
                activity.showMessage(R.string.An_error_occurred_during__registration);
            }
        }

    }

}
