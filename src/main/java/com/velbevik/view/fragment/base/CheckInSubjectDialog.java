package com.velbevik.view.fragment.base;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;

import java.util.ArrayList;

/**
 * Check-in: the selected guide's accommodation subjects; the one picked opens its POI list, where
 * the stay is checked in.
 */
public class CheckInSubjectDialog extends BaseDialogFragment {

    @Override
    public ArrayList<GuideSubject> loadSubjects() {
        return GuideSubject.getSubjects(DatabaseHelper.getInstance(requireContext()));
    }

    @Override
    public void onItemClicked(int subjectId) {
        Navigator.openPoiList(subjectId, requireActivity());
        dismiss();
    }
}
