/*
 * Circle-bordered icon view that differs from CircleWhiteBorderIconTextView only in its border
 * color, which getBorderColor reads from the darkGreyColor resource on each call.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class CircleDarkGrayBorderIconTextView extends CircleWhiteBorderIconTextView {
    public CircleDarkGrayBorderIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleDarkGrayBorderIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getBorderColor() {
        return ContextCompat.getColor(getContext(), R.color.darkGreyColor);
    }
}
