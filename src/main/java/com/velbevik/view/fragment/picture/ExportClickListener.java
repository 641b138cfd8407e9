/*
 * Click handler that passes the current file name, which is empty when no pager exists, to the
 * fragment's onExport hook.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

final class ExportClickListener implements View.OnClickListener {
    private final PictureFragment parent;

    public ExportClickListener(PictureFragment pictureFragment) {
        this.parent = pictureFragment;
    }

    @Override
    public final void onClick(View view) {
        this.parent.onExport(this.parent.getCurrentFileName());
    }
}
