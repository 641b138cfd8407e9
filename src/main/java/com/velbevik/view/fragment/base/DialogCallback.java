package com.velbevik.view.fragment.base;

/**
 * Fragment side of the app's dialogs: the two buttons and the dismissal, each with the dialog
 * code, its data string and an optional object.
 */
public interface DialogCallback {

    /**
     * Second button, for example "try again".
     */
    void onDialogAlternative(int dialogId, String data, Object extra);

    /**
     * First button, for example "Settings" or "OK".
     */
    void onDialogConfirm(int dialogId, String data, Object extra);

    void onDialogDismiss(int dialogId, String data, Object extra);
}
