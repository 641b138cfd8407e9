/*
 * A picture row that first loads its image from the entry's presigned URL and, if that load fails,
 * fetches a fresh URL once through PictureLoadTask. The photo view's tag marks whose fetch is
 * running: bind clears it, reloadCallback sets it before starting the task, and the task checks it
 * before loading. A second failure goes to loadCallback, which calls the onRecycle hook. The
 * delete button appears only in edit mode on editable entries.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.async.TaskRunner;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.album.photo.AlbumPhotoHolder;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public class PictureRowHolder extends ShareableRowHolder {
    protected final AlbumPhotoHolder pictureHelper;

    private final View deleteButton;

    public String imageFileName;
    protected int journalShareId;
    protected int entryShareId;

    public PictureRowHolder(View itemView, RowListener listener) {
        super(itemView);
        itemView.setOnClickListener(
                new PictureItemClickListener(this, listener)
        );

        pictureHelper = new AlbumPhotoHolder(itemView);
        // reloadCallback is a field initializer, so it is already set when the constructor body
        // runs here.
        pictureHelper.setImageCallBack(reloadCallback);

        deleteButton = itemView.findViewById(R.id.deleteBtn);
        deleteButton.setOnClickListener(
                new PictureDeleteClickListener(this, listener)
        );

        shareButton.setOnClickListener(
                new PictureShareClickListener(this, listener)
        );
    }

    @Override
    public void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);

        journalShareId = entry.journalIdShare;
        entryShareId = entry.idShare;
        imageFileName = entry.imageFileName;

        // Clearing the tag drops any fetch still running for the entry this holder showed before,
        // and lets a failure for the new entry start its own fetch.
        pictureHelper.setPhotoTag((String) null);
        // A fetch for a previous entry may have switched the callback to loadCallback, so it is
        // reset here.
        pictureHelper.setImageCallBack(reloadCallback);
        pictureHelper.loadPhotoWithShadow(imageFileName, entry.presigned_url, isEditMode && !isEditable());

        deleteButton.setVisibility(!isEditMode || !isEditable() ? View.GONE : View.VISIBLE);
    }

    /**
     * Hook run when the fetched URL fails to load; it is empty here.
     */
    protected void onRecycle() {
    }

    @Override
    protected boolean isShareable() {
        return true;
    }

    final ImageCallback loadCallback = new ImageCallback() {
        @Override
        public void onLoaded() {

        }

        @Override
        public boolean onFailed() {
            onRecycle();
            return false;
        }
    };
    private final ImageCallback reloadCallback = new ImageCallback() {
        @Override
        public void onLoaded() {
        }

        @Override
        public boolean onFailed() {
            // Example: journalShareId 5 and entryShareId 42 give "loaded_5_42". A matching tag means
            // this entry's fetch has already started, which stops a new fetch on every error.
            final String tag = "loaded_" + journalShareId + "_" + entryShareId;
            if (tag.equalsIgnoreCase(StringUtils.toStringOrNull(pictureHelper.photoView.getTag())))
                return false;

            pictureHelper.setPhotoTag(tag);
            TaskRunner.execute(new PictureLoadTask(PictureRowHolder.this, tag));

            return false;
        }
    };
}
