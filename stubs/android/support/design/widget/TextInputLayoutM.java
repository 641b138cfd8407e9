/*
 * Stand-in for android.support.design.widget.TextInputLayoutM, the app's own text input layout,
 * kept in the old support-library package (outside com.velbevik) and named so by the layouts. Its
 * code is not in the tree; the callers use only what material's TextInputLayout has (hint, error),
 * so it is that layout under this name.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputLayoutM extends TextInputLayout {

    public TextInputLayoutM(Context context) {
        super(context);
    }

    public TextInputLayoutM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayoutM(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
