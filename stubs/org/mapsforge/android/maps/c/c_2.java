/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.c_2: a drawable marker at a map position.
 */
package org.mapsforge.android.maps.c;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.mapsforge.a.a.a_2;

public class c_2 extends g {

    private Drawable drawable;
    private a_2 geoPoint;

    public c_2(Drawable drawable) {
        this.drawable = drawable;
    }

    /** Sets the drawable's bounds so that it is centred on its position. */
    public static <T extends Drawable> T a(T drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return drawable;
    }

    /** A drawable of the bitmap, with its bottom centre on its position. */
    public static Drawable b(Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    public Drawable a() {
        return drawable;
    }

    public void b(Drawable drawable) {
        this.drawable = drawable;
    }

    public a_2 b() {
        return geoPoint;
    }

    public void a(a_2 geoPoint) {
        this.geoPoint = geoPoint;
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        if (drawable == null || geoPoint == null) {
            return;
        }
        int x = (int) (org.mapsforge.a.b.b_2.g(geoPoint.getLongitude(), zoomLevel) - topLeft.a);
        int y = (int) (org.mapsforge.a.b.b_2.a(geoPoint.getLatitude(), zoomLevel) - topLeft.b);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
    }
}
