package com.velbevik.view.fragment.map;

/**
 * Told which map filter card the user picked.
 */
public interface MapFilterListener {

    void onFilterSelected(int filterType);
}
