package com.velbevik.view.fragment.base;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;

import java.util.ArrayList;

/**
 * Check-in: the selected guide's accommodation subjects; the one picked offers its places to check in at
 * (CheckInPlaceDialog).
 */
public class CheckInSubjectDialog extends BaseSubjectListFragment {

    @Override
    public ArrayList<GuideSubject> loadSubjects() {
        return GuideSubject.getSubjects(DatabaseHelper.getInstance(requireContext()));
    }

    @Override
    public void onItemClicked(int subjectId) {
        CheckInPlaceDialog.show(subjectId, getParentFragmentManager());
        dismiss();
    }
}
