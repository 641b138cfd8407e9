/*
 * Compares strings in natural order through one shared ORDER instance. ContentSync uses it to
 * binary-search a list sorted in the same order.
 */
package com.velbevik.dao.services.sync;

import java.util.Comparator;

/**
 * Comparator for string objects
 */
final class StringOrder implements Comparator<String> {
    public static final StringOrder ORDER = new StringOrder();

    public StringOrder() {
    }

    @Override // java.util.Comparator
    public final int compare(String first, String second) {
        return first.compareTo(second);
    }
}
