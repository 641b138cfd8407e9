package com.velbevik.view.fragment.journal.album.list.dialog;

/**
 * The journal albums; the screen they are shown on is told which journal was picked.
 */
public interface AlbumFragment {

    interface AlbumListener {
        void showJournal(int albumId, int journalId, String title);
    }
}
