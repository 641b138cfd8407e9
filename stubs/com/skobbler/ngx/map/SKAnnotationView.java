/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * The Android view drawn for an annotation, with the identifier under which it is reused.
 */
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {

    private View view;
    private String reuseIdentifierWithId;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getReuseIdentifierWithId() {
        return reuseIdentifierWithId;
    }

    public void setReuseIdentifierWithId(String reuseIdentifierWithId) {
        this.reuseIdentifierWithId = reuseIdentifierWithId;
    }
}
