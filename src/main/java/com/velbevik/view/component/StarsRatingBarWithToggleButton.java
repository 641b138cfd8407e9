/*
 * A centred text view that shows a single glyph from the icon typeface, colored with the stars-off
 * preference color, or yellow in the layout editor. It sets its look once at construction and
 * holds no state.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

public class StarsRatingBarWithToggleButton extends AppCompatTextView {


    public StarsRatingBarWithToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StarsRatingBarWithToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setTypeface(FontUtils.getIconTypeface(getContext().getApplicationContext()));
        if (!isInEditMode()) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.pref_color_stars_off));
        } else {
            setTextColor(Color.YELLOW);
        }
        // Rendered through the icon typeface set above, so the view shows that font's glyph rather
        // than this character.
        setText("6");
        setGravity(Gravity.CENTER);
    }
}
