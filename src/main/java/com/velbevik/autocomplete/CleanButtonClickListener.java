/*
 * Click handler for the input's clear button; it hides the controller's result list and
 * attribution view.
 */
package com.velbevik.autocomplete;

import android.view.View;

final class CleanButtonClickListener implements View.OnClickListener {
    private final AutoCompleteController controller;

    @Override
    public final void onClick(View view) {
        controller.setResultsVisibility(View.GONE);
    }

    public CleanButtonClickListener(AutoCompleteController _controller) {
        controller = _controller;
    }
}
