package com.velbevik.navigation.routing;

import android.content.Context;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.enums.Turn;
import com.velbevik.guide.Poi;
import com.velbevik.tools.StringUtils;

/**
 * The short direction line of a route advice page: the turn to take, or what stands at a point
 * advice.
 */
public final class AdviceFormatter {

    private AdviceFormatter() {
    }

    public static String formatTurn(Turn turn, Context context) {
        switch (turn) {
            case SLIGHT_RIGHT:
                return context.getString(R.string.turn_slight_right);
            case RIGHT:
                return context.getString(R.string.turn_right);
            case SHARP_RIGHT:
                return context.getString(R.string.turn_sharp_right);
            case SLIGHT_LEFT:
                return context.getString(R.string.turn_slight_left);
            case LEFT:
                return context.getString(R.string.turn_left);
            case SHARP_LEFT:
                return context.getString(R.string.turn_sharp_left);
            case U_TURN:
                return context.getString(R.string.turn_u_turn);
            case CONTINUE:
            default:
                return context.getString(R.string.turn_continue);
        }
    }

    /**
     * The place reached at a point advice: its category when known, else its name.
     */
    public static String formatPoiAdvice(Poi poi, Context context) {
        if (poi == null) {
            return "";
        }
        final String category = poi.categoryName;
        return StringUtils.isEmpty(category) ? (poi.name == null ? "" : poi.name)
                : context.getString(R.string.turn_arrive_at, category);
    }
}
