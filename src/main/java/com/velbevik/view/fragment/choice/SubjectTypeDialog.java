/*
 * Reuses DateSubjectDialog's rows, taps and location handling, but lists the sort keys of one
 * subject type taken from its arguments instead of those of a subject id.
 */
package com.velbevik.view.fragment.choice;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.view.fragment.base.BaseDialogFragment;

public class SubjectTypeDialog extends DateSubjectDialog {

    private String subjectType;

    /**
     * Unlike the parent's show, no subject id or dialog style is set here, so currentSubject stays
     * 0.
     */
    public static void show(final String subjectType, final FragmentManager manager) {
        BaseDialogFragment.dismissExisting(manager, SubjectTypeDialog.class.toString());
        SubjectTypeDialog dialog = new SubjectTypeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("subject_type", subjectType);
        dialog.setArguments(bundle);
        dialog.show(manager, SubjectTypeDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Relies on arguments set by show; getArguments is not checked for null here.
        subjectType = bundle.getString("subject_type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subjectType = null;
    }

    @Override
    protected final Cursor queryCursor() {
        return GuideSubject.getSortKeysOfType(DatabaseHelper.getInstance(getContext()), subjectType);
    }

}
