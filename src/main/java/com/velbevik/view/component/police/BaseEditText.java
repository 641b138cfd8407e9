/*
 * A text field that, outside the layout editor, draws its text in the typeface FontUtils returns
 * for the context.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.tools.FontUtils;

/**
 * A text field in the app's font.
 */
public class BaseEditText extends AppCompatEditText {

    /**
     * Chains to the two-argument constructor with no attributes.
     */
    public BaseEditText(Context context) {
        this(context, null);
    }

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontUtils.getTypeface(context));
        }
    }
}
