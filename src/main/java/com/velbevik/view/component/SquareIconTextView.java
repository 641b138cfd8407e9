package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Icon text view measured as a square of its larger side, with the glyph centred in it.
 * Subclasses add their drawing setup in initSquareIcon, which runs from the constructor.
 */
public class SquareIconTextView extends IconTextView {

    public SquareIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        initSquareIcon();
    }

    /**
     * Without the font padding the glyph sits in the middle of the square.
     */
    protected void initSquareIcon() {
        setIncludeFontPadding(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
