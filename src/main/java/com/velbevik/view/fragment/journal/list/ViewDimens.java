package com.velbevik.view.fragment.journal.list;

/**
 * Sizes of the journal list, in pixels.
 */
final class ViewDimens {
    /** How far the list must be pulled down to start a sync. */
    static final int SYNC_TRIGGER_DISTANCE = 300;

    private ViewDimens() {
    }
}
