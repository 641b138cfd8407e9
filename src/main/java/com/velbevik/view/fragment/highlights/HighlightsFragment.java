/*
 * Row-list dialog of the selected guide's featured places. Each row's label is the place name and
 * its value the place id. Tapping a row opens that place in a nested place dialog.
 */
package com.velbevik.view.fragment.highlights;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.fragment.base.RowListDialog;
import com.velbevik.view.fragment.detail.PoiDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured places of the selected guide, most popular first; a tap opens the place.
 */
public class HighlightsFragment extends RowListDialog {

    public static void show(FragmentManager fragmentManager) {
        show(new HighlightsFragment(), null, fragmentManager);
    }

    @Override
    protected List<Row> loadRows(Context context) throws Exception {
        ArrayList<Row> rows = new ArrayList<>();
        // Places are tied to the selected guide through their city. Only featured, active places
        // with hidden not equal to 1 are kept, where a null hidden counts as 0. They are sorted by
        // popularity rank, then by name.
        try (Cursor cursor = DatabaseHelper.getInstance(context).rawQuery("SELECT ZPOI.ZIDMTRIP, ZPOI.ZNAME FROM ZPOI"
                + " JOIN ZCITY CITY ON ZPOI.ZCITY=CITY.ZIDMTRIP JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=CITY.ZGUIDE"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZFEATURED=1 AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1"
                + " ORDER BY ZPOI.ZPOPULARITYRANK, ZPOI.ZNAME", null)) {
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                rows.add(new Row(cursor.getString(1), cursor.getInt(0)));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Row row) {
        // The row value is boxed as an Integer from getInt, so the cast holds for every row this
        // dialog builds.
        PoiDialogFragment.showPoiDialogByMode(61000, (Integer) row.value, -1, false, 0, getChildFragmentManager());
    }
}
