/*
 * Lists subjects of one type and reports the id of the one tapped. The type is the string given to
 * showDialog, stored in the arguments under KY_DATA. loadSubjects reads that string back, queries
 * the matching subjects and builds GuideSubject rows that also carry ZPOSITION as rank; loadData
 * just returns that list. onItemClicked passes the id on and then closes the dialog.
 */
package com.velbevik.view.fragment.guide.selection;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.tools.Constants;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.BaseSubjectListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Dialog with a list of subjects; the picked one is reported to the parent fragment or activity.
 */
public class SubjectListDialog extends BaseSubjectListFragment
{
    public interface SubjectPickListener
    {
        void onSubjectChosen(int selectedSubjectId);
    }

    /**
     * loadSubjects reads data back from these arguments under KY_DATA, so an instance created
     * without this method has no arguments to query with. The "facebook-session" flag is stored as
     * well.
     */
    public static void showDialog(FragmentManager fm, String data)
    {
        BaseDialogFragment.dismissExisting(fm, SubjectListDialog.class.toString());
        SubjectListDialog object = new SubjectListDialog();
        object.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle bundle = new Bundle();
        bundle.putBoolean("facebook-session", true);
        bundle.putString("KY_DATA", data);
        object.setArguments(bundle);
        object.show(fm, SubjectListDialog.class.toString());
    }

    @Override
    public final Object loadData()
    {
        return loadSubjects();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final ArrayList<GuideSubject> loadSubjects()
    {
        final ArrayList<GuideSubject> subjects = new ArrayList<>();

        // getSubjectsOfType gets the KY_DATA string. An exception from getArguments or the query,
        // thrown while opening the resource, is caught by the outer catch and the list comes back
        // empty. A null cursor also gives an empty list.
        try (final Cursor cursor = GuideSubject.getSubjectsOfType(getArguments().getString("KY_DATA"), DatabaseHelper.getInstance(getContext()))) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    final int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    // Ids at or above 900000 are skipped before any other column is read.
                    if (subjectId >= 900000) {
                        continue;
                    }
                    String colorString = Database.getString(cursor, "ZA_MAINCOLOR");
                    String symbol = Database.getString(cursor, "ZSYMBOL");
                    GuideSubject subject = new GuideSubject();
                    if (StringUtils.isEmpty(symbol)) {
                        symbol = Constants.DEFAULT_SYMBOL;
                    }
                    subject.symbol = symbol;
                    subject.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                    subject.id = subjectId;
                    // A malformed color string makes parseColor throw; only this row is dropped
                    // and logged.
                    subject.color = Color.parseColor(colorString);
                    subject.secondaryColor = Color.WHITE;
                    // Of the subject dialogs shown, only this one fills rank, from ZPOSITION.
                    subject.rank = Database.getInt(cursor, "ZPOSITION");
                    subjects.add(subject);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return subjects;
    }

    @Override
    public final void onItemClicked(int subjectId)
    {
        // Once isActivityGone reports true, no listener is called and the dialog is not dismissed.
        if (isActivityGone()) {
            return;
        }

        // A SubjectPickListener parent fragment takes precedence over the activity, so at most one
        // of them receives the id.
        Object parent = getParentFragment();
        if (parent instanceof SubjectPickListener) {
            final SubjectPickListener listener = (SubjectPickListener) parent;
            listener.onSubjectChosen(subjectId);
        } else {
            Activity activity = getActivity();
            if (activity instanceof SubjectPickListener) {
                final SubjectPickListener listener = (SubjectPickListener) activity;
                listener.onSubjectChosen(subjectId);
            }
        }

        // The dialog is dismissed after the listener step, even when neither host implements
        // SubjectPickListener.
        dismiss();
    }
}
