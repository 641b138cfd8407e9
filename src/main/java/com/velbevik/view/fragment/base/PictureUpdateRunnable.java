/*
 * Runs on the UI thread. It shows a bitmap in the dialog's picture view in place of the
 * add-picture button, or shows the button alone when the bitmap is null.
 */
package com.velbevik.view.fragment.base;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

final class PictureUpdateRunnable implements Runnable {

    private final AddPoiDialog owner;
    private final Bitmap bitmap;

    public PictureUpdateRunnable(AddPoiDialog owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Both views are nulled in onDestroy, so a run after that does nothing.
        if (owner.addPictureButton != null && owner.pictureView != null) {
            if (bitmap != null) {
                owner.pictureView.setVisibility(View.VISIBLE);
                owner.addPictureButton.setVisibility(View.GONE);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(owner.getResources(), bitmap);
                owner.pictureView.setBackground(bitmapDrawable);
            } else {
                owner.pictureView.setVisibility(View.GONE);
                owner.addPictureButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
