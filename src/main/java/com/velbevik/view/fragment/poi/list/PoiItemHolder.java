/*
 * Binds one row of a POI list from a database cursor and routes its clicks to a PoiListListener
 * supplied by the owning list. The constructor looks up the row's views once, and bind runs again
 * for each cursor position, rereading the listener's settings each time so that recycled rows
 * match the current mode. Several views are optional and are skipped when the layout lacks them,
 * while the title, rating, featured badge and card views are used without checks. The values that
 * bind caches (poiId, position, tripPoiId, usedInTrip) are what onClick later passes back to the
 * listener.
 */
package com.velbevik.view.fragment.poi.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.model.AddSource;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Tracer;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.browser.GuideViewHelper;
import com.runawaytrips.guides.alicante.R;

public class PoiItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, StickyListAdapter.CursorBindable {

    private final View deleteButton;
    private final AddRemoveButtonTextView addToListButton;
    private final View featuredView;

    private final TextView titleView;
    protected final RatingTextView ratingView;

    private final ImageView yelpStar1View;
    private final ImageView yelpStar2View;
    private final ImageView yelpStar3View;
    private final ImageView yelpStar4View;

    private final ImageView yelpStar5View;
    private final TextView reviewView;

    private final int greyColor;
    private final int mainColor;
    private BorderItemCardView cardView;
    public int tripPoiId = -1;

    public boolean usedInTrip;

    public int poiId;

    private final View yelpView;
    private final TextView favoriteView;

    public int position; //position in list
    protected final PoiListListener listener;

    /**
     * Subclass hook that the constructor calls, so overrides must not rely on subclass fields,
     * which are not yet initialized at that point.
     */
    protected boolean hasShadow() {
        return false;
    }

    /**
     * Subclass hook that chooses where favorite state appears: false uses the heart on
     * favoriteView, true moves it onto ratingView.
     */
    protected boolean hidesFavorite() {
        return false;
    }

    protected int layoutMode;

    public PoiItemHolder(View view, int listMode, PoiListListener listener) {
        super(view);
        Context context = view.getContext();
        this.greyColor = ContextCompat.getColor(context, R.color.lightGreyColor);
        this.mainColor = ContextCompat.getColor(context, R.color.mainColor);
        this.listener = listener;
        // The whole row is a click target; onClick tells row clicks apart from add-button clicks
        // by view ID.
        view.setOnClickListener(this);

        cardView = (BorderItemCardView) view.findViewById(R.id.browserCV);

        deleteButton = view.findViewById(R.id.deleteBtn);

        addToListButton = (AddRemoveButtonTextView) view.findViewById(R.id.addToPoiListTB);
        featuredView = view.findViewById(R.id.featuredIV);
        titleView = (TextView) view.findViewById(R.id.poiTitleTV);
        ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);

        favoriteView = (TextView) view.findViewById(R.id.favoriteIV);
        if (favoriteView != null) {
            if (!hidesFavorite()) {
                if (hasShadow()) {
                    favoriteView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreyColor_shadow));
                } else {
                    favoriteView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        if (deleteButton != null) {
            // The delete listener is attached only for list mode 900001; in any other mode no
            // delete handler is set here.
            if (listMode == 900001) {
                deleteButton.setOnClickListener(new DeleteClickListener(this, listener));
            }
        }
        // Starts hidden and checked; bind decides its visibility for each add mode, and its clicks
        // go to onClick.
        if (addToListButton != null) {
            addToListButton.setVisibility(View.GONE);
            addToListButton.setChecked(true);
            addToListButton.setOnClickListener(this);
        }
        yelpView = view.findViewById(R.id.yelpInc);
        reviewView = ((TextView) view.findViewById(R.id.reviewTV));
        if (yelpView != null) yelpView.setVisibility(View.GONE);

        yelpStar1View = (ImageView) view.findViewById(R.id.startYelp1IV);
        yelpStar2View = (ImageView) view.findViewById(R.id.startYelp2IV);
        yelpStar3View = (ImageView) view.findViewById(R.id.startYelp3IV);
        yelpStar4View = (ImageView) view.findViewById(R.id.startYelp4IV);
        yelpStar5View = (ImageView) view.findViewById(R.id.startYelp5IV);
        this.layoutMode = AppPreferences.getAccountShareId(context);
    }

    @Override
    public void bind(Cursor c) {
        getClass().getName();
        new Tracer();
        Context context = itemView.getContext();
        if (yelpView != null) yelpView.setVisibility(View.GONE);

        final int poiId = Database.getInt(c, "_id");

        // Cached so that add-button clicks can pass the row's trip entry back unchanged.
        final int tripPOIPk = Database.getInt(c, "ZA_ZIDMTRIP");
        this.tripPoiId = tripPOIPk;
        if (deleteButton != null) {
            if (listener.isDeletable()) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
        // The cursor's current position, reported to onItemClick as the row's place in the list.
        position = c.getPosition();

        // The badge is hidden again on every bind so a recycled row does not keep it; the card
        // color changes only when the cursor has a ZA_ZFEATURED column.
        featuredView.setVisibility(View.GONE);
        if (c.getColumnIndex("ZA_ZFEATURED") != -1) {
            final int featured = Database.getInt(c, "ZA_ZFEATURED");
            if (featured == 1) {
                featuredView.setVisibility(View.VISIBLE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.featuredColor));
            } else {
                cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.MainBackGroundcolor));
            }
        }
        // When enabled, titles of POIs that the listener reports as in the trip use the main
        // color, and all others use light grey.
        if (listener.isTitleColorEnabled()) {
            if (listener.isInTrip(poiId)) {
                titleView.setTextColor(mainColor);
            } else {
                titleView.setTextColor(greyColor);
            }
        }

        this.poiId = poiId;
        titleView.setText(Database.getString(c, "ZA_ZNAME"));

        if (listener.isRatingEnabled()) ratingView.setRating(Database.getFloat(c, "ZA_ZRATING"));

        // Favorite means ZA_ZFAVORITE equals 1; it shows as the heart on favoriteView or, when
        // hidesFavorite is true, as a mark on ratingView, and the listener can hide it in either
        // case.
        if (!hidesFavorite()) {
            if (favoriteView != null) {
                if (!listener.isFavoriteHidden()) {
                    favoriteView.setVisibility(View.VISIBLE);
                    final boolean favorite = Database.getInt(c, "ZA_ZFAVORITE") == 1;
                    GuideViewHelper.setHeartIcon(favorite, hasShadow(), favoriteView);
                } else {
                    favoriteView.setVisibility(View.GONE);

                }
            }
        } else {
            if (favoriteView != null)
                favoriteView.setVisibility(View.GONE);
            if (!listener.isFavoriteHidden()) {
                ratingView.setHasFavorite(true);
                ratingView.setFavorite(Database.getInt(c, "ZA_ZFAVORITE") == 1);

            } else {
                ratingView.setHasFavorite(false);
            }
        }
        // Accommodation modes show the button checked, trip modes show it in the state given by
        // the trip columns, and every other mode hides it.
        AddSource addMode = listener.getAddMode();
        if (addToListButton != null) {

            switch (addMode) {
                case ACCOMODATION:
                case ACCOMODATION_GENIUS:
                    addToListButton.setVisibility(View.VISIBLE);
                    addToListButton.setChecked(true);
                    break;
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    // Cached for onClick; with usedInTrip true and
                    // ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD present and equal to 1 the button ends
                    // unchecked, while a missing column leaves it checked.
                    usedInTrip = (Database.getInt(c, "ZA_ZUSEDINTRIP") == 1);
                    addToListButton.setVisibility(View.VISIBLE);
                    // unchecked only when the POI is already used in the current day period
                    addToListButton.setChecked(!(usedInTrip && c.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") != -1 && (Database.getInt(c, "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == 1)));
                    break;
                default:
                    addToListButton.setVisibility(View.GONE);
                    break;
            }
        }
        switch (listener.getAddMode()) {
            case ACCOMODATION:
            case ACCOMODATION_GENIUS:
            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.deleteBtn) {
            // handled by the delete button's own listener
        } else if (v.getId() == R.id.addToPoiListTB) {
            // Passes the values cached by the latest bind, so the click refers to the POI this row
            // currently shows.
            listener.onAddToListClick(addToListButton, poiId, usedInTrip, tripPoiId);
        } else {
            if (listener.isFavoriteHidden()) {
                listener.isDeletable();
            }
            // Any other click, including one on the row itself, opens the item by its ID and list
            // position.
            listener.onItemClick(poiId, position);
        }
    }

    /**
     * Implemented by the owning list: bind queries it for display settings on every row, and
     * onClick reports user actions to it.
     */
    public interface PoiListListener {
        boolean isDeletable();

        boolean isFavoriteHidden();

        boolean isTitleColorEnabled();

        boolean isRatingEnabled();

        AddSource getAddMode();

        void onItemClick(int poiId, int position);

        void onAddToListClick(AddRemoveButtonTextView btn, int poiId, boolean usedInTrip, int tripPoiId);

        boolean isPoiFavorite(int poiId);

        boolean isInTrip(int id);
    }

}
