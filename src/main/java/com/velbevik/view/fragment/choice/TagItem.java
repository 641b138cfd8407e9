package com.velbevik.view.fragment.choice;

/**
 * A row of the tag filter: a tag (ztag.zidmtrip) with its translated name and whether it is
 * selected. Two items are the same tag when their ids match.
 */
public class TagItem {
    public final String name;
    public final int id;
    public final boolean checked;

    public TagItem(String name, int id, boolean checked) {
        this.name = name;
        this.id = id;
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagItem && ((TagItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
