/*
 * Row-list dialog over the app's guides, read through GuideQueries; the "full" argument chooses
 * every guide or only guides whose state is DOWNLOADED. Tapping a downloaded guide stores its
 * imageKey as the session key and marks it selected in the database on a background task. Home
 * opens once that task returns. Tapping any other guide opens the guide downloads screen instead.
 * In both cases the dialog is dismissed.
 */
package com.velbevik.view.fragment.guide;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.view.fragment.base.RowListDialog;
import com.velbevik.view.guide.GuideListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The destination guides: every guide of the app, or (the short list) only the downloaded ones. A
 * downloaded guide opens at its home; another one opens the guide list, where it is downloaded.
 */
public class GuideListFragment extends RowListDialog {

    /** The download status of a guide that is installed. */
    private static final int DOWNLOADED = 10;

    public static void show(boolean full, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putBoolean("full", full);
        show(new GuideListFragment(), args, fragmentManager);
    }

    @Override
    protected List<Row> loadRows(Context context) throws Exception {
        // Missing arguments or a missing key both mean the full list.
        boolean full = getArguments() == null || getArguments().getBoolean("full", true);
        ArrayList<Row> rows = new ArrayList<>();
        for (GuideListDialog.GuideItem item : GuideQueries.getGuideListItems(DatabaseHelper.getInstance(context))) {
            // In the short list, only a guide whose state is exactly 10 is kept; any other state
            // is skipped.
            if (full || item.state == DOWNLOADED) {
                rows.add(new Row(item.title, item));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Row row) {
        final GuideListDialog.GuideItem item = (GuideListDialog.GuideItem) row.value;
        // The application context is used because the dialog is dismissed at the end of this
        // method, before the background task ends.
        final Context context = requireContext().getApplicationContext();
        if (item.state != DOWNLOADED) {
            Navigator.openGuideDownloads(false, context);
            dismiss();
            return;
        }
        AppSession.setSessionKey(item.imageKey, context);
        // The selection is written off the main thread, and home is opened only in onResult, after
        // that write has returned.
        TaskRunner.execute(new BackgroundTask<Object>() {
            @Override
            protected Object compute() throws Exception {
                GuideQueries.updateSelection(item.imageKey, DatabaseHelper.getInstance(context));
                return null;
            }

            @Override
            public void onResult(Object result) {
                Navigator.openHome(context);
            }
        });
        dismiss();
    }
}
