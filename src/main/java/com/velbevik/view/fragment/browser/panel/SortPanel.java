package com.velbevik.view.fragment.browser.panel;

import java.util.Date;

/**
 * The sort options of a POI list: sort key, order and, for the date sorts, a date range.
 */
public final class SortPanel {

    private SortPanel() {
    }

    /**
     * The list being sorted.
     */
    public interface SortListener {

        /**
         * A new sort key (sm), date range (sd to ed, null for none) and order.
         */
        void onFiltersChanged(String sm, Date sd, Date ed, boolean reverse);

        String getSortMode();

        Date getStartDate();

        Date getEndDate();
    }
}
