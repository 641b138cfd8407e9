/*
 * Base holder for header and visit rows. bindCursor copies the name, ids, day, period, order and
 * creator of the current cursor row into fields. The adapter's onItemMoved and the row click read
 * those fields instead of querying again.
 */
package com.velbevik.view.fragment.trip.visitswitch.holder;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;

@SuppressWarnings({"WeakerAccess", "unused"})
public class VisitViewHolder extends RecyclerView.ViewHolder {
    protected String name;
    public boolean selected;
    // Set from the row's _id column; the adapter treats values below -1 as header rows.
    public int visitId;
    protected int subjectId;
    public int visitPk;
    public int dayNumber;
    public int creatorId;
    public int periodType;
    public int orderInPeriod;

    public VisitViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public String toString() {
        return " id " + visitId + " dayPeriod : " + periodType + " dayNumber: " + dayNumber;
    }

    public void bindCursor(Cursor cursor) {
        name = Database.getString(cursor, "ZA_ZNAME");
        subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
        visitId = Database.getInt(cursor, "_id");
        visitPk = Database.getInt(cursor, "ZVISIT_Z_PK");
        creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
        dayNumber = Database.getInt(cursor, "ZVISIT_ZDAYNUMBER");
        periodType = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
        orderInPeriod = Database.getInt(cursor, "ZVISIT_ZORDERINPERIOD");
    }
}
