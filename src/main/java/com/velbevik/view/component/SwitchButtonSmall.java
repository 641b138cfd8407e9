package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The small on/off switch of list rows (e.g. a voyage's offline data row).
 */
public class SwitchButtonSmall extends SwitchButton {
    public SwitchButtonSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleX(0.8f);
        setScaleY(0.8f);
    }
}
