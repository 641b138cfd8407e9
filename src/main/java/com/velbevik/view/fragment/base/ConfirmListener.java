package com.velbevik.view.fragment.base;

/**
 * Host of a choice dialog: gets the chosen entry under the dialog's request code.
 */
public interface ConfirmListener {

    void onMenuAction(int requestCode, int itemId);
}
