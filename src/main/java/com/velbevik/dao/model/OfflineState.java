package com.velbevik.dao.model;

import com.velbevik.guide.GuideQueries;

/**
 * Snapshot of which offline parts of a guide or trip are on the device, filled in by
 * OfflineManager.computeDownloadStatus and handed to the download steps that install the missing
 * parts.
 */
public final class OfflineState {

    public final String guideId;
    /** The "ghost_city" pseudo guide: a trip without a guide of its own. */
    public final boolean isGhost;
    /** Trip (voyage) id the state was computed for, or -1 for a plain guide. */
    public final int tripId;
    /** The guide is not available to this user: only its free parts can be had. */
    private final boolean unavailable;

    /** The checks below were actually run. */
    public boolean checked;
    public boolean guideReady;
    public boolean metroRoutesReady;
    public boolean streetRoutesReady;
    public boolean picturesReady;
    public boolean extrasReady;
    public boolean mapReady;
    public boolean mediaSynced;
    public boolean weatherReady;
    public boolean upToDate;
    public boolean versionChanged;

    /** Lite guides need no map and only their lite pictures. */
    public boolean liteMode;
    /** The guide update also fetches the media files. */
    public boolean withMedia;
    /** Set by the download while it installs this guide. */
    public boolean running;
    public String guideName;

    /**
     * background tells a background download from a foreground one; what is on the device does not
     * depend on it, so the state keeps nothing of it.
     */
    public OfflineState(String guideId, boolean unavailable, boolean background, int tripId) {
        this.guideId = guideId;
        this.unavailable = unavailable;
        this.tripId = tripId;
        this.isGhost = GuideQueries.isGhostCity(guideId);
    }

    public boolean isTrip() {
        return tripId > 0;
    }

    public boolean isAvailable() {
        return !unavailable;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Every part is installed; whether the installed data is fresh is told by hasUpdate.
     */
    public boolean isComplete() {
        return checked && guideReady && metroRoutesReady && streetRoutesReady && picturesReady
                && extrasReady && mapReady && mediaSynced && weatherReady;
    }

    /**
     * The guide cannot be opened before a download: its content database is missing.
     */
    public boolean isDataRequired() {
        return !checked || !guideReady;
    }

    /**
     * The guide is installed but its data is outdated or was installed by another app version.
     */
    public boolean hasUpdate() {
        return guideReady && (!upToDate || versionChanged);
    }
}
