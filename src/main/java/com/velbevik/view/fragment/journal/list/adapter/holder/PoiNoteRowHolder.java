/*
 * A note row with an optional title header and a subject icon. The constructor lets subclasses
 * choose the item click handler through attachClickListener. bind is final, so every subclass
 * shows the title, note and delete button the same way. createdAt is kept so that code in this
 * package can read it after binding.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public class PoiNoteRowHolder extends DateRowHolder {
    long createdAt;

    private final View deleteButton;
    private final TextView noteView;
    private final TextView titleView;
    private final ViewGroup headerLayout;
    private final IconTextView subjectIcon;

    public PoiNoteRowHolder(View itemView, RowListener listener) {
        super(itemView);
        // Called before the view fields below are set, so an override must not use them.
        attachClickListener(itemView, listener);

        subjectIcon = itemView.findViewById(R.id.iconSubjectIV);
        // The typeface is set once here, since it does not depend on the entry.
        subjectIcon.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext()));

        deleteButton = itemView.findViewById(R.id.deleteBtn);

        headerLayout = itemView.findViewById(R.id.headerLL);
        titleView = itemView.findViewById(R.id.titleTV);
        noteView = itemView.findViewById(R.id.noteTV);

        deleteButton.setOnClickListener(
                new PoiNoteDeleteListener(this, listener)
        );
    }

    public void attachClickListener(View itemView, RowListener listener) {
        itemView.setOnClickListener(new PoiNoteClickListener(this, listener));
    }

    @Override
    public final void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);

        this.createdAt = entry.createdAt;

        subjectIcon.setText(entry.subjectIcon);

        final String title = entry.title;
        ViewUtils.setText(titleView, title);
        // The header shows only for a non-empty title. Otherwise GONE hides it, so it takes no
        // space.
        if (!StringUtils.isEmpty(title))
            headerLayout.setVisibility(View.VISIBLE);
        else
            headerLayout.setVisibility(View.GONE);

        ViewUtils.setText(noteView, entry.text);

        if (isEditMode && isEditable())
            deleteButton.setVisibility(View.VISIBLE);
        else
            deleteButton.setVisibility(View.GONE);
    }
}
