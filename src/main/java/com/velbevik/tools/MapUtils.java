/*
 * Turns map positions into distances, headings, search boxes and zoom levels, and draws views and
 * labels into bitmaps. distance and bearing use spherical formulas on the mean earth radius.
 * getZoomForPaths merges its paths into one list for getZoomForPoints, which finds their bounding
 * box and passes it to getZoomForBounds; that method compares the box's share of the world with
 * the map's size in pixels. The class holds no state, and formatDistance takes its locale from the
 * app preferences.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.util.CoordinateUtils;

import org.mapsforge.a.a.a_2;
import org.mapsforge.core.model.LatLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Coordinates, distances, zoom levels and marker bitmaps.
 */
public final class MapUtils {

    /**
     * Mean earth radius in kilometres, shared by distance and getRegionBounds so that both agree
     * on how far a degree reaches.
     */
    private static final double EARTH_RADIUS_KM = 6371.0088;
    /**
     * Pixel side of the one tile that holds the whole world at zoom 0; each zoom level doubles it.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Upper limit on the zoom that getZoomForBounds returns.
     */
    private static final int MAX_ZOOM = 21;
    /** Half the side of the square searched around a point by getRegionBounds. */
    private static final double NEARBY_RADIUS_KM = 1.0;
    /**
     * Exact international foot and mile in metres, used by formatDistance.
     */
    private static final double METERS_PER_FOOT = 0.3048;
    private static final double METERS_PER_MILE = 1609.344;

    private MapUtils() {
    }

    public static boolean isValidLocation(Location location) {
        return location != null && CoordinateUtils.isValidCoordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * Same position and accuracy; two nulls count as the same.
     */
    public static boolean isSameLocation(Location first, Location second) {
        // If either is null they match only when both are null.
        if (first == null || second == null) {
            return first == second;
        }
        // Exact double comparison: any movement, however small, or any change in accuracy makes
        // the locations differ.
        return first.getLatitude() == second.getLatitude()
                && first.getLongitude() == second.getLongitude()
                && first.getAccuracy() == second.getAccuracy();
    }

    /**
     * Great-circle distance in kilometres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine: a is the square of half the chord, and the atan2 form stays precise for both
        // short and long distances. Example: one degree of latitude apart gives about 2 ×
        // 6371.0088 × 0.008727 ≈ 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceMeters(double kilometers) {
        return kilometers * 1000.0;
    }

    /**
     * "350 m" and "1.2 km", or "900 ft" and "1.5 mi" when not metric.
     */
    public static String formatDistance(double meters, boolean metric, Context context) {
        // The decimal separator follows the app's language setting, so the result can be "1,2 km".
        Locale locale = AppPreferences.getLocale(context);
        if (metric) {
            // Example: 350.4 m gives "350 m" and 1234 m gives "1.2 km"; Math.round returns a long,
            // which %d accepts.
            return meters < 1000
                    ? String.format(locale, "%d m", Math.round(meters))
                    : String.format(locale, "%.1f km", meters / 1000.0);
        }
        // Below a tenth of a mile (about 161 m) the unit becomes feet: 150 m gives "492 ft" and
        // 2414 m gives "1.5 mi".
        double miles = meters / METERS_PER_MILE;
        return miles < 0.1
                ? String.format(locale, "%d ft", Math.round(meters / METERS_PER_FOOT))
                : String.format(locale, "%.1f mi", miles);
    }

    /**
     * Initial bearing from one point to the other, in degrees from north, 0 to 360.
     */
    public static double bearing(SKCoordinate from, SKCoordinate to) {
        return bearing(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    public static double bearing(SKCoordinate from, a_2 to) {
        return bearing(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * atan2 returns -180 to 180 degrees. Adding 360 and taking the remainder maps that to 0 up to
     * but not including 360. Example: from (0, 0) to (0, 1), x is 0 and y is positive, so the
     * bearing is 90, due east.
     */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /**
     * The square of NEARBY_RADIUS_KM around center, or null without a valid center.
     */
    public static RegionBounds getRegionBounds(LatLong center, int cityId) {
        if (center == null || !CoordinateUtils.isValidCoordinate(center.latitude, center.longitude)) {
            return null;
        }
        // Angle the radius subtends at the earth's centre: 1 / 6371.0088 rad ≈ 0.009°, which is
        // the latitude half-side.
        double latDelta = Math.toDegrees(NEARBY_RADIUS_KM / EARTH_RADIUS_KM);
        // A degree of longitude shrinks with cos(latitude), so the east-west half-side grows to
        // still cover 1 km; at 60° it is about 0.018°. The 0.01 floor keeps the divisor from
        // reaching zero near the poles.
        double lonDelta = latDelta / Math.max(Math.cos(Math.toRadians(center.latitude)), 0.01);
        return new RegionBounds(center.latitude - latDelta, center.latitude + latDelta,
                center.longitude - lonDelta, center.longitude + lonDelta);
    }

    /**
     * The largest zoom at which the box fits in the map view, and the box centre.
     *
     * @param padded true keeps one zoom level of margin around the box
     * @return zoom, latitude and longitude, in that order
     */
    public static double[] getZoomForBounds(double minLat, double maxLat, double minLon, double maxLon, boolean padded,
                                            OsmMapView map) {
        // A map that has not been laid out yet reports size 0, so the display size is used.
        int width = map.getWidth() > 0 ? map.getWidth() : map.getResources().getDisplayMetrics().widthPixels;
        int height = map.getHeight() > 0 ? map.getHeight() : map.getResources().getDisplayMetrics().heightPixels;
        // Share of the world's width the box covers. The 1e-9 floor keeps a box of one point from
        // dividing by zero; its huge zoom is then cut to MAX_ZOOM.
        double lonFraction = Math.max(Math.abs(maxLon - minLon), 1e-9) / 360.0;
        // Same share for height in Mercator units, whose whole range for the clamped latitudes is
        // 2π.
        double latFraction = Math.max(Math.abs(mercatorY(maxLat) - mercatorY(minLat)), 1e-9) / (2 * Math.PI);
        // Solves width = 256 × 2^zoom × share. Example: a box 1° wide in 1080 px gives 1080 / (256
        // / 360) ≈ 1519, so log2 gives a zoom of about 10.6.
        double zoomX = log2(width / (TILE_SIZE * lonFraction));
        double zoomY = log2(height / (TILE_SIZE * latFraction));
        // The smaller zoom makes both sides fit; padding takes one level off, which doubles the
        // visible span each way.
        double zoom = Math.min(zoomX, zoomY) - (padded ? 1 : 0);
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        return new double[]{zoom, (minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0};
    }

    /**
     * {@link #getZoomForBounds} for the box around the points; the list must not be empty.
     */
    public static double[] getZoomForPoints(List<a_2> points, OsmMapView map) {
        // The extremes start inverted so that the first point sets all four bounds.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (a_2 point : points) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        return getZoomForBounds(minLat, maxLat, minLon, maxLon, false, map);
    }

    public static double[] getZoomForPaths(List<? extends List<a_2>> paths, OsmMapView map) {
        List<a_2> points = new ArrayList<>();
        for (List<a_2> path : paths) {
            points.addAll(path);
        }
        return getZoomForPoints(points, map);
    }

    private static double mercatorY(double latitude) {
        // ±85.05112878° is where the square Web Mercator map ends, at y = ±π; clamping keeps tan
        // finite at the poles.
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Draws a view, measured to its own size if it has not been laid out, into a bitmap.
     */
    public static Bitmap renderView(View view, Context context) {
        // A view that was never laid out is measured at the size it asks for and placed at the
        // origin, so that draw has bounds.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // createBitmap rejects zero sizes, so a view that is still empty gives a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap createLabelBitmap(Drawable background, String label, int textSize) {
        return createLabelBitmap(background, label, textSize, Typeface.DEFAULT_BOLD);
    }

    /**
     * The background at its own size with the label centred on it in white.
     */
    public static Bitmap createLabelBitmap(Drawable background, String label, int textSize, Typeface typeface) {
        // A drawable without an intrinsic size reports -1, which is raised to 1.
        int width = Math.max(1, background.getIntrinsicWidth());
        int height = Math.max(1, background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.setBounds(0, 0, width, height);
        background.draw(canvas);
        if (!StringUtils.isEmpty(label)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect textBounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), textBounds);
            // exactCenterY is negative for text above the baseline. Subtracting it puts the
            // glyphs' middle at the centre: bounds from -20 to 0 give -10, so the baseline sits 10
            // px below the middle.
            canvas.drawText(label, width / 2f, height / 2f - textBounds.exactCenterY(), paint);
        }
        return bitmap;
    }
}
