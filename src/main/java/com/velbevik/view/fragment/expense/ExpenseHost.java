package com.velbevik.view.fragment.expense;

/** A parent fragment or activity told when ExpenseEditFragment has filled its form. */
public interface ExpenseHost {
    void onExpenseLoaded();
}
