package com.velbevik.dao.model;

/**
 * A picture a shared POI refers to, by its id (ZPICTURE.ZIDMTRIP).
 */
public class PoiRef {
    public int id;
}
