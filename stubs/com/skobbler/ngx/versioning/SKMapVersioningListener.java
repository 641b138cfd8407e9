/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 */
package com.skobbler.ngx.versioning;

public interface SKMapVersioningListener {

    void onMapVersionSet(int newVersion);

    void onNewVersionDetected(int latestVersion);

    void onNoNewVersionDetected();

    void onVersionFileDownloadTimeout();
}
