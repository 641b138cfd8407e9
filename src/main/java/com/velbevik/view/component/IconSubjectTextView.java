/*
 * Icon text view set to the subject typeface from FontUtils. Its init replaces the superclass
 * version without calling it, so the typeface is the only setup. At runtime, setText passes the
 * text and buffer type through unchanged.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;

public class IconSubjectTextView  extends IconTextView {
    public IconSubjectTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IconSubjectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type){
        // Shows a sample icon in the layout editor when no text is set.
        if (isInEditMode() && StringUtils.isEmpty(text)){
            super.setText("\u1027",type);
        }else {
            super.setText(text,type);
        }
    }

    @Override
    protected final void init() {
        setTypeface(FontUtils.getSubjectTypeface(getContext().getApplicationContext()));
    }
}
