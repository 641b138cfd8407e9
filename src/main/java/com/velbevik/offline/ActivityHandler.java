package com.velbevik.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler of a BaseMainMtripActivity. An empty message shows the progress with that
 * code, what 346 hides the progress whose code is in arg1, and what 310289 shows the dialog
 * described by the message's bundle. Messages arriving after the activity is finishing or gone are
 * dropped.
 */
public final class ActivityHandler extends Handler {

    public WeakReference<BaseMainMtripActivity> activityRef;

    public ActivityHandler(BaseMainMtripActivity activity) {
        super(Looper.getMainLooper());
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        WeakReference<BaseMainMtripActivity> ref = activityRef;
        BaseMainMtripActivity activity = ref != null ? ref.get() : null;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (msg.what == 310289) {
            showDialog(activity, msg.getData());
        } else if (activity instanceof BaseParseActivity) {
            if (msg.what == 346) {
                ((BaseParseActivity) activity).onHideProgress(msg.arg1);
            } else {
                ((BaseParseActivity) activity).onShowProgress(msg.what);
            }
        }
    }

    /**
     * The negative button only closes the dialog. The positive one is the retry: it goes to
     * onErrorDialogAction, or to handleEvent for activities outside BaseMtripActivity.
     */
    private static void showDialog(final BaseMainMtripActivity activity, Bundle args) {
        final int id = args.getInt("id");
        final String data = args.getString("data");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(args.getString("text"))
                .setCancelable(args.getBoolean("cancelable", true))
                .setNegativeButton(args.getString("btnNegativeTxt"), null)
                .setPositiveButton(args.getString("btnPositiveTxt"), (dialog, which) -> {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity instanceof BaseMtripActivity) {
                        ((BaseMtripActivity) activity).onErrorDialogAction(id, data, null);
                    } else {
                        activity.handleEvent(id, data, null);
                    }
                });
        builder.show();
    }
}
