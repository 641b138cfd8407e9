/*
 * Row-list dialog of the active subjects of type 'general'. They are reached from the selected
 * guide through its subject configuration items, with one row per subject, sorted by name. Each
 * row's label is the subject name and its value the subject id. A tap opens the info dialog for
 * that subject id.
 */
package com.velbevik.view.fragment.guide;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.fragment.base.RowListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The general-information subjects of the selected guide; a tap opens the subject's articles.
 */
public class InfoFragment extends RowListDialog {

    public static void show(FragmentManager fragmentManager) {
        show(new InfoFragment(), null, fragmentManager);
    }

    @Override
    protected List<Row> loadRows(Context context) throws Exception {
        ArrayList<Row> rows = new ArrayList<>();
        // DISTINCT keeps one row for a subject that several configuration items link to the
        // selected guide.
        try (Cursor cursor = DatabaseHelper.getInstance(context).rawQuery("SELECT DISTINCT ZSUBJECT.ZIDMTRIP, ZSUBJECT.ZNAME FROM ZSUBJECT"
                + " JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
                + " JOIN ZGUIDE ON ZGUIDE.ZSUBJECTCONF=ZSUBJECTCONFITEM.ZSUBJECTCONF"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZSUBJECT.ZTYPE='general' AND ZSUBJECT.ZISACTIVE=1"
                + " ORDER BY ZSUBJECT.ZNAME", null)) {
            // A null cursor gives an empty list rather than an error.
            while (cursor != null && cursor.moveToNext()) {
                rows.add(new Row(cursor.getString(1), cursor.getInt(0)));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Row row) {
        // The id goes through as a string, and the dialog is nested in this one's child fragment
        // manager.
        Navigator.showInfoDialog(row.label, String.valueOf(row.value), 100, false, getChildFragmentManager());
    }
}
