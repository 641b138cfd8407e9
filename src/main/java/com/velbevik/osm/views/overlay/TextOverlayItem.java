package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * An overlay item with a text drawn in the middle of its drawable, such as a gate number.
 *
 * @param <T> the data item, a map point
 */
public abstract class TextOverlayItem<T> extends OverlayItem<T> {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public TextOverlayItem(T item) {
        super(item);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
    }

    /**
     * The text size, in pixels.
     */
    public abstract float a();

    /**
     * The text.
     */
    public abstract String b();

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        super.a(zoomLevel, canvas, topLeft);
        final Rect bounds = getScreenBounds(zoomLevel, topLeft);
        final String text = b();
        if (bounds == null || text == null || text.isEmpty()) {
            return;
        }
        textPaint.setTextSize(a());
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, bounds.exactCenterX() - textBounds.exactCenterX(),
                bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }
}
