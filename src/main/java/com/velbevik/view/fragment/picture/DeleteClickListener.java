/*
 * Keeps one picture fragment and, on any click, passes it to PictureFragment's static
 * confirmDelete; the tapped view plays no part.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Asks to delete the shown picture.
 */
final class DeleteClickListener implements View.OnClickListener {
    private final PictureFragment fragment;

    DeleteClickListener(PictureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PictureFragment.confirmDelete(fragment);
    }
}
