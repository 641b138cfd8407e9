/*
 * Image view that sizes itself to its image's aspect ratio and falls back to a drawn symbol when
 * loading fails. init sets the inherited text paint to a 20dp size in the app typeface and
 * registers a callback that toggles showSymbol. On failure the callback clears the image and
 * paints a white background; on success it hides the symbol. Both paths post a redraw.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FontUtils;

public class AirLineImageView extends PositionImageView {

    public AirLineImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AirLineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected final void init() {
        super.init();


        fadeSymbol = false;
        final int mDropCapTextSize = (int) CursorUtils.dpToPx(20, getResources().getDisplayMetrics());
        textPaint.setTextSize(mDropCapTextSize);

        showDegree = true;
        
        textPaint.setTypeface(FontUtils.getTypeface(getContext()));
        setImageCallBack(new ImageCallback() {

            @Override
            public final boolean onFailed() {
                showSymbol = true;
                setImageBitmap(null);
                setBackgroundColor(Color.WHITE);
                postInvalidate();
                return false;
            }

            @Override
            public final void onLoaded() {
                showSymbol = false;
                postInvalidate();
            }
        });
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final Drawable d = getDrawable();

            // With no drawable, the view takes no space at all.
            if (d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            // Compares the image's width-to-height ratio with that of the available box. For
            // example, a 400x200 image (2.0) in a 300x300 box (1.0) takes the else branch: height
            // 300, width 600.
            final float proportion = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
            final float surface = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) MeasureSpec.getSize(heightMeasureSpec);

            //take what parameters are the more relevant
            if (proportion <= surface) { //if proportion <= surface, you'll expand the width
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = (int) ((float) width / proportion);
                setMeasuredDimension(width, height);
            } else { //else : you'll expand the height
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension((int) ((float) height * proportion), height);
            }
        } catch (final Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
