package com.velbevik.view.fragment.travel.voyage;

/**
 * What the voyage dialogs tell the screen that opened them.
 */
public final class VoyageListeners {

    private VoyageListeners() {
    }

    public interface Listener {
        /**
         * The user's voyages were loaded again; the code is VoyageSync's result (-10 loaded, -500
         * no usable answer, -501 error, -1 screen closing).
         */
        void onMessageCode(int messageCode);
    }
}
