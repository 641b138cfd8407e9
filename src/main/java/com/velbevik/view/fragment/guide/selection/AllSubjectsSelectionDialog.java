/*
 * Shows a dialog that lists favorite subjects, each with an on/off toggle, plus a display-all
 * switch, and saves the choices to preferences and the subject table. loadData builds SubjectItem
 * rows from the favorite-subjects cursor. reloadSubjects flips the display-all state for every
 * subject. onSubjectClicked saves the one row that SubjectViewHolder has already flipped and
 * redrawn. Both handlers write on a background task, then in onResult tell a
 * SelectionChangeListener parent fragment or, failing that, the activity. Only the display-all
 * path restarts the loader, because it changes every row.
 */
package com.velbevik.view.fragment.guide.selection;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Constants;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class AllSubjectsSelectionDialog extends SubjectSelectionFragment
{
    public interface SelectionChangeListener
    {
        void onSubjectsChanged();
    }

    /**
     * Any dialog already shown under this class's tag is dismissed first, so repeated calls leave
     * a single instance; the class name serves as the fragment tag for both the dismiss and the
     * show.
     */
    public static void showDialog(FragmentManager fragmentManager)
    {
        BaseDialogFragment.dismissExisting(fragmentManager, AllSubjectsSelectionDialog.class.toString());
        final AllSubjectsSelectionDialog _dialog = new AllSubjectsSelectionDialog();
        _dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        _dialog.setArguments(new Bundle());
        _dialog.show(fragmentManager, AllSubjectsSelectionDialog.class.toString());
    }

    @Override
    public final Object loadData()
    {
        return queryAllSubjects();
    }

    @Override
    final void reloadSubjects()
    {
        // The bulk change runs off the main thread, and onResult runs once compute has returned;
        // compute catches every exception itself, so none escapes it.
        TaskRunner.execute(new BackgroundTask<Void>()
        {
            @Override
            public final Void compute() throws Exception
            {
                return saveDisplayAllFlag();
            }

            @Override
            public final void onResult(Void unused)
            {
                super.onResult(unused);

                // When isActivityGone reports true, the callback stops before it reaches the
                // listener or the loader manager.
                if (AllSubjectsSelectionDialog.this.isActivityGone()) {
                    return;
                }

                // A parent fragment that implements SelectionChangeListener takes precedence; the
                // activity is asked only when the parent is not one, so at most one listener is
                // told.
                Object parent = getParentFragment();
                if (parent instanceof SelectionChangeListener) {
                    final SelectionChangeListener listener = (SelectionChangeListener) parent;
                    listener.onSubjectsChanged();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionChangeListener) {
                        final SelectionChangeListener listener = (SelectionChangeListener) activity;
                        listener.onSubjectsChanged();
                    }
                }

                // Restarting the loader reruns queryAllSubjects, so every row is rebuilt from the
                // database after the bulk write instead of keeping its stale selectedByUser value.
                getLoaderManager().restartLoader(getLoaderId(), null, AllSubjectsSelectionDialog.this);
            }

            private Void saveDisplayAllFlag()
            {
                try {
                    // The field is toggled here, on the background thread, and then stored; for
                    // example, true becomes false, DISPLAY_ALL_PARAM is saved as false and false
                    // is passed to setAllSelectedByUser. A failure is logged, and null is still
                    // returned.
                    displayAll = !displayAll;
                    AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", displayAll);
                    GuideSubject.setAllSelectedByUser(displayAll, DatabaseHelper.getInstance(getContext()));
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                return null;
            }
        });
    }

    @Override
    public final void onSubjectClicked(final SubjectItem item)
    {
        // A null item, or an activity that isActivityGone reports gone, ends the click without any
        // write.
        if (isActivityGone() || item == null) {
            return;
        }

        // The row was already flipped and redrawn by the view holder, so this task only saves the
        // new value and does not restart the loader.
        TaskRunner.execute(new BackgroundTask<Void>()
        {
            @Override
            public final Void compute() throws Exception
            {
                return saveSubjectSelection();
            }

            @Override
            public final void onResult(Void unused)
            {
                super.onResult(unused);

                if (AllSubjectsSelectionDialog.this.isActivityGone()) {
                    return;
                }

                Object parent = getParentFragment();
                if (parent instanceof SelectionChangeListener) {
                    final SelectionChangeListener listener = (SelectionChangeListener) parent;
                    listener.onSubjectsChanged();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof SelectionChangeListener) {
                        final SelectionChangeListener listener = (SelectionChangeListener) activity;
                        listener.onSubjectsChanged();
                    }
                }
            }

            private Void saveSubjectSelection()
            {
                try {
                    // Any single change stores false under DISPLAY_ALL_PARAM, so the next
                    // onViewCreated sets displayAll to false. The in-memory displayAll field is
                    // not changed here.
                    AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", false);
                    GuideSubject.setSelectedByUser(item.selectedByUser, item.id, DatabaseHelper.getInstance(getContext()));
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                return null;
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private ArrayList<SubjectItem> queryAllSubjects()
    {
        final ArrayList<SubjectItem> subjects = new ArrayList<>();
        // try-with-resources closes a non-null cursor. A null cursor fails the loop test on its
        // first check and gives an empty list.
        try (final Cursor cursor = GuideSubject.getFavoriteSubjects(false, DatabaseHelper.getInstance(getContext()))) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    final int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    // Subjects with ids at or above 900000 never become rows.
                    if (subjectId >= 900000) {
                        continue;
                    }
                    final SubjectItem subject = new SubjectItem();
                    subject.symbol = StringUtils.defaultIfEmpty(Database.getString(cursor, "ZSYMBOL"), Constants.DEFAULT_SYMBOL);
                    subject.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                    subject.id = subjectId;
                    // Color.parseColor throws on a malformed color string; the inner catch logs it
                    // and drops only that row, so the loop goes on with the next one.
                    subject.color = Color.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"));
                    subject.secondaryColor = Color.WHITE;
                    // Only the integer 1 counts as selected; 0 or any other value gives false.
                    subject.selectedByUser = Database.getInt(cursor, "ZIS_SELECTED_BY_USER") == 1;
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
}
