/*
 * Collects event parameters into one Android Bundle; each put returns this builder, so several
 * values chain in one expression.
 */
package com.velbevik.tools;

import android.os.Bundle;

/**
 * Builds the parameter bundle of an {@link EventAnalytics} event.
 */
public final class AnalyticsParams {

    /**
     * A later put with an existing key replaces its value, even with another type.
     */
    public final Bundle bundle = new Bundle();

    public AnalyticsParams put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public AnalyticsParams put(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public AnalyticsParams put(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }
}
