/*
 * Package-private click listener that forwards every tap on its view to showDatePicker on the
 * ExpenseEditFragment it was built with.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class DateClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public DateClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showDatePicker();
    }
}
