/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * One result of a search: its id and position.
 */
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult {

    private final long id;
    private final SKCoordinate location;

    public SKSearchResult(long id, SKCoordinate location) {
        this.id = id;
        this.location = location;
    }

    public long getId() {
        return id;
    }

    public SKCoordinate getLocation() {
        return location;
    }
}
