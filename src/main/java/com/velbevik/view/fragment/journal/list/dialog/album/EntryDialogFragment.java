package com.velbevik.view.fragment.journal.list.dialog.album;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.view.fragment.journal.list.dialog.EntryDetailDialog;

/**
 * The check-in note of a place in the journal (the place's first note), to read and change like
 * any entry.
 */
public class EntryDialogFragment extends EntryDetailDialog {
    private static final String KEY_POI = "ID_POI_KEY";

    /**
     * poiId is the place's primary key. The tapped row's time (createdAt) is not needed: the note
     * shown is the place's first one.
     */
    public static void show(int poiId, long createdAt, FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, EntryDialogFragment.class.toString());
        EntryDialogFragment dialog = new EntryDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POI, poiId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, EntryDialogFragment.class.toString());
    }

    @Override
    protected TripLocation loadEntry(Context context) {
        return JournalQueries.findNoteByPoi(getArguments().getInt(KEY_POI, -1), DatabaseHelper.getInstance(context));
    }
}
