/*
 * Gauge view that chooses its color from value bands and turns a value into text by dividing by
 * 20. setSpeed writes straight into the inherited b field, which g() reads when choosing the
 * color.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.anastr.speedviewlib.a.a.f;
import com.runawaytrips.guides.alicante.R;

public final class ScoreSpeedView extends f {

    private final int mediumColor, highColor, lowColor;

    public ScoreSpeedView(Context context) {
        super(context, (byte) 0);
        e();
        mediumColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);
        highColor = ContextCompat.getColor(context, R.color.closedTodayColor);
        lowColor = Color.parseColor("#33AA64");
    }

    public final ScoreSpeedView setSpeed(float speed) {
        this.b = speed;
        return this;
    }

    @Override
    public final int g() {
        // Bands: 40 up to but not including 70 returns mediumColor, 70 and above returns
        // highColor, and everything below 40 returns lowColor. For example, 55 gives mediumColor.
        if (b >= 40 && b < 70) {
            return mediumColor;
        } else if (b >= 70) {
            return highColor;
        } else {
            return lowColor;
        }
    }

    @Override
    public final String d(float speed) {
        // The int cast truncates toward zero. For example, 75 gives "3" and 19 gives "0".
        return String.valueOf((int) (speed / 20));
    }
}
