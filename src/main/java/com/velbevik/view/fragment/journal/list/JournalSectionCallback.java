/*
 * Tells the sticky header decoration where a new section starts and which title to draw. It does
 * this by comparing the section keys of adjacent entries read from the fragment's recycler
 * adapter.
 */
package com.velbevik.view.fragment.journal.list;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.journal.model.JournalEntry;

final class JournalSectionCallback implements StickyHeaderDecoration.SectionCallback {

    final JournalListFragment fragment;

    JournalSectionCallback(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean isSectionStart(int position) {
        RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }

        // Position 0, or anything below it, always starts a section.
        if (position <= 0) {
            return true;
        }
        JournalAdapter journalAdapter = (JournalAdapter) adapter;
        JournalEntry entry = journalAdapter.getEntry(position);
        if (entry == null) {
            return false;
        }
        JournalEntry previous = journalAdapter.getEntry(position - 1);
        if (previous == null) {
            return true;
        }
        // An entry that follows one with a blank key never starts a section, even if its own key
        // is set.
        if (StringUtils.isBlank(previous.sectionKey)) {
            return false;
        }
        // Keys are compared ignoring case, so "Day 1" followed by "day 1" stays in one section,
        // while "Day 1" followed by "Day 2" starts a new one.
        if (!previous.sectionKey.equalsIgnoreCase(entry.sectionKey)) {
            return true;
        }
        return false;
    }

    @Override
    public final CharSequence getSectionTitle(int position) {
        RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
        if (adapter == null) {
            return "";
        }
        JournalEntry e = ((JournalAdapter) adapter).getEntry(position);
        if (e == null) {
            return "";
        }
        // The key is returned as is, so an entry without a key yields null.
        return e.sectionKey;
    }
}
