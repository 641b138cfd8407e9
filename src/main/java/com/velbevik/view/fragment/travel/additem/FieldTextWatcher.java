/*
 * Title watcher that rechecks submit state after every change by calling updateSubmitState; the
 * before and during callbacks do nothing, so validation sees the final text.
 */
package com.velbevik.view.fragment.travel.additem;

import android.text.Editable;
import android.text.TextWatcher;

final class FieldTextWatcher implements TextWatcher {

    final AddTravelItemFragment fragment;

    FieldTextWatcher(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // no action
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // no action
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        fragment.updateSubmitState();
    }
}
