/*
 * Keeps the album fragment it was made for and, on any click, passes it to AlbumBrowseFragment's
 * static shareAlbum; the clicked view is ignored.
 */
package com.velbevik.view.fragment.note.album;

import android.view.View;

/**
 * Shares the album's shown picture.
 */
final class AlbumShareClickListener implements View.OnClickListener {
    private final AlbumBrowseFragment fragment;

    AlbumShareClickListener(AlbumBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AlbumBrowseFragment.shareAlbum(fragment);
    }
}
