package com.velbevik.calendar;

/**
 * One of the device's calendars (agendas) as listed for adding events: its provider id, display
 * name, time zone id and colour.
 */
public class AgendaItem {
    public final int id;
    public String name;
    public String timezone;
    public int color;

    public AgendaItem(int id) {
        this.id = id;
    }
}
