/*
 * Binds a trip note row: a title, a description, a horizontal list of the row's pictures and, for
 * the first row of a day, a guide photo with a caption. The constructor wires the photo strip so
 * it becomes visible only once its image has loaded, and wires a content tap that reports the
 * latest bound identifiers to the callbacks. bind fills the inherited identifier fields, resets
 * the picture views, then picks either the picture list or the guide photo. canEdit lets
 * subclasses hide the pictures while editing.
 */
package com.velbevik.view.fragment.trip.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.database.CursorReader;
import com.velbevik.guide.GuideQueries;
import com.velbevik.image.ImageResolver;
import com.velbevik.model.PeriodType;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.journal.album.photo.AlbumPhotoHolder;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.velbevik.view.fragment.trip.TripViewHelper;
import com.velbevik.view.fragment.trip.adapter.TripPictureAdapter;
import com.runawaytrips.guides.alicante.R;

import java.util.Arrays;

public class TripNoteHolder extends BaseTripHolder {

    private final View contentLayout;
    private final TextView titleTV;
    private final TextView descriptionTV;
    final AlbumPhotoHolder photoStrip;
    private final LinearListView pictureList;
    private final boolean isPremium;

    public TripNoteHolder(View itemView, int periodType, TripCallbacks callback) {
        super(itemView);

        contentLayout = itemView.findViewById(R.id.contentLayoutLL);
        titleTV = itemView.findViewById(R.id.poiTitleTV);
        descriptionTV = itemView.findViewById(R.id.descriptionTV);
        descriptionTV.setMaxLines(Integer.MAX_VALUE);
        descriptionTV.setEllipsize(null);
        pictureList = itemView.findViewById(R.id.pictureLV);
        photoStrip = new AlbumPhotoHolder(itemView);
        photoStrip.setPhotoVisibility(View.GONE);
        // The strip starts hidden. The callback shows it when the image loads and hides it again
        // if loading fails, so a missing file leaves no empty frame.
        photoStrip.setImageCallBack(new ImageCallback() {
            @Override
            public void onLoaded() {
                photoStrip.setPhotoVisibility(View.VISIBLE);
            }

            @Override
            public boolean onFailed() {
                photoStrip.setPhotoVisibility(View.GONE);
                return false;
            }
        });
        itemView.findViewById(R.id.contentLayoutLL).setOnClickListener(v -> {
            // The check uses the period type given to the constructor, which is fixed for this
            // holder, while the value passed on is the one from the latest bind. With period type
            // 10, taps do nothing.
            if (periodType != 10) {
                callback.onPoiChosen(entryId, this.periodType, dayNumber, subjectId, position,
                        orderInView, false);
            }
        });
        Context context = itemView.getContext();
        // Premium state is read once here, so a change only reaches holders created afterwards.
        this.isPremium = AppSettings.isPremium();
    }

    /**
     * True keeps the picture list visible in editing mode; a subclass returning false hides it
     * while editing.
     */
    protected boolean canEdit() {
        return true;
    }

    public void bind(Cursor item, TripCallbacks callback) {
        this.position = Database.getInt(item, "ZVIS_ZPOSITION");
        this.entryId = Database.getInt(item, "_id");
        this.subjectId = Database.getInt(item, "ZSUBJECT_ZIDMTRIP");
        this.dayNumber = Database.getInt(item, "ZVISIT_ZDAYNUMBER");
        this.periodType = Database.getInt(item, "ZVISIT_ZPERIODTYPE");
        this.orderInView = Database.getInt(item, "ZVISIT_ORDER_IN_VIEW");

        titleTV.setText(CursorReader.getStringOrEmpty(item, "ZA_ZNAME"));

        String comments = CursorReader.getStringOrEmpty(item, "ZVISIT_ZCOMMENTS");

        // Visit comments take priority over the description HTML, and when both are empty the
        // description view is hidden.
        if (StringUtils.isEmpty(comments)) {
            String note = CursorReader.getStringOrEmpty(item, "ZDESCRIPTION_ZTEXTHTML");
            if (StringUtils.isEmpty(note)) {
                descriptionTV.setVisibility(View.GONE);
            } else {
                descriptionTV.setText(CursorUtils.fromHtml(note, descriptionTV.getResources()));
                descriptionTV.setVisibility(View.VISIBLE);
            }
        } else {
            descriptionTV.setText(CursorUtils.fromHtml(comments, descriptionTV.getResources()));
            descriptionTV.setVisibility(View.VISIBLE);
        }

        // Reset before deciding what to show, since a recycled holder may still show the previous
        // row's pictures or guide photo.
        photoStrip.setPhotoVisibility(View.GONE);
        pictureList.setAdapter(null);
        pictureList.setVisibility(View.GONE);

        String pictures = Database.getString(item, "ZPICTURE_CURSOR");
        boolean loadGuide = false;
        // The guide photo is used only when the row has no pictures or no positive share id, and
        // only for the cursor's first row whose period type is DAY.
        if (StringUtils.isEmpty(pictures) || Database.getInt(item, "ZA_ZIDSHARE") <= 0) {
            loadGuide = Database.getInt(item, "ZVISIT_ZPERIODTYPE") == PeriodType.DAY.idMtrip
                    && item.getPosition() == 0;
        } else {
            // A string made only of separators splits into no entries and falls through to the
            // same guide-photo rule below.
            String[] picturesEntries = pictures.split("\\|\\|");
            if (picturesEntries.length > 0) {
                if (!callback.isEditing() || canEdit()) {
                    pictureList.setVisibility(View.VISIBLE);
                    TripPictureAdapter pictureAdapter
                            = new TripPictureAdapter(Arrays.asList(picturesEntries), callback, itemView.getContext());
                    pictureList.setAdapter(pictureAdapter);
                }
            } else {
                loadGuide = Database.getInt(item, "ZVISIT_ZPERIODTYPE") == PeriodType.DAY.idMtrip
                        && item.getPosition() == 0;
            }
        }
        if (loadGuide) {
            Context context = itemView.getContext();
            AppSession.init(context);
            String guideId = AppSession.guideId;
            // Premium users, and travel types that use a linked guide, take the guide id from the
            // row instead of from the session.
            if (isPremium || TravelTypeChecker.usesLinkedGuide(Database.getString(item, "ZVOYAGE_ZTRAVELTYPE"))) {
                // use linked guide
                guideId = Database.getString(item, "ZGUIDE_SKU");
            }
            // With no guide selected, the image is looked up under the guide id, "_" and the
            // departure id, and captioned with the departure code. Nothing is loaded when that
            // code is empty.
            if (GuideQueries.isNoGuideSelected(guideId)) {
                String caption = Database.getString(item, "ZDS_ZDEPARTURE_IATA");
                if (!StringUtils.isEmpty(caption)) {
                    int departureIms = Database.getInt(item, "ZDS_ZIDM");
                    String file = FileStorage.getInstance(context).getImagePath(guideId + "_" + departureIms);
                    photoStrip.loadPhotoWithCaption(file, caption,
                            FileStorage.getInstance(context).getImagesFolderPath(), callback.isEditing());
                }
            } else {
                // With a guide, its own image is loaded by guide id, captioned with what
                // ImageResolver returns for that path.
                String fullPath = FileStorage.getInstance(context).getImagePath(guideId);
                photoStrip.loadPhotoWithCaption(fullPath, ImageResolver.resolve(fullPath, "graphics", context),
                        FileStorage.getInstance(context).getImagesFolderPath(), callback.isEditing());
            }
        }
        // The background follows the editing mode on every bind.
        TripViewHelper.setBackgroundByMode(contentLayout, callback.isEditing());
    }
}
