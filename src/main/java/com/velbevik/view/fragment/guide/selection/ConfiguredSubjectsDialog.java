/*
 * Shows a dialog that lists the subjects from the guide-screen cursor, each with an on/off toggle,
 * plus a display-all switch, and saves the choices to preferences and the subject table.
 * querySubjects fills the list through loadData. reloadSubjects inverts displayAll for all
 * subjects and then reloads. onSubjectClicked saves the single row that the view holder has
 * already flipped. After either background write, onResult tells a SubjectsUpdateListener parent
 * fragment or, failing that, the activity. Only the bulk path restarts the loader.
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

public class ConfiguredSubjectsDialog extends SubjectSelectionFragment
{
    public interface SubjectsUpdateListener
    {
        void onSubjectsUpdated();
    }

    /**
     * The class name is the tag both for dismissing an earlier instance and for showing this one,
     * so at most one of these dialogs stays open. The arguments bundle is empty.
     */
    public static void showDialog(FragmentManager fragmentManager)
    {
        BaseDialogFragment.dismissExisting(fragmentManager, ConfiguredSubjectsDialog.class.toString());
        final ConfiguredSubjectsDialog _dialog = new ConfiguredSubjectsDialog();
        _dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        _dialog.setArguments(new Bundle());
        _dialog.show(fragmentManager, ConfiguredSubjectsDialog.class.toString());
    }

    @Override
    public final Object loadData()
    {
        return querySubjects();
    }

    @Override
    final void reloadSubjects()
    {
        // The preference and database writes run on a background task; compute catches its own
        // exceptions, so it always returns null.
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

                // When isActivityGone reports true, nothing else runs: no listener call and no
                // loader restart.
                if (ConfiguredSubjectsDialog.this.isActivityGone()) {
                    return;
                }

                // A SubjectsUpdateListener parent fragment is preferred; the activity is tried
                // only when the parent does not implement the interface, so no more than one is
                // notified.
                Object parent = getParentFragment();
                if (parent instanceof SubjectsUpdateListener) {
                    final SubjectsUpdateListener listener = (SubjectsUpdateListener) parent;
                    listener.onSubjectsUpdated();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof SubjectsUpdateListener) {
                        final SubjectsUpdateListener listener = (SubjectsUpdateListener) activity;
                        listener.onSubjectsUpdated();
                    }
                }

                // A bulk change touches every row, so the loader is restarted and querySubjects
                // rebuilds each row's selectedByUser from the database.
                getLoaderManager().restartLoader(getLoaderId(), null, ConfiguredSubjectsDialog.this);
            }

            private Void saveDisplayAllFlag()
            {
                try {
                    // displayAll is inverted before it is saved, so the preference and
                    // setAllSelectedByUser get the new value; for example, false becomes true, and
                    // true is stored and applied. An exception is logged and the method still
                    // returns null.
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
        // Clicks with a null item, or while isActivityGone reports true, are ignored without
        // writing anything.
        if (isActivityGone() || item == null) {
            return;
        }

        // The view holder has already flipped item.selectedByUser and redrawn the row, so this
        // only saves it; the loader is not restarted.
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

                if (ConfiguredSubjectsDialog.this.isActivityGone()) {
                    return;
                }

                Object parent = getParentFragment();
                if (parent instanceof SubjectsUpdateListener) {
                    final SubjectsUpdateListener listener = (SubjectsUpdateListener) parent;
                    listener.onSubjectsUpdated();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof SubjectsUpdateListener) {
                        final SubjectsUpdateListener listener = (SubjectsUpdateListener) activity;
                        listener.onSubjectsUpdated();
                    }
                }
            }

            private Void saveSubjectSelection()
            {
                try {
                    // Changing one subject stores false under DISPLAY_ALL_PARAM, which the next
                    // onViewCreated reads back into displayAll. The current field value stays as
                    // it is until then.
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
    private ArrayList<SubjectItem> querySubjects()
    {
        final ArrayList<SubjectItem> subjects = new ArrayList<>();
        // try-with-resources closes the cursor; a null cursor stops the loop at once and the
        // method returns an empty list.
        try (final Cursor cursor = GuideSubject.getGuideScreenCursor(DatabaseHelper.getInstance(getContext()))) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    final int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    // Subjects with ids at or above 900000 are dropped before any other column is
                    // read.
                    if (subjectId >= 900000) {
                        continue;
                    }

                    String colorString = Database.getString(cursor, "ZA_MAINCOLOR");
                    String symbol = Database.getString(cursor, "ZSYMBOL");
                    final SubjectItem subject = new SubjectItem();
                    subject.symbol = !StringUtils.isEmpty(symbol) ?
                            symbol : Constants.DEFAULT_SYMBOL;
                    subject.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                    subject.id = subjectId;
                    // parseColor throws on a malformed color string; the inner catch logs it and
                    // skips just this row.
                    subject.color = Color.parseColor(colorString);
                    subject.secondaryColor = Color.WHITE;
                    // selectedByUser is true only when the column holds exactly 1.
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
