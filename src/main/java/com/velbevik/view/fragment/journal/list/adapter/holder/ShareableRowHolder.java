/*
 * Base for rows that may have a share button, which shows only outside edit mode on shareable
 * rows.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

abstract class ShareableRowHolder extends DateRowHolder {
    protected final View shareButton;

    protected ShareableRowHolder(View itemView) {
        super(itemView);
        shareButton = itemView.findViewById(R.id.shareBtn);

        // isShareable is called during construction, before subclass fields are set, so
        // implementations must not depend on them. The null check covers layouts without shareBtn.
        if (!isShareable() && shareButton != null)
            shareButton.setVisibility(View.GONE);
    }

    @Override
    protected void bind(JournalEntry journalEntry, boolean isEditMode) {
        super.bind(journalEntry, isEditMode);
        if (isShareable() && shareButton != null)
            shareButton.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
    }

    protected abstract boolean isShareable();
}
