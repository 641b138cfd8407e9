package com.velbevik.model;

/**
 * Which block of a POI's practical information an info dialog shows.
 */
public enum InfoType {
    PRICING_INFOS,
    OPENING_HOURS,
    TRANSPORT_INFOS,
    CONTACT_INFOS
}
