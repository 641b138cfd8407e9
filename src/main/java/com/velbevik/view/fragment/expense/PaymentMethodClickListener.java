/*
 * Package-private click listener that forwards every tap on its view to showPaymentPicker on the
 * ExpenseEditFragment it was built with.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class PaymentMethodClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public PaymentMethodClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showPaymentPicker();
    }
}
