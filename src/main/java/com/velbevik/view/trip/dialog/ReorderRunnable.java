/*
 * Runs ReorderTripDialog.reorderInBackground for its dialog and passes any Exception to
 * ErrorLogger.log with false, so nothing escapes the thread.
 */
package com.velbevik.view.trip.dialog;

import com.velbevik.tools.ErrorLogger;

/**
 * The reordering itself, run on its own thread.
 */
final class ReorderRunnable implements Runnable {
    private final ReorderTripDialog owner;

    ReorderRunnable(ReorderTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            ReorderTripDialog.reorderInBackground(owner);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
