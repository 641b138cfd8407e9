/*
 * Draws a border after the card's own drawing, one display-density pixel wide and inset by half
 * its width so the whole stroke lands inside the view, with corners that follow the card radius.
 */
package com.velbevik.view.component.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

/**
 * A list card outlined with a thin light-grey border.
 */
public class BorderItemCardView extends CardView {

    /**
     * The stroke width is the display density, so a density of 2 gives 2 px.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderItemCardView(Context context) {
        this(context, null);
    }

    public BorderItemCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.lightGreyColor));
        // A ViewGroup skips draw by default, so without this the border would never be painted.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the border sits on top of the content.
        super.draw(canvas);
        // A stroke is centred on its path, so a 2 px stroke is inset by 1 px to keep its outer
        // edge on the view's edge.
        float inset = borderPaint.getStrokeWidth() / 2;
        canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                getRadius(), getRadius(), borderPaint);
    }
}
