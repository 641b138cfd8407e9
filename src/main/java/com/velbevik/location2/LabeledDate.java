/*
 * Wraps a Date with a label and a mutable position.
 */
package com.velbevik.location2;

import com.velbevik.tools.StringUtils;

import java.util.Date;

/**
 * A date that carries a text label.
 */
public final class LabeledDate extends Date
{
    public final String label;
    public int position;

    public LabeledDate(final Date date, final String label)
    {
        super(date.getTime());
        // A null label becomes an empty string.
        this.label = StringUtils.nullToEmpty(label);
    }

    @Override
    public final boolean equals(final Object obj)
    {
        // Compares only the timestamp, so a plain Date with the same time is equal whatever the
        // label.
        return obj instanceof Date && this.getTime() == ((Date) obj).getTime();
    }
}
