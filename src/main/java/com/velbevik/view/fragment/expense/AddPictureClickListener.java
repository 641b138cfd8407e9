/*
 * Package-private click listener that forwards every tap on its view to showAddPicture on the
 * ExpenseEditFragment it was built with.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class AddPictureClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public AddPictureClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showAddPicture();
    }
}
