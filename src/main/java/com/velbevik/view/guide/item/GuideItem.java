package com.velbevik.view.guide.item;

import java.util.ArrayList;
import java.util.List;

/**
 * One tile of a guide's home screen, built row by row by GuideSubject.getGuideItems. kind tells
 * what the tile opens: 0 a subject, 11 upgrade, 12 update content, 13 an ancillary link, 14/15 an
 * article category, 16 a specific screen (specificId), 17 an ancillary article, 20-23 a country
 * info, 24 the currency converter, 25 the weather, 26 the top tours. Tiles of one screen section
 * are gathered into a section item whose items hold them, in order; the others stand alone.
 */
public final class GuideItem {

    /**
     * Kind of the item that gathers the tiles of one section.
     */
    public static final int KIND_SECTION = 10;

    public int kind;
    public int id;
    public int targetId;
    public int specificId;
    public int ancillaryId;
    public int color;
    public int textColor;
    public String title;
    public String name;
    public String symbol;
    public String typeName;
    public String countryInfo;

    public int section;
    public final ArrayList<GuideItem> items = new ArrayList<>();

    /**
     * Puts this tile in the section item last when it is of the same section; otherwise last goes
     * to the list and a new section item is started. Returns the section item still open.
     */
    public GuideItem addToSection(List<GuideItem> result, GuideItem last, int section) {
        if (last == null || last.kind != KIND_SECTION || last.section != section) {
            flush(last, result);
            last = new GuideItem();
            last.kind = KIND_SECTION;
            last.section = section;
        }
        last.items.add(this);
        return last;
    }

    /**
     * Closes the open section item and adds this tile on its own. Nothing stays open.
     */
    public GuideItem addTo(List<GuideItem> result, GuideItem last) {
        flush(last, result);
        result.add(this);
        return null;
    }

    /**
     * Hands the item still open, if any, to the list.
     */
    public static void flush(GuideItem last, List<GuideItem> result) {
        if (last != null) {
            result.add(last);
        }
    }
}
