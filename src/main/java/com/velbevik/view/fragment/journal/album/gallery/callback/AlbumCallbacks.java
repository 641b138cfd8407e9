package com.velbevik.view.fragment.journal.album.gallery.callback;

/**
 * Callbacks of the journal album screens.
 */
public final class AlbumCallbacks {
    private AlbumCallbacks() {
    }

    /** Told which journal entry the album or an import showed last (by its local id or file). */
    public interface Listener {
        void onPhotoSelected(String fileName, boolean isPicture);
    }
}
