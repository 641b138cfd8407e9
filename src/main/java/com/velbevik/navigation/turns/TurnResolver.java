package com.velbevik.navigation.turns;

import com.velbevik.enums.Turn;

/**
 * Works out the turn at a route advice from two bearings, both in degrees from north.
 */
public final class TurnResolver {

    private TurnResolver() {
    }

    /**
     * @param bearingToPrevious bearing from the advice back to the previous point
     * @param bearingFromNext   bearing from the next point to the advice
     * @return the turn between the way in and the way out
     */
    public static Turn resolve(double bearingToPrevious, double bearingFromNext) {
        // Both bearings point the opposite way to travel, so their difference is the change of
        // heading; positive turns right.
        double angle = (bearingFromNext - bearingToPrevious) % 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        final double size = Math.abs(angle);
        if (size < 20) {
            return Turn.CONTINUE;
        }
        if (size > 170) {
            return Turn.U_TURN;
        }
        if (size < 45) {
            return angle > 0 ? Turn.SLIGHT_RIGHT : Turn.SLIGHT_LEFT;
        }
        if (size < 135) {
            return angle > 0 ? Turn.RIGHT : Turn.LEFT;
        }
        return angle > 0 ? Turn.SHARP_RIGHT : Turn.SHARP_LEFT;
    }
}
