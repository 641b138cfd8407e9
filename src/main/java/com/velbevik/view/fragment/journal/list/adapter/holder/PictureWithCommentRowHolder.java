/*
 * A picture row with a note text. bind loads the image from a URL built from the file name and
 * shows the entry's text. The share button exports the image file name, and delete appears only in
 * edit mode on editable entries. No image callback is set, so a failed load is not retried.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.ViewUtils;
import com.velbevik.urls.PhotoUrls;
import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.album.photo.AlbumPhotoHolder;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public final class PictureWithCommentRowHolder extends ShareableRowHolder {
    public String imageFileName;
    private final AlbumPhotoHolder pictureHelper;
    private final View deleteButton;
    private final TextView noteView;
    private final int imageSize;

    public PictureWithCommentRowHolder(View itemView, RowListener listener) {
        super(itemView);
        // The guide id from the listener, passed as the first argument of PhotoUrls.getPhotoUrl.
        imageSize = listener.getGuideId();
        itemView.setOnClickListener(new PictureClickListener(this, listener));

        pictureHelper = new AlbumPhotoHolder(itemView);
        noteView = itemView.findViewById(R.id.noteTV);

        deleteButton = itemView.findViewById(R.id.deleteBtn);
        deleteButton.setOnClickListener(new PictureDeleteListener(this, listener));

        shareButton.setOnClickListener(new ShareClickListener(this, listener));
    }

    @Override
    public void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);
        imageFileName = entry.imageFileName;

        pictureHelper.loadPhotoWithShadow(imageFileName,
                PhotoUrls.getPhotoUrl(imageSize, imageFileName),
                isEditMode && !isEditable());

        ViewUtils.setText(noteView, entry.text);

        // Example: edit mode on an editable entry shows delete. Outside edit mode, or on another
        // creator's shared entry, it is gone.
        deleteButton.setVisibility(!isEditMode || !isEditable() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean isShareable() {
        return true;
    }
}
