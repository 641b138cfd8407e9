/*
 * Adds a date line to entry rows and fills it from the entry's dateText after the base binding.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

class DateRowHolder extends JournalRowHolder {
    private final TextView dateView;

    protected DateRowHolder(View itemView) {
        super(itemView);
        dateView = itemView.findViewById(R.id.dateTV);
    }

    @Override
    protected void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);
        if (!StringUtils.isEmpty(entry.dateText)) {
            dateView.setText(entry.dateText);
            dateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date's space, so rows with and without a date
            // keep the same layout.
            dateView.setVisibility(View.INVISIBLE);
        }
    }
}
