package com.velbevik.offline.source;

import com.velbevik.guide.Trip;
import com.velbevik.offline.datasource.PoiDataSource;

import java.util.List;

/**
 * The places the user checked in at: those with a note of the main journal (a check-in) that is
 * not removed.
 */
public class CheckInDataSource extends PoiDataSource {

    /**
     * @param trip the main trip the list was read with; the journal's entries carry no trip, so it
     *             narrows nothing
     */
    public CheckInDataSource(Trip trip) {
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND EXISTS (SELECT 1 FROM ZJOURNALENTRY JOIN ZJOURNAL ON ZJOURNAL.ZIDLOCAL=ZJOURNALENTRY.ZJOURNALIDLOCAL"
                + " WHERE ZJOURNAL.ZISMAIN=1 AND ZJOURNALENTRY.ZPOIIDMTRIP=ZPOI.ZIDMTRIP AND ZJOURNALENTRY.ZTYPE=?"
                + " AND ifnull(ZJOURNALENTRY.ZREMOVED,0)=0) ");
        args.add("note");
    }
}
