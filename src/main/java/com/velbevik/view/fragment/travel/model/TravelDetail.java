package com.velbevik.view.fragment.travel.model;

import com.velbevik.guide.InfoItem;

/**
 * What the airport's ground transportation section shows: whether it is visible, how many
 * articles the airport guide has for it, and the article itself when there is exactly one.
 */
public final class TravelDetail {
    public boolean visible;
    public int count;
    public InfoItem infoItem;
}
