package com.velbevik.dao.services;

import com.velbevik.dao.model.OfflineState;

/**
 * Ties a sync or an import to its owner (a service, or a screen that may finish): isRunning tells
 * whether to go on, updateProgress receives {total, current} steps with a message for the state
 * being worked on (null when the work is not about one guide).
 */
public interface SyncControl extends CancelCheck {

    void updateProgress(double[] progress, String message, OfflineState state);
}
