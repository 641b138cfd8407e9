/*
 * A picture row for a video. It keeps PictureRowHolder's thumbnail loading, replaces the item
 * click with one that opens the video, and is never shareable.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.graphics.Color;
import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public final class VideoRowHolder extends PictureRowHolder {
    private final View playIcon;
    public String videoFileName;

    public VideoRowHolder(View itemView, RowListener listener) {
        super(itemView, listener);

        playIcon = itemView.findViewById(R.id.videoIconPlayTV);

        // Replaces the PictureItemClickListener set by PictureRowHolder, since a view keeps only
        // its last click listener.
        itemView.setOnClickListener(new VideoClickListener(this, listener));
    }

    @Override
    protected final void onRecycle() {
        super.onRecycle();
        // Runs when loading the fetched URL fails. It clears the image and gives an opaque white
        // background.
        pictureHelper.photoView.setImageBitmap(null);
        pictureHelper.setPhotoVisibility(View.VISIBLE);

        pictureHelper.photoView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public final void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);
        this.videoFileName = entry.videoFileName;

        // Reduces to !isEditMode || isEditable(), so the play icon is disabled only while editing
        // an entry this account may not change.
        final boolean enabled = !isEditMode || isEditMode && isEditable();
        playIcon.setEnabled(enabled);
    }

    static void onVideoClick(VideoRowHolder holder, RowListener listener) {
        // Passes the ids copied by the last bind, so the video opened matches the entry currently
        // shown.
        listener.openVideo(holder.videoFileName, holder.imageFileName, holder.journalShareId,
                holder.entryShareId, listener.getGuideId(), holder.localId);
    }

    @Override
    protected final boolean isShareable() {
        return false;
    }
}
