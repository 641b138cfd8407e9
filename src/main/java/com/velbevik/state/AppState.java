package com.velbevik.state;

import com.velbevik.model.AddSource;

/**
 * Process-wide state of the running screens: where the current place list was opened from.
 */
public final class AppState {

    private static final AppState INSTANCE = new AppState();

    /**
     * Where the place list was opened from; null is read as GUIDE.
     */
    public AddSource addSource;

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }
}
