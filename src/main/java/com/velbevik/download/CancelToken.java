package com.velbevik.download;

/**
 * Cancel flag shared between a download and the install steps it runs: each step polls isActive
 * between units of work and stops once the download has been cancelled.
 */
public final class CancelToken {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isActive() {
        return !cancelled;
    }
}
