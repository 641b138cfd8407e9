/*
 * Forwards clicks on the currency button to the edit fragment it was built with, which opens the
 * currency picker dialog.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class CurrencyClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public CurrencyClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showCurrencyPicker();
    }
}
