/*
 * Click handler that opens the note editor in the fragment's child fragment manager for the
 * pager's current file name, telling it whether the fragment is a journal album.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

import com.velbevik.view.fragment.journal.album.JournalAlbumFragment;

final class EditCaptionClickListener implements View.OnClickListener {
    private final PictureFragment fragment;

    public EditCaptionClickListener(PictureFragment pictureFragment) {
        this.fragment = pictureFragment;
    }

    @Override
    public final void onClick(View view) {
        EditNoteFragment.showEditor(this.fragment.getChildFragmentManager(), this.fragment.pictureController.getCurrentValue(), this.fragment instanceof JournalAlbumFragment);
    }
}
