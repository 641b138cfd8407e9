package com.velbevik.view.fragment.trip.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.CursorReader;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.runawaytrips.guides.alicante.R;

public final class TripEntryHolder extends BaseTripHolder {

    private final PositionImageView photoIV;
    private final TextView titleTV;
    private final TextView categoryTV;
    private final View deleteVisitBtn;
    private final View rateItBtn;
    private final View contentLayout;
    private final View specifyAccoLayout;
    private final View accommodationLayout;
    private final int disabledColor;
    private final int screenWidth;
    private final TripCallbacks callbacks;
    /**
     * Read once here, so a later settings change only reaches holders created afterwards.
     */
    protected final boolean municipalityFirst;

    public TripEntryHolder(View itemView, final TripCallbacks callback) {
        super(itemView);
        this.callbacks = callback;

        specifyAccoLayout = itemView.findViewById(R.id.specify_acco_layout);
        accommodationLayout = itemView.findViewById(R.id.accommodation_layout);
        specifyAccoLayout.setVisibility(View.GONE);

        titleTV = itemView.findViewById(R.id.poiTitleTV);
        categoryTV = itemView.findViewById(R.id.poiCategoryTV);
        photoIV = itemView.findViewById(R.id.photoIV);
        // A row tap reports the identifiers stored by the latest bind.
        itemView.setOnClickListener(v ->
                callbacks.onVisitChanged(entryId, periodType, dayNumber, subjectId, position));

        rateItBtn = itemView.findViewById(R.id.rateItBtn);
        rateItBtn.setVisibility(View.GONE);
        rateItBtn.setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onReviewRequested(entryId);
            }
        });

        deleteVisitBtn = itemView.findViewById(R.id.deleteVisitBtn);
        deleteVisitBtn.setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onVisitRemoved(entryId, periodType);
            }
        });

        contentLayout = itemView.findViewById(R.id.contentLayoutLL);

        Context context = itemView.getContext();
        disabledColor = ContextCompat.getColor(context, R.color.view_edit_disable_mode);
        screenWidth = AppPreferences.getAccountShareId(context);
        municipalityFirst = AppSettings.getInstance(context).municipalityFirst;
    }

    @Override
    public String toString() {
        return titleTV != null ? titleTV.getText().toString() : super.toString();
    }

    /**
     * Returns true on every path. Views are recycled, so each branch sets visibility both ways
     * instead of relying on what a previous row left behind.
     */
    public boolean bind(Cursor item) {
        entryId = Database.getInt(item, "_id");
        // placeholder row asking the user to specify the accommodation
        if (entryId == -8) {
            // This early return leaves position, subjectId, the photo, the title and the category
            // as they were for whatever row this holder showed before.
            specifyAccoLayout.setVisibility(View.VISIBLE);
            accommodationLayout.setVisibility(View.GONE);

            return true;
        }
        specifyAccoLayout.setVisibility(View.GONE);
        accommodationLayout.setVisibility(View.VISIBLE);

        boolean isReviewable = Database.getInt(item, "ZA_REVIEWABLE") == 1;
        // The rate button shows only for reviewable rows while not editing.
        rateItBtn.setVisibility(!callbacks.isEditing() && isReviewable
                ? View.VISIBLE : View.GONE);

        position = Database.getInt(item, "ZVIS_ZPOSITION");
        subjectId = Database.getInt(item, "ZSUBJECT_ZIDMTRIP");
        validCoordinate = CoordinateUtils.isValidCoordinate(
                Database.getDouble(item, "ZA_ZLATITUDE"),
                Database.getDouble(item, "ZA_ZLONGITUDE"));

        dayNumber = Database.getInt(item, "ZVISIT_ZDAYNUMBER");
        periodType = Database.getInt(item, "ZVISIT_ZPERIODTYPE");

        // graphics
        PositionImageView photoView = photoIV;
        startingPoint = Database.getInt(item, "ZPOI_IS_STARTING_POINT") == 1;
        int entryOrder = Database.getInt(item, "ZVISIT_ORDER_IN_VIEW");
        String symbol = Database.getString(item, "ZSYMBOL");
        // Starting points and rows without a symbol get the fixed glyph in the icon typeface;
        // other rows show their own symbol in the symbol typeface.
        if (startingPoint || StringUtils.isEmpty(symbol)) {
            photoView.setSymbolAndTypeface("J", FontUtils.getIconTypeface(itemView.getContext()));
        } else {
            photoView.setSymbolAndTypeface(symbol, FontUtils.getSymbolTypeface(itemView.getContext()));
        }

        String pictures = Database.getString(item, "ZPICTURE_CURSOR");
        String[] pictureEntries;
        String firstPicture;
        String[] pictureFields;
        // The picture cursor holds entries separated by "||", each made of fields separated by
        // "##". Only a first entry with exactly five fields is used, and only when the share id is
        // positive. For "a##b##c##d##7" the image is b with id 7 and fallback d, and an empty
        // fourth field gives a null fallback. A non-numeric fifth field makes Integer.parseInt
        // throw out of bind.
        if (!StringUtils.isEmpty(pictures) && Database.getInt(item, "ZA_ZIDSHARE") > 0
                && !StringUtils.isEmpty(pictureEntries = pictures.split("\\|\\|"))
                && (firstPicture = pictureEntries[0]) != null
                && (pictureFields = firstPicture.split("##")).length == 5) {
            ImageLoader.loadImageWithFallback(photoIV, pictureFields[1], Integer.parseInt(pictureFields[4]),
                    StringUtils.defaultIfEmpty(pictureFields[3], null));
        } else {
            // Graphic
            String picture = Database.getString(item, "ZA_ZPICTURE");
            // Rows without a usable picture cursor load the row's own picture and picture id
            // instead.
            int pictureId = Database.getInt(item, "ZA_ZPICTURE_IDMTRIP");
            ImageLoader.loadImage(photoView, picture, pictureId);
        }

        titleTV.setText(Database.getString(item, "ZA_ZNAME"));
        String type = Database.getString(item, "ZTYPE");
        String categoryName = "";
        // Accommodation rows, and rows without a positive share id, get no category name, only a
        // place name.
        if ((!"accommodation".equalsIgnoreCase(type)) && Database.getInt(item, "ZA_ZIDSHARE") > 0) {
            categoryName = CursorReader.getStringOrEmpty(item, "ZCATEGORY_ZNAME").toUpperCase();
        }

        String categoryCity;
        // At most one place name is appended. It is the municipality when municipalityFirst is set
        // and the city area otherwise, and the other one is used if the preferred one is empty.
        // For category "Museum" and municipality "Alicante" the line reads "MUSEUM • Alicante";
        // with no category it is just "Alicante".
        if (municipalityFirst) {
            categoryCity = CursorReader.getStringOrEmpty(item, "ZA_ZMUNICIPALITY");
            if (StringUtils.isEmpty(categoryCity)) {
                categoryCity = CursorReader.getStringOrEmpty(item, "ZCITYAREA_ZNAME");
                if (!StringUtils.isEmpty(categoryCity)) {
                    if (!StringUtils.isEmpty(categoryName)) {
                        categoryName += " \u2022 ";
                    }
                    categoryName += categoryCity;
                }
            } else {
                if (!StringUtils.isEmpty(categoryName)) {
                    categoryName += " \u2022 ";
                }
                categoryName += categoryCity;
            }
        } else {
            categoryCity = CursorReader.getStringOrEmpty(item, "ZCITYAREA_ZNAME");
            if (StringUtils.isEmpty(categoryCity)) {
                categoryCity = CursorReader.getStringOrEmpty(item, "ZA_ZMUNICIPALITY");
                if (!StringUtils.isEmpty(categoryCity)) {
                    if (!StringUtils.isEmpty(categoryName)) {
                        categoryName += " \u2022 ";
                    }
                    categoryName += categoryCity;
                }
            } else {
                if (!StringUtils.isEmpty(categoryName)) {
                    categoryName += " \u2022 ";
                }
                categoryName += categoryCity;
            }
        }
        // An empty line hides the view rather than leaving a blank gap.
        if (StringUtils.isEmpty(categoryName)) {
            categoryTV.setVisibility(View.GONE);
        } else {
            categoryTV.setVisibility(View.VISIBLE);
            categoryTV.setText(categoryName);
        }

        this.orderInView = entryOrder;
        titleTV.setEnabled(true);

        // Deleting a visit is offered only in editing mode.
        if (callbacks.isEditing()) {
            deleteVisitBtn.setVisibility(View.VISIBLE);
        } else {
            deleteVisitBtn.setVisibility(View.GONE);
        }

        return true;
    }

}
