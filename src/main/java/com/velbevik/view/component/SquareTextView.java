package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.view.component.police.TextViewStyleBase;

/**
 * Text view in the app's font, measured as a square of its larger side with the text centred.
 * Subclasses add their drawing setup in initSquareAttributes, which runs from the constructor.
 */
public class SquareTextView extends AppCompatTextView {

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSquareAttributes(attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSquareAttributes(attrs);
    }

    public void initSquareAttributes(AttributeSet attrs) {
        TextViewStyleBase.applyStyle(this, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
