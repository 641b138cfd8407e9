/*
 * A POI row that shows either the entry's own photo or, failing that, the POI's picture, plus an
 * optional title with a subject icon. An own image gets its URL from the guide id and file name; a
 * POI picture gets it through FormatLocales.localizedName. Edit rules match the other rows: delete
 * shows only in edit mode on editable entries, and the shadow flag is set while editing an entry
 * that cannot be changed.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.format.FormatLocales;
import com.velbevik.urls.PhotoUrls;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.album.photo.AlbumPhotoHolder;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public final class PoiPictureRowHolder extends DateRowHolder {
    private final AlbumPhotoHolder pictureHelper;

    private final View deleteButton;
    private final TextView titleView;
    private final ViewGroup headerLayout;
    private final IconTextView subjectIcon;

    private final int imageSize;

    long createdAt;

    public PoiPictureRowHolder(View itemView, RowListener listener) {
        super(itemView);
        // Holds listener.getGuideId(), used only to build own-photo URLs.
        imageSize = listener.getGuideId();
        itemView.setOnClickListener(new PoiPictureClickListener(this, listener));

        pictureHelper = new AlbumPhotoHolder(itemView);

        subjectIcon = itemView.findViewById(R.id.iconSubjectIV);
        subjectIcon.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext()));

        headerLayout = itemView.findViewById(R.id.headerLL);
        titleView = itemView.findViewById(R.id.titleTV);

        deleteButton = itemView.findViewById(R.id.deleteBtn);
        deleteButton.setOnClickListener(
                new PoiPictureDeleteListener(this, listener)
        );
    }

    @Override
    public final void bind(JournalEntry entry, boolean isEditMode) {
        super.bind(entry, isEditMode);

        createdAt = entry.createdAt;
        String imageFileName = entry.imageFileName;

        // The photo is hidden first, so a row with no picture of its own and no
        // POI picture ends with it hidden.
        pictureHelper.setPhotoVisibility(View.GONE);
        // Example: an empty imageFileName with poiPictureName set and poiPictureId 12 loads the
        // POI picture. With poiPictureId 0 neither branch runs and the photo stays hidden.
        if (!StringUtils.isEmpty(imageFileName))
            pictureHelper.loadPhotoWithShadow(imageFileName,
                    PhotoUrls.getPhotoUrl(imageSize, imageFileName),
                    isEditMode && !isEditable());

        else if (!StringUtils.isEmpty(entry.poiPictureName) && entry.poiPictureId > 0)
            pictureHelper.loadPhotoWithShadow(entry.poiPictureName,
                    FormatLocales.localizedName(entry.poiPictureId, entry.poiPictureName),
                    isEditMode && !isEditable());

        final String title = entry.title;
        if (!StringUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);

            subjectIcon.setText(entry.subjectIcon);
        } else {
            titleView.setVisibility(View.GONE);
            // The text is cleared as well, so a reused holder keeps no title from a previous
            // entry.
            titleView.setText("");
            headerLayout.setVisibility(View.GONE);
        }

        if (isEditMode && isEditable())
            deleteButton.setVisibility(View.VISIBLE);
        else
            deleteButton.setVisibility(View.GONE);
    }
}
