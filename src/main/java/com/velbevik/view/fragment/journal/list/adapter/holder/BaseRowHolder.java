/*
 * Base for journal entry rows. bind copies the entry's ids and share state into public fields that
 * later clicks read, then sets the row background by edit mode. isEditable uses those copied
 * fields to decide whether the current account may change the entry.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.velbevik.view.fragment.trip.TripViewHelper;
import com.runawaytrips.guides.alicante.R;

class BaseRowHolder extends RecyclerView.ViewHolder {
    private final View parentView;
    protected boolean shared;
    public String localId;
    public int poiId;
    public int creatorId;
    public int shareId;
    protected final int screenWidth;

    protected BaseRowHolder(View itemView) {
        super(itemView);
        parentView = itemView.findViewById(R.id.journalParentCV);
        // Holds the account share id read from AppPreferences once per holder; isEditable compares
        // creatorId against it.
        screenWidth = AppPreferences.getAccountShareId(itemView.getContext());
    }

    protected void bind(JournalEntry entry, boolean isEditMode) {
        this.poiId = entry.poiId;
        this.localId = entry.idLocal;
        this.creatorId = entry.creatorId;
        this.shared = entry.shared;
        this.shareId = entry.idShare;

        // This uses isEditable, so the fields above must be set first. It is true only while
        // editing an entry this account may not change.
        final boolean resetBackground = isEditMode && !isEditable();
        TripViewHelper.setBackgroundByMode(parentView, resetBackground);
    }

    /**
     * Shared entries can only be edited by their creator, and only when the current account is known.
     * @return true if user can edit;
     */
    protected final boolean isEditable() {
        // Example: a shared entry with shareId 10 and account 7 gives true for creatorId 7 and
        // false for creatorId 8. Account 0 gives false. An unshared entry, or shareId 0, gives
        // true.
        return !shared || shareId <= 0 || (screenWidth > 0 && creatorId == screenWidth);
    }
}
