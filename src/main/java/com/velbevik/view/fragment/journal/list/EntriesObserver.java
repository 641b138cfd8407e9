/*
 * Relays each change of the view model's entry list to the fragment, together with the adapter it
 * was built with, so the fragment can submit the new list to that adapter.
 */
package com.velbevik.view.fragment.journal.list;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;

final class EntriesObserver implements Observer {
    private final JournalListFragment fragment;
    private final JournalAdapter adapter;

    public EntriesObserver(JournalListFragment fragment, JournalAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onChanged(Object data) {
        // The value is cast unchecked to ArrayList; a null value is passed on and onEntriesChanged
        // ignores it.
        fragment.onEntriesChanged(adapter, (ArrayList) data);
    }
}
