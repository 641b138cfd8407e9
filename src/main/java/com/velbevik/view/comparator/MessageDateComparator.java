package com.velbevik.view.comparator;

import com.velbevik.view.fragment.travel.notification.message.NotificationMessage;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders notification messages by their creation date, as NotificationMessage.compare does.
 */
public final class MessageDateComparator implements Comparator<NotificationMessage> {

    @Override
    public int compare(NotificationMessage first, NotificationMessage second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        return first.compare(second);
    }

    /**
     * Chronological order of two dates, both non-null.
     */
    public static int compareDates(Date first, Date second) {
        return first.compareTo(second);
    }
}
