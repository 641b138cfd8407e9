/*
 * Forwards each click on a floating menu item to the fragment, which picks the action by the
 * clicked view's id.
 */
package com.velbevik.view.fragment.journal.list;

import android.view.View;

import com.velbevik.view.component.FabMenu;

final class FabClickListener implements FabMenu.ActionListener {
    private final JournalListFragment fragment;

    public FabClickListener(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActionClick(View v) {
        fragment.handleFabClick(v);
    }
}
