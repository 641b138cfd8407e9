package com.velbevik.navigation.routing;

import android.content.Context;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.enums.Turn;
import com.velbevik.tools.StringUtils;

/**
 * The instruction line of a route advice page: the turn with the street it leads onto.
 */
public final class InstructionFormatter {

    private InstructionFormatter() {
    }

    /**
     * "Turn right onto Main Street", "Continue on Main Street"; only the turn without a street.
     */
    public static String format(Context context, Turn turn, String street) {
        final String action = AdviceFormatter.formatTurn(turn, context);
        if (StringUtils.isEmpty(street)) {
            return action;
        }
        return context.getString(turn == Turn.CONTINUE ? R.string.turn_continue_on : R.string.turn_onto, action, street);
    }
}
