/*
 * Adds the creator and sync views of a journal row, found once in the constructor, and resolves
 * the main and ultra light grey colors once per holder. bind itself only runs BaseRowHolder's
 * binding.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

class JournalRowHolder extends BaseRowHolder {
    private final TextView creatorNameView;
    private final TextView creatorIconView;
    private final TextView syncIconView;
    private final View creatorLayout;
    protected final int mainColor;
    protected final int lightGreyColor;

    protected JournalRowHolder(View itemView) {
        super(itemView);

        creatorNameView = itemView.findViewById(R.id.creatorNameTV);
        creatorIconView = itemView.findViewById(R.id.iconCreatorTV);
        syncIconView = itemView.findViewById(R.id.iconSyncTV);

        // Resolved here once, so later work on this holder needs no resource lookup.
        mainColor = ContextCompat.getColor(itemView.getContext(), R.color.mainColor);
        lightGreyColor = ContextCompat.getColor(itemView.getContext(), R.color.ultraLightGreyColor);

        creatorLayout = itemView.findViewById(R.id.userCreatorCL);
    }

    @Override
    protected void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);
    }
}
