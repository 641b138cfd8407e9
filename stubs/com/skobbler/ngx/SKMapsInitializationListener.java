/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 */
package com.skobbler.ngx;

public interface SKMapsInitializationListener {

    void onLibraryInitialized(boolean isInitialized);
}
