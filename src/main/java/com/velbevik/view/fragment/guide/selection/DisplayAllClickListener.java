package com.velbevik.view.fragment.guide.selection;

import android.view.View;

/**
 * Display-all button of the subject check lists: flips and stores the display-all flag.
 */
final class DisplayAllClickListener implements View.OnClickListener {
    private final SubjectSelectionFragment fragment;

    DisplayAllClickListener(SubjectSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.reloadSubjects();
    }
}
