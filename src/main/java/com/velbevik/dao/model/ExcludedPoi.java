package com.velbevik.dao.model;

/**
 * A POI a guide hides (a ZEXCLUDEDPOI row): the guide's SKU and the POI's id.
 */
public class ExcludedPoi {
    public String guideSku;
    public int poiId;
}
