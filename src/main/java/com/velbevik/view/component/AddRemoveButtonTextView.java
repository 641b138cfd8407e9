/*
 * Square icon button that shows one of two glyphs and backgrounds depending on its checked flag.
 * updateAppearance applies the flag, and it runs on init, after setChecked and after each click
 * that performClick reports as handled.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.runawaytrips.guides.alicante.R;

public class AddRemoveButtonTextView extends IconTextView {

    protected boolean checked = false;

    public AddRemoveButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void init() {
        super.init();
        updateAppearance();
    }

    public void updateAppearance() {
        setText(checked ? ":" : "k");
        // Clears any previous background, whether set as a resource or as a drawable, before the
        // new resource is applied.
        setBackgroundResource(0);
        setBackgroundDrawable(null);
        setBackgroundResource(checked ? R.drawable.guide_html_add_btn_bkg_stat : R.drawable.guide_html_remove_btn_bkg);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Let the width or height be the maximum of both
        final int width = Math.max(getMeasuredHeight(), getMeasuredWidth());
        // For example, a 40x24 measurement becomes 40x40.
        setMeasuredDimension(width, width);
        setText(getText());
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        // Appearance is refreshed only when performClick reports that a click listener ran, so a
        // change the listener made to checked shows at once.
        if(result) {
            updateAppearance();
        }
        return result;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * @param checked when true will set the check icons, otherwise will set the uncheck icon
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateAppearance();
    }
}
