package com.velbevik.view.record;

import com.velbevik.guide.GuideSubject;
import com.velbevik.view.BaseInfoDialog;

/**
 * One row of a map filter or option list: either a fixed entry (id, icon glyph and title) or a
 * guide subject, with its checked state.
 */
public class MapFilterItem extends BaseInfoDialog.BaseListItem {

    public String icon;
    public String title;
    public boolean checked;
    public GuideSubject subject;
    /**
     * True for a subject row that stands for a real guide subject, false for a fixed or derived
     * entry.
     */
    public boolean isSubject;

    public MapFilterItem(int itemId, String icon, String title) {
        this(itemId, icon, title, false);
    }

    public MapFilterItem(int itemId, String icon, String title, boolean checked) {
        super(itemId);
        this.icon = icon;
        this.title = title;
        this.checked = checked;
    }

    public MapFilterItem(boolean isSubject, GuideSubject subject, boolean checked) {
        this(subject.id, subject.symbol, subject.name, checked);
        this.subject = subject;
        this.isSubject = isSubject;
    }

    public MapFilterItem(GuideSubject subject, boolean checked) {
        this(true, subject, checked);
    }
}
