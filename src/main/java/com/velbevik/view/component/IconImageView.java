/*
 * An image view that paints a placeholder glyph in the icon font, centered and drawn before the
 * image so that any image covers it. initPaint builds the paint once, from either constructor,
 * with a 50 dp text size. The setters change the glyph, the alpha use and paddingHack. onDraw
 * colors the glyph by enabled state, clamps its position, and logs any drawing error instead of
 * throwing it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class IconImageView extends ImageViewWithCallBack {
    private int iconColor;
    private int iconColorPressed;
    protected Paint paint;
    protected float paddingHack = 1;
    /**
     * Setting this to null or empty turns the placeholder off.
     */
    private String noImageText = "R";
    private boolean hasAlpha = true;

    public IconImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initPaint();
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    protected final void initPaint() {
        Context context = getContext();
        iconColor  = ContextCompat.getColor(context, R.color.lightGreyColor);
        iconColorPressed   = ContextCompat.getColor(context, R.color.lightGreyColor_pressed);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        paint = new Paint();
        paint.setAntiAlias(true);
        // 50 dp is converted to pixels for the current display density.
        int textSizePx = (int) CursorUtils.dpToPx(50, dm);
        paint.setTextSize(textSizePx);
        paint.setTypeface(FontUtils.getIconTypeface(context));
    }

    public void setHasAlpha(boolean hasAlpha){
        this.hasAlpha= hasAlpha;
    }

    public void setNoImageIcon(String iconResId) {
        noImageText = iconResId;
    }

    @Override
    public void setImageResource(int resId){
        super.setImageResource(resId);
    }

    public void setPaddingHack(float paddingHack) {
        this.paddingHack = paddingHack;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            String iconStr = noImageText;
            if (!StringUtils.isEmpty(iconStr)) {
                float textWidth = paint.measureText(iconStr);
                // Centers horizontally. For example, a 200 px width and a 60 px glyph give 100 -
                // 30 = 70.
                float xPos = (getWidth() / 2) - textWidth / 2;
                int yPosBase = getHeight();
                // Ascent is negative and descent positive, so subtracting half their sum centers
                // the glyph vertically. For example, height 100, ascent -40 and descent 10 give 50
                // + 15 = 65.
                float yPos = (yPosBase / 2) - (paint.descent() + paint.ascent()) / 2;
                if (isEnabled()){
                    paint.setColor(iconColor);
                }else{
                    paint.setColor(iconColorPressed);
                }
                // setAlpha runs after setColor, so it overrides the color's own alpha with 50 out
                // of 255.
                if (hasAlpha) paint.setAlpha(50);
                // A glyph wider than the view starts at the left edge, and the baseline never sits
                // below the bottom.
                if (xPos < 0) {
                    xPos = 0;
                }
                if (yPos > yPosBase) {
                    yPos = yPosBase;
                }
                canvas.drawText(iconStr, xPos, yPos, paint);
            }
            // The image is drawn after the glyph, so it covers the placeholder.
            super.onDraw(canvas);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
