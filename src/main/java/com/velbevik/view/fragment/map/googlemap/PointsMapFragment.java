package com.velbevik.view.fragment.map.googlemap;

/**
 * A marker map whose item lists hold plain map coordinates rather than POIs; MarkerMapFragment
 * tells the two apart when it focuses a list item.
 */
public abstract class PointsMapFragment extends MarkerMapFragment {
}
