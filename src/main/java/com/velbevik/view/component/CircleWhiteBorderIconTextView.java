/*
 * Draws a circular outline, stroked in the color from getBorderColor, under the icon text of an
 * IconTextView, while the view's own background stays transparent. init builds on the superclass
 * setup: it creates the stroke paint, then asks for a background color, which the overridden
 * setBackgroundColor turns into transparency. onDraw paints the circle first, so the text lands on
 * top of it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class CircleWhiteBorderIconTextView extends IconTextView {

    /**
     * Created in init; onDraw relies on init having run before the first draw.
     */
    private Paint borderPaint;

    public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init() {
        super.init();
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getBorderColor());
        borderPaint.setStyle(Paint.Style.STROKE);
        // The requested color never takes effect, because the override below always substitutes
        // transparent.
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg));
    }

    // The background stays transparent; only the circle border is drawn in onDraw.
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getMeasuredWidth()/2;
        int centerY = getMeasuredHeight()/2;
        // The radius is half the smaller side. For example, an 80x60 view gives center (40,30) and
        // radius 30, so the circle touches the top and bottom edges; the stroke width stays at the
        // Paint default.
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), borderPaint);
        // Drawing the circle before super.onDraw keeps the icon text above the border.
        super.onDraw(canvas);
    }

    /**
     * Subclasses can override this to change the stroke color; it is read only once, when init
     * builds the paint.
     */
    protected int getBorderColor(){
        return Color.WHITE;
    }
}
