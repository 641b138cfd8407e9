package com.velbevik.view.fragment.guide;

/**
 * Host side of the app's dialogs and notification events. Each call carries the dialog or event
 * code, its data string and an optional object (for notifications, the intent that opened the
 * screen).
 */
public interface DialogListener {

    /**
     * First (negative) button of a two-button dialog, or a notification being dropped.
     */
    void onBroadcast(int code, String data, Object info);

    /**
     * Second (positive) button of a dialog, or a notification being opened.
     */
    void handleEvent(int code, String data, Object info);

    /**
     * The dialog went away without a button.
     */
    void forwardEvent(int code, String data, Object info);

    /**
     * A dialog without data asks for its action, for example the location dialogs; the host
     * passes it on to whoever runs that action.
     */
    void dispatchAction(int code);

    /**
     * The dialog was cancelled with back or a touch outside.
     */
    void onCancel(int code);
}
