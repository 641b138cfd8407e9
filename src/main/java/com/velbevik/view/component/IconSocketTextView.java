/*
 * Icon text view whose init replaces the superclass version without calling it, so setting the
 * socket typeface from FontUtils, via the application context, is all it does.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class IconSocketTextView extends IconTextView {
    public IconSocketTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IconSocketTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init() {
        setTypeface(FontUtils.socketTypeface(getContext().getApplicationContext()));
    }
}
