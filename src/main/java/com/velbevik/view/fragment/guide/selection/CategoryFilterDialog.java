/*
 * Shows a dialog of plain subject categories, using BaseSubjectListFragment's list and an
 * AsyncTaskLoader. onCreateLoader returns a loader that queries subjects of type 2. The loader
 * skips rows with ids at or above 900000 and rows whose ZTYPE is one of seven special types, and
 * turns the rest into GuideSubject objects. onStartLoading forces a load every time the loader
 * starts, so the query runs again rather than reusing an earlier result.
 */
package com.velbevik.view.fragment.guide.selection;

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

public class CategoryFilterDialog extends BaseSubjectListFragment
{
    /**
     * Any instance already shown under this class tag is replaced. The only argument is a true
     * flag under "facebook-session", and no data key is set, so the query below depends on nothing
     * passed in.
     */
    public static void showDialog(final FragmentManager fragmentManager)
    {
        BaseDialogFragment.dismissExisting(fragmentManager, CategoryFilterDialog.class.toString());
        CategoryFilterDialog dlg = new CategoryFilterDialog();
        dlg.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle bundle = new Bundle();
        bundle.putBoolean("facebook-session", true);
        dlg.setArguments(bundle);
        dlg.show(fragmentManager, CategoryFilterDialog.class.toString());
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<GuideSubject>> onCreateLoader(int id, Bundle args)
    {
        return new androidx.loader.content.AsyncTaskLoader<ArrayList<GuideSubject>>(getActivity())
        {
            @Override
            public final ArrayList<GuideSubject> loadInBackground()
            {
                return queryFilteredSubjects();
            }

            @SuppressWarnings("ConstantConditions")
            private ArrayList<GuideSubject> queryFilteredSubjects()
            {
                final ArrayList<GuideSubject> result = new ArrayList<>();

                // Subjects come from getSubjectCursorByType with 2. try-with-resources closes the
                // cursor, and a null cursor gives an empty list.
                try (final Cursor cursor = GuideSubject.getSubjectCursorByType(2, DatabaseHelper.getInstance(CategoryFilterDialog.this.getContext()))) {
                    while (cursor != null && cursor.moveToNext()) {
                        try {
                            final int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                            // The type tests call equalsIgnoreCase on the literals, so "TOUR" or
                            // "Coupon" is skipped like lowercase, and a null ZTYPE matches none of
                            // them and the row is kept.
                            final String subjectType = Database.getString(cursor, "ZTYPE");
                            // only plain categories: skip private ids and the special subject types
                            if (subjectId >= 900000 ||
                                    "coupon".equalsIgnoreCase(subjectType) ||
                                    "tour".equalsIgnoreCase(subjectType) ||
                                    "activity".equalsIgnoreCase(subjectType) ||
                                    "event".equalsIgnoreCase(subjectType) ||
                                    "practical_info".equalsIgnoreCase(subjectType) ||
                                    "picture".equalsIgnoreCase(subjectType) ||
                                    "advertising".equalsIgnoreCase(subjectType)) {
                                continue;
                            }

                            String colorString = Database.getString(cursor, "ZA_MAINCOLOR");
                            String symbol = Database.getString(cursor, "ZSYMBOL");
                            GuideSubject subject = new GuideSubject();

                            // An empty symbol falls back to Constants.DEFAULT_SYMBOL, so the icon
                            // is not hidden for lack of a symbol.
                            if (StringUtils.isEmpty(symbol)) {
                                symbol = Constants.DEFAULT_SYMBOL;
                            }
                            subject.symbol = symbol;

                            subject.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                            subject.id = subjectId;
                            // A malformed color makes parseColor throw; the inner catch logs it
                            // and drops only this row, and rows already added stay in the result.
                            subject.color = Color.parseColor(colorString);
                            subject.secondaryColor = Color.WHITE;
                            result.add(subject);

                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }

                return result;
            }

            @Override
            public final void onStartLoading()
            {
                super.onStartLoading();
                // AsyncTaskLoader does not load on its own when it starts. forceLoad makes each
                // start, restarts included, run loadInBackground again, because no earlier result
                // is cached here to deliver instead.
                forceLoad();
            }
        };
    }
}
