package com.velbevik.offline;

import java.util.Comparator;

/**
 * File names in natural String order, the order Collections.sort gives the lists that
 * OfflineManager searches with it.
 */
final class NameComparator implements Comparator<String> {
    static final NameComparator INSTANCE = new NameComparator();

    private NameComparator() {
    }

    @Override
    public int compare(String first, String second) {
        return first.compareTo(second);
    }
}
