package com.velbevik.view.list;

/**
 * Entry of a list of typed rows: type tells the rows apart (a view type, or an action's kind) and
 * label is the text shown for it.
 */
public class BaseListItem {
    public int type;
    public String label;

    public BaseListItem(int type) {
        this.type = type;
    }
}
