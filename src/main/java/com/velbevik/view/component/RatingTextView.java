/*
 * A compound row that inflates its layout into itself and shows up to four parts: a rounded
 * rating, a favorite marker, a three-level price and a duration text, each with a separator before
 * it. setRating, setPrice and setDuration store their value, update the child text or enabled
 * state, then call updateVisibility. updateVisibility recomputes every part and separator from the
 * stored fields. setHasFavorite and setFavorite only store flags, so they show on screen at the
 * next call of one of those three setters.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class RatingTextView extends LinearLayout {
    private TextView ratingText;
    private TextView priceRange1Icon;
    private TextView priceRange2Icon;
    private TextView priceRange3Icon;
    private View priceSeparator;
    private View rateIcon;
    private String duration;
    private TextView durationText;
    private View durationSeparator;
    private View durationIcon;
    private TextView favoriteIcon;
    private View favoriteSeparator;

    protected boolean favorite = false;
    protected boolean hasFavorite = false;
    /**
     * A value of -1 marks price and rating as not set, which keeps the row hidden until some part
     * has content.
     */
    private int price = -1;
    private float rating = -1;

    /**
     * Visibility the whole row takes when it has nothing to show; GONE here, so an empty row takes
     * no space.
     */
    private int hiddenVisibility = GONE;

    public RatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    protected void initViews() {
        // A subclass may supply another layout through getLayout, but it must contain every id
        // looked up below, because the setters call methods on these children without null checks.
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);

        ratingText = findViewById(R.id.ratingTV);
        rateIcon = findViewById(R.id.rateIconTV);

        priceSeparator = findViewById(R.id.separatorPriceRangePointTV);
        priceRange1Icon = findViewById(R.id.priceRange1IV);
        priceRange2Icon = findViewById(R.id.priceRange2IV);
        priceRange3Icon = findViewById(R.id.priceRange3IV);

        durationSeparator = findViewById(R.id.separatorDurationTV);
        durationIcon = findViewById(R.id.durationIconTV);
        durationText = findViewById(R.id.durationTV);

        favoriteIcon = findViewById(R.id.favIV);
        favoriteSeparator = findViewById(R.id.separatorFavoriteTV);
        // With hasFavorite still at its initial false during construction, the favorite icon and
        // its separator start gone until updateVisibility shows them.
        if (!hasFavorite) {
            favoriteIcon.setVisibility(GONE);
            favoriteSeparator.setVisibility(GONE);
        }

        // Outside the layout editor the row starts hidden and appears only once a setter gives it
        // something to show.
        if (!isInEditMode())
            setVisibility(hiddenVisibility);
    }

    public void setHasFavorite(boolean hasFavorite) {
        this.hasFavorite = hasFavorite;
    }

    @Deprecated
    public final void setRatingLegacy(float rating) {
        setRating(rating);
    }

    public void setRating(float rating) {
        this.rating = rating;
        // Only positive ratings change the text; zero or negative leaves the old text in place,
        // and updateVisibility then hides it.
        if (rating > 0) {
            // The value is capped at 5 and rounded, and the float result prints with a decimal:
            // 3.6 shows "4.0" and 7 shows "5.0".
            ratingText.setText(Float.valueOf(rating > 5 ? 5 : rating < 0 ? 0.0f : Math.round(rating)).toString());
        }
        updateVisibility();
    }

    private void updateVisibility() {
        if (rating <= 0) {
            ratingText.setVisibility(GONE);
            rateIcon.setVisibility(GONE);
        } else {
            rateIcon.setVisibility(View.VISIBLE);
            ratingText.setVisibility(View.VISIBLE);
        }

        // Without hasFavorite the icon keeps the state initViews gave it.
        if (hasFavorite) {
            favoriteIcon.setVisibility(favorite ? View.VISIBLE : GONE);
        }

        if (price > 0) {
            priceRange1Icon.setVisibility(View.VISIBLE);
            priceRange2Icon.setVisibility(View.VISIBLE); // enabled is set somewhere else
            priceRange3Icon.setVisibility(View.VISIBLE);
        } else {
            priceRange1Icon.setVisibility(GONE);
            priceRange2Icon.setVisibility(GONE);
            priceRange3Icon.setVisibility(GONE);
        }

        if (!StringUtils.isEmpty(duration)) {
            durationText.setVisibility(View.VISIBLE);
            durationIcon.setVisibility(View.VISIBLE);
        } else {
            durationText.setVisibility(GONE);
            durationIcon.setVisibility(GONE);
        }

        final boolean hasRating = rating > 0;

        // The row is hidden only when no part has content. Otherwise each separator shows only if
        // its own part and some part before it are shown. For example, rating 4, price 2, no
        // favorite and no duration gives the rating, the price separator and the price icons, with
        // the favorite and duration separators gone.
        if (rating <= 0 && price <= 0 && StringUtils.isEmpty(duration) && (!hasFavorite || !favorite)) {
            setVisibility(hiddenVisibility);
        } else {
            setVisibility(View.VISIBLE);

            final boolean favoritesVisible = hasFavorite && favorite;
            final boolean favoriteSeparatorVisible = favoritesVisible && hasRating;
            favoriteSeparator.setVisibility(favoriteSeparatorVisible ? View.VISIBLE : GONE);

            final boolean priceSeparatorVisible = price > 0 && (hasRating || favoritesVisible);
            priceSeparator.setVisibility(priceSeparatorVisible ? View.VISIBLE : GONE);

            final boolean durationSeparatorVisible = !StringUtils.isEmpty(duration) && (hasRating || favoritesVisible || price > 0);
            durationSeparator.setVisibility(durationSeparatorVisible ? View.VISIBLE : GONE);
        }
    }

    /**
     * Not reflected on screen until updateVisibility runs through setRating, setPrice or
     * setDuration.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Each setter runs updateVisibility, so visibility is computed twice; the final state reflects
     * both values.
     */
    public final void setRatingAndPrice(float rating, int price) {
        setRating(rating);
        setPrice(price);
    }

    public void setDuration(String duration) {
        this.duration = duration;
        if (!StringUtils.isEmpty(duration)) {
            durationText.setText(duration);
        }
        updateVisibility();
    }

    /**
     * Icons are enabled up to the price level: 2 enables the first two and disables the third, and
     * values above 3 enable all three. A price of 0 or below leaves the enabled states untouched
     * and hides the icons.
     */
    public void setPrice(int price) {
        this.price = price;
        if (price > 0) {
            priceRange1Icon.setEnabled(true);
            priceRange2Icon.setEnabled(price >= 2);
            priceRange3Icon.setEnabled(price >= 3);
        }
        updateVisibility();
    }

    protected int getLayout() {
        return R.layout.rating_price_view;
    }
}
