package com.velbevik.view.fragment.journal.list.dialog.album;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.Poi;
import com.velbevik.location2.TripLocation;
import com.velbevik.view.fragment.journal.list.dialog.EntryDetailDialog;

/**
 * The check-in note of a place in the journal (the place's first note), to read and change like
 * any entry.
 */
public class EntryDialogFragment extends EntryDetailDialog {
    private static final String KEY_POI = "ID_POI_KEY";

    /**
     * poiId is the place's id (ZIDMTRIP), as the journal row reads it. The tapped row's time (createdAt) is not needed: the note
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
        // findNoteByPoi takes the place's row key
        Integer[] poi = Poi.getPoiIds(DatabaseHelper.getInstance(context), getArguments().getInt(KEY_POI, -1));
        return poi != null ? JournalQueries.findNoteByPoi(poi[0], DatabaseHelper.getInstance(context)) : null;
    }
}
