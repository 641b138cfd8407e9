/*
 * Passes every click on the view it is attached to to the held activity's onClickButtonRetry
 * method.
 */
package com.velbevik.view.trip;

import android.view.View;

final class ClickListener implements View.OnClickListener {

    private final LoadTripActivity activity;

    public ClickListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onClickButtonRetry();
    }
}
