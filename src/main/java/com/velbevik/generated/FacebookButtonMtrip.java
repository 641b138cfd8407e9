/*
 * Subclasses the Facebook SDK login button without changes and passes both constructor forms
 * straight to the parent. The two-argument form is the one Android calls when it inflates a view
 * from an XML layout.
 */
package com.velbevik.generated;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

public class FacebookButtonMtrip extends LoginButton {

    public FacebookButtonMtrip(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FacebookButtonMtrip(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }
}
