package com.velbevik.view.trip.dialog;

/**
 * Back on the UI thread once the trip has been reordered.
 */
final class ReorderDoneRunnable implements Runnable {
    private final ReorderTripDialog owner;

    ReorderDoneRunnable(ReorderTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ReorderTripDialog.finishReorder(owner);
    }
}
