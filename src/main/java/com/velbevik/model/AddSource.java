package com.velbevik.model;

/**
 * Where a place list was opened from, which decides what adding a place does.
 */
public enum AddSource {
    GUIDE,
    ACCOMODATION,
    ACCOMODATION_GENIUS,
    ADD_TO_MY_TRIP,
    ADD_TO_MY_TRIP_FROM_FAVORITE,
    FAVORITE_LIST
}
