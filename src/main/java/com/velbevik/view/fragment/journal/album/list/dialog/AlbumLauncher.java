package com.velbevik.view.fragment.journal.album.list.dialog;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.journal.JournalDialogLauncher;

/**
 * Opens a journal album: the journal is shown full screen over the current screen.
 */
public final class AlbumLauncher {

    private AlbumLauncher() {
    }

    public static void open(int albumId, long startDate, FragmentManager fragmentManager) {
        JournalDialogLauncher.show(fragmentManager);
    }
}
