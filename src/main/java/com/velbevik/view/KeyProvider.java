/*
 * Supplies three string keys and a title; every member but getMunicipalityKey is marked
 * deprecated.
 */
package com.velbevik.view;

public interface KeyProvider {

    @Deprecated
    String getCurrentPositionKey();

    @Deprecated
    String getCategoryKey();

    @Deprecated
    String getTitle();

    String getMunicipalityKey();
}
