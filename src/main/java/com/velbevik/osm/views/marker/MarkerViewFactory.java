package com.velbevik.osm.views.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guide.DestinationInfo;
import com.velbevik.guide.GeoPoint;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.guide.MapPoi;
import com.velbevik.osm.views.MarkerSelectedVector;
import com.velbevik.osm.views.MarkerVector;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.component.RatingTextView;
import com.runawaytrips.guides.alicante.R;

import org.mapsforge.android.maps.Projection;

/**
 * Builds the marker views and drawables the maps draw, and fills the map balloons.
 */
public final class MarkerViewFactory {

    private static final int MARKER_DP = 32;
    private static final int BIG_MARKER_DP = 44;
    private static final int SMALL_MARKER_DP = 20;
    private static final int BALLOON_HEIGHT_DP = 80;

    private MarkerViewFactory() {
    }

    //
    // marker views
    //

    /**
     * A round marker of the given color showing the icon glyph, sized for the given marker layout
     * (the big marker layout gives the big size).
     */
    public static View createMarkerView(int color, String icon, Context context, Typeface typeface, int layoutRes) {
        return createMarkerView(color, icon, context, typeface, layoutRes, 0f);
    }

    /**
     * As above, turned by the given angle in degrees.
     */
    public static View createMarkerView(int color, String label, Context context, Typeface typeface, int layoutRes, float rotation) {
        final MarkerVector view = new MarkerVector(context, null);
        sizeView(view, layoutRes == R.layout.marker_big_layout ? BIG_MARKER_DP : MARKER_DP, context);
        return updateMarkerView(color, label, typeface, view, rotation);
    }

    /**
     * Rebinds a view made by createMarkerView; any other view is returned untouched.
     */
    public static View updateMarkerView(int color, String label, Typeface typeface, View view, float rotation) {
        if (view instanceof MarkerVector) {
            final MarkerVector marker = (MarkerVector) view;
            marker.setColorAndText(color, label);
            if (typeface != null) {
                marker.setTypeFace(typeface);
            }
            marker.setRotation(rotation);
        }
        return view;
    }

    /**
     * A marker showing a text label, such as a score.
     */
    public static View createMarkerView(int color, String label, Typeface typeface, Context context) {
        return createMarkerView(color, label, context, typeface != null ? typeface : FontUtils.getDefaultTypeface(),
                R.layout.marker_layout, 0f);
    }

    /**
     * The marker of the selected item: bigger, with the selection outline.
     */
    public static View createHighlightedMarkerView(int color, String label, Typeface typeface, Context context) {
        final MarkerSelectedVector view = new MarkerSelectedVector(context, null);
        sizeView(view, BIG_MARKER_DP, context);
        view.setColorAndText(color, label);
        if (typeface != null) {
            view.setTypeFace(typeface);
        }
        return view;
    }

    /**
     * A marker showing a symbol glyph, in the symbol font unless a typeface is given.
     */
    public static View createSymbolViewWithColor(int color, String symbol, Typeface typeface, Context context) {
        return createMarkerView(color, symbol, context, typeface != null ? typeface : FontUtils.getSymbolTypeface(context),
                R.layout.marker_layout, 0f);
    }

    public static View createMarkerDrawable(int color, String icon, Context context) {
        return createMarkerDrawable(color, icon, null, context);
    }

    public static View createMarkerDrawable(int color, String icon, Typeface typeface, Context context) {
        return createMarkerView(color, icon, context, typeface, R.layout.marker_layout, 0f);
    }

    /**
     * A small dot in the given color, labelled with the status.
     */
    public static View createSmallMarkerView(int color, String status, Context context) {
        final MarkerVector view = new MarkerVector(context, null);
        sizeView(view, SMALL_MARKER_DP, context);
        view.setColorAndText(color, status);
        view.setTypeFace(FontUtils.getDefaultTypeface());
        return view;
    }

    /**
     * The label of a city area, drawn over the map at the area's center.
     */
    public static View createTileView(String tile, Context context) {
        final TextView view = new TextView(context);
        view.setText(tile);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(FontUtils.getBoldTypeface(context));
        final int padding = (int) CursorUtils.dpToPx(6, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding / 2, padding, padding / 2);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.mainColor));
        background.setCornerRadius(padding);
        view.setBackground(background);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    //
    // drawables
    //

    public static Drawable createMarker(int color, String label, Context context) {
        return createMarker(color, label, null, context);
    }

    /**
     * The marker view drawn into a bitmap.
     */
    public static Drawable createMarker(int color, String label, Typeface typeface, Context context) {
        final View view = createMarkerView(color, label, context, typeface, R.layout.marker_layout, 0f);
        return new BitmapDrawable(context.getResources(), MapUtils.renderView(view, context));
    }

    /**
     * The plain marker used when an item has no color or icon of its own.
     */
    public static BitmapDrawable createDefaultDrawable(Context context) {
        final View view = createMarkerView(ContextCompat.getColor(context, R.color.mainColor), "", context, null,
                R.layout.marker_layout, 0f);
        final Bitmap bitmap = MapUtils.renderView(view, context);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The background of the text labels drawn on the Google map.
     */
    public static Drawable getMarkerBackground(Context context) {
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(ContextCompat.getColor(context, R.color.mainColor));
        background.setStroke((int) CursorUtils.dpToPx(2, context.getResources().getDisplayMetrics()), Color.WHITE);
        return background;
    }

    //
    // scores
    //

    /**
     * The color of a safety score: green from 70, orange from 40, red below.
     */
    public static int scoreColor(int score) {
        if (score >= 70) {
            return Color.parseColor("#4CAF50");
        }
        if (score >= 40) {
            return Color.parseColor("#FF9800");
        }
        return Color.parseColor("#F44336");
    }

    //
    // balloons
    //

    public static int getBalloonHeight(Context context) {
        return (int) CursorUtils.dpToPx(BALLOON_HEIGHT_DP, context.getResources().getDisplayMetrics());
    }

    /**
     * Fills a POI balloon: title, subject glyph on the marker color, and rating. A null point
     * empties it.
     */
    public static void bindBalloon(GeoPoint poi, Typeface typeface, View balloon) {
        if (balloon == null) {
            return;
        }
        final View iconBackground = balloon.findViewById(R.id.iconSubject1BkgLL);
        final TextView icon = balloon.findViewById(R.id.iconSubject1ITV);
        final TextView title = balloon.findViewById(R.id.balloon_item_title);
        final View rating = balloon.findViewById(R.id.poiRatingBarRB);
        if (poi == null) {
            setText(title, "");
            setText(icon, "");
            return;
        }
        setText(title, poi.title != null ? poi.title : poi.name);
        if (icon != null) {
            if (typeface != null) {
                icon.setTypeface(typeface);
            }
            icon.setText(poi.markerIcon != null ? poi.markerIcon : poi.symbol);
        }
        if (iconBackground != null) {
            iconBackground.setBackgroundColor(poi.markerColor != 0 ? poi.markerColor : poi.color);
        }
        if (rating instanceof RatingTextView) {
            rating.setVisibility(poi.showRating ? View.VISIBLE : View.GONE);
            ((RatingTextView) rating).setRating(poi.rating);
        }
    }

    public static void fillBalloon(MapPoi poi, View balloon) {
        fillBalloon(poi, null, balloon);
    }

    /**
     * Fills a safety balloon: the score on its color, the title and where the place is.
     */
    public static void fillBalloon(MapPoi poi, Typeface typeface, View balloon) {
        if (balloon == null || poi == null) {
            return;
        }
        final View iconBackground = balloon.findViewById(R.id.iconSubject1BkgLL);
        final TextView icon = balloon.findViewById(R.id.iconSubject1ITV);
        if (icon != null) {
            if (typeface != null) {
                icon.setTypeface(typeface);
            }
            icon.setText(poi.scoreText);
        }
        if (iconBackground != null) {
            iconBackground.setBackgroundColor(scoreColor(poi.score));
        }
        setText(balloon.findViewById(R.id.balloon_item_title), poi.compositeTitle != null ? poi.compositeTitle : poi.title);
        setText(balloon.findViewById(R.id.addressTV), poi.locationText);
    }

    /**
     * Fills a cruise destination's balloon: its day number on the route color, name, dates and text.
     */
    public static void fillBalloon(DestinationInfo info, int color, View balloon) {
        if (balloon == null || info == null) {
            return;
        }
        final View iconBackground = balloon.findViewById(R.id.iconSubject1BkgLL);
        if (iconBackground != null) {
            iconBackground.setBackgroundColor(color);
        }
        setText(balloon.findViewById(R.id.iconSubject1ITV), info.dayNumber);
        setText(balloon.findViewById(R.id.balloon_item_title), info.title);
        setText(balloon.findViewById(R.id.addressTV), info.dateRange);
        setText(balloon.findViewById(R.id.additionalInfoTV), info.text);
    }

    /**
     * Adds the details of a safety place under its balloon.
     */
    public static void fillBalloonDetails(MapPoi poi, View balloon) {
        if (balloon == null || poi == null) {
            return;
        }
        fillBalloon(poi, balloon);
        setText(balloon.findViewById(R.id.additionalInfoTV), poi.balloonData);
    }

    private static void setText(View view, CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    private static void sizeView(View view, int sizeDp, Context context) {
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
    }

    //
    // drawables of the offline map, placed by the overlay at their point
    //

    /**
     * The marker of a place: its color and label, centered on the place.
     */
    public static Drawable createMarkerDrawable(AirportPoint point, Projection projection, Context context) {
        return centered(createMarkerView(markerColor(point, context), point.label, context, null, R.layout.marker_layout, 0f), context);
    }

    /**
     * The big marker of a place, centered on the place.
     */
    public static Drawable createBigDrawable(AirportPoint point, Projection projection, Context context) {
        return centered(createMarkerView(markerColor(point, context), point.label, context, null, R.layout.marker_big_layout, 0f), context);
    }

    /**
     * The label of a city area, centered on the area.
     */
    public static Drawable createCityAreaMarker(String tile, AirportPoint point, Projection projection, Context context) {
        return centered(createTileView(tile, context), context);
    }

    /**
     * A balloon over the place, built from the given layout; its tip stands on the place.
     */
    public static Drawable createBalloon(AirportPoint point, Projection projection, Context context, int layoutRes, Typeface typeface) {
        final View balloon = LayoutInflater.from(context).inflate(layoutRes, null);
        bindBalloon(point, typeface, balloon);
        return org.mapsforge.android.maps.c.c_2.b(MapUtils.renderView(balloon, context));
    }

    public static Drawable createDefaultBalloon(AirportPoint point, Projection projection, Context context) {
        return createBalloon(point, projection, context, R.layout.custom_balloon_overlay_osm, FontUtils.getMarkerTypeface());
    }

    /**
     * The balloon of a place with a coupon.
     */
    public static Drawable createMainBalloon(AirportPoint point, Projection projection, Context context) {
        return createBalloon(point, projection, context, R.layout.custom_balloon_overlay_osm_coupon, FontUtils.getMarkerTypeface());
    }

    /**
     * A balloon showing a picture of the place.
     */
    public static Drawable createBitmapBalloon(AirportPoint point, Projection projection, Context context, Bitmap picture) {
        final View balloon = LayoutInflater.from(context).inflate(R.layout.custom_balloon_overlay_sk_picture, null);
        final View pictureView = balloon.findViewById(R.id.pictureIV);
        if (pictureView instanceof ImageView) {
            ((ImageView) pictureView).setImageBitmap(picture);
        }
        return org.mapsforge.android.maps.c.c_2.b(MapUtils.renderView(balloon, context));
    }

    private static int markerColor(GeoPoint point, Context context) {
        if (point.markerColor != 0) {
            return point.markerColor;
        }
        return point.color != 0 ? point.color : ContextCompat.getColor(context, R.color.mainColor);
    }

    private static Drawable centered(View view, Context context) {
        return org.mapsforge.android.maps.c.c_2.a(new BitmapDrawable(context.getResources(), MapUtils.renderView(view, context)));
    }
}
