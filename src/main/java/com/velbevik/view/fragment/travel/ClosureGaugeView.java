/*
 * Gauge that picks its color from a value set through withSpeed, with two thresholds mapping to
 * closing-tomorrow and closing-today colors.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.anastr.speedviewlib.a.a.f;
import com.runawaytrips.guides.alicante.R;

public final class ClosureGaugeView extends f {

    private final int closingTomorrowColor;

    private final int closingTodayColor;

    private final int defaultColor;

    public ClosureGaugeView(Context context) {
        super(context, (byte) 0);

        e();

        closingTomorrowColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);

        closingTodayColor = ContextCompat.getColor(context, R.color.closedTodayColor);

        // Fixed color returned for values below 40, and for NaN, which fails both comparisons.
        defaultColor = Color.parseColor("#33AA64");
    }

    /**
     * Stores the value used by g() and returns this instance for chaining.
     */
    public final ClosureGaugeView withSpeed(float speed) {
        this.b = speed;
        return this;
    }

    @Override
    public final int g() {
        if (b >= 40 && b < 70) {
            return closingTomorrowColor;
        } else if (b >= 70) {
            return closingTodayColor;
        }

        return defaultColor;
    }
}
