package com.velbevik.view.fragment.browser.panel;

/**
 * The category choices of a POI list.
 */
public final class SelectionPanel {

    private SelectionPanel() {
    }

    /**
     * The list whose categories are chosen.
     */
    public interface SelectionListener {

        /**
         * Toggles the category at position.
         */
        void markItem(int position);
    }
}
