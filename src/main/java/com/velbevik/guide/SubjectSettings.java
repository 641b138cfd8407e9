package com.velbevik.guide;

/**
 * How a subject's POIs are shown (built by GuideSubject.getSubjectSettings and kept in
 * AppSettings.subjects): the subject's name, type, icon glyph and colour, whether its list can be
 * sorted and shows pictures and ratings, how many categories and tags its POIs have, and whether
 * it has a description.
 */
public class SubjectSettings {
    public int id;
    public String name;
    public String type;
    public String symbol;
    public int color;
    public boolean sortable;
    public boolean showPicture;
    public boolean showRating;
    public boolean hasDescription;
    public int categoryCount;
    public int tagCount;
    public boolean enabled;

    /**
     * Settings of a real subject (a positive id, or the fixed ones such as 900001), or the blank
     * ones of a list with no subject (-1: on my way, near the accommodation), whose source picks
     * its places itself.
     */
    public boolean hasPreset() {
        return id > 0 || type == null;
    }

    /** Whether the settings already offer sorting (the fixed settings do). */
    public boolean hasDefaultSortKey() {
        return sortable;
    }

    public String getType() {
        return type;
    }

    /** Events and activities are dated, so their lists can keep to the trip's dates. */
    public boolean hasTripDates() {
        return "event".equalsIgnoreCase(type) || "activity".equalsIgnoreCase(type);
    }

    /** The preference key the subject's list settings are stored under. */
    public String getSettingKey() {
        return "subject_settings_" + id;
    }
}
