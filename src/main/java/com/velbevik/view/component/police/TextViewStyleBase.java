package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.FontUtils;

/**
 * A text view in the app's font; applyStyle gives any text view that font, bold when its
 * android:textStyle asks for it.
 */
public class TextViewStyleBase extends AppCompatTextView {

    public TextViewStyleBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(this, attrs);
    }

    public static void applyStyle(TextView view, AttributeSet attrs) {
        if (view.isInEditMode()) {
            return;
        }
        Context context = view.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
        int style = a.getInt(0, Typeface.NORMAL);
        a.recycle();
        view.setTypeface((style & Typeface.BOLD) != 0 ? FontUtils.getBoldTypeface(context) : FontUtils.getTypeface(context));
    }
}
