package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.view.component.FabMenu;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The travel journal screen: hosts the journal list, given this fragment's arguments (such as
 * isEditMode). The list tells an activity that is an OnJournalChangedListener when the journal
 * changed.
 */
public class JournalMainFragment extends BaseMtripFragment {

    /** Told when the journal changed (synced, entries added or removed). */
    public interface OnJournalChangedListener {
        void onJournalChanged();
    }

    /**
     * Fills the add menu of the journal list in view: video, photo, album and note, plus check-in
     * when a guide is there to check in to.
     */
    public static void updateEmptyState(boolean guideAvailable, View view, FabMenu fabMenu, Context context) {
        if (view == null || fabMenu == null) {
            return;
        }
        fabMenu.close();
        fabMenu.items.clear();
        fabMenu.addItem(view.findViewById(R.id.fabTakeVideoTitleTV), view.findViewById(R.id.fabTakeVideoLL));
        fabMenu.addItem(view.findViewById(R.id.fabTakePhotoTitleTV), view.findViewById(R.id.fabTakePhotoLL));
        fabMenu.addItem(view.findViewById(R.id.fabFromAlbumTitleTV), view.findViewById(R.id.fabFromAlbumLL));
        fabMenu.addItem(view.findViewById(R.id.fabWriteNoteTitleTV), view.findViewById(R.id.fabWriteNoteLL));
        View checkInTitle = view.findViewById(R.id.fabCheckInTitleTV);
        View checkInRow = view.findViewById(R.id.fabCheckInLL);
        if (guideAvailable) {
            fabMenu.addItem(checkInTitle, checkInRow);
        } else {
            checkInTitle.setVisibility(View.GONE);
            checkInRow.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_main_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.journalListContainer) == null) {
            Fragment list = new JournalListFragment();
            list.setArguments(getArguments() != null ? new Bundle(getArguments()) : new Bundle());
            getChildFragmentManager().beginTransaction().add(R.id.journalListContainer, list).commit();
        }
    }
}
