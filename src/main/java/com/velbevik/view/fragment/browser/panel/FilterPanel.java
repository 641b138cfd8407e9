package com.velbevik.view.fragment.browser.panel;

/**
 * The search field of a POI list, which narrows the list to a municipality.
 */
public final class FilterPanel {

    private FilterPanel() {
    }

    /**
     * The list being filtered.
     */
    public interface FilterListener {

        void onSearchChanged(String municipality);

        String getSearchQuery();

        /**
         * Reloads the list with the current filters.
         */
        void refresh();
    }
}
