package com.velbevik.expense;

/**
 * A reference row an expense points to: an expense category or a payment mode, with its id
 * (ZIDMTRIP), name, name in the user's language, icon glyph and whether it is the current choice.
 */
public class RefItem {
    public int id;
    public String name;
    public String translatedName;
    public String symbol;
    public boolean isSelected;

    public RefItem(int id) {
        this.id = id;
    }
}
