package com.velbevik.view.selection.callback;

/**
 * Told which item of a list the user picked, by its index.
 */
public interface IndexCallback {
    void onIndexSelected(int idx);
}
