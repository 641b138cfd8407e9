/*
 * A button view built on AddRemoveButtonTextView. init gives it a single glyph in the icon
 * typeface over a drawable background, and onMeasure forces a square of the larger measured side.
 * onDraw turns the glyph 90 degrees about the centre while the inherited checked flag is set.
 * updateAppearance only requests a redraw, so a change of checked shows on the next draw.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

public class RemoveButtonTextView extends AddRemoveButtonTextView {

    public RemoveButtonTextView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    public RemoveButtonTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected final void init() {
        setText("k");
        invalidate();

        setBackgroundResource(0);
        setBackgroundResource(R.drawable.guide_html_remove_btn_bkg);
        setTypeface(FontUtils.getIconTypeface(getContext()));
    }

    @Override
    public final void updateAppearance() {
        invalidate();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A measure of 40 by 32 becomes 40 by 40.
        final int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(size, size);
        this.setText(this.getText());
    }

    @Override
    public final boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // save and restore bracket the rotation so it applies only to this view's own drawing and
        // not to later drawing on the same canvas.
        canvas.save();

        if(checked) {
            canvas.rotate(90.0f, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        }

        super.onDraw(canvas);
        canvas.restore();
    }
}
