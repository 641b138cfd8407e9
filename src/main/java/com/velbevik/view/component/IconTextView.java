package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.FontUtils;

/**
 * Text view that shows a glyph of the icon font. Subclasses change the font in init, or draw a
 * shape behind the glyph; both hooks run from the constructor, attributes first.
 */
public class IconTextView extends AppCompatTextView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
        init();
    }

    /**
     * Without a gravity in the layout the glyph is centred, so shapes drawn behind it stay centred
     * on it.
     */
    protected void initAttributes(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
    }

    protected void init() {
        if (!isInEditMode()) {
            setTypeface(FontUtils.getIconTypeface(getContext().getApplicationContext()));
        }
    }
}
