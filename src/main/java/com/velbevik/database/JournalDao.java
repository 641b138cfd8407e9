package com.velbevik.database;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.dao.model.journal.JournalData;
import com.velbevik.dao.model.journal.JournalEntryData;
import com.velbevik.guide.Journal;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;

/**
 * Writes journals (ZJOURNAL) and their entries (ZJOURNALENTRY), each keyed by its local id: a row
 * is updated when it exists, else inserted. A save is queued, and commit writes the queue in one
 * transaction; a save with flush true writes at once. Also holds the JSON mapper of the sync.
 */
public final class JournalDao {
    private static ObjectMapper mapper;

    private final Database db;
    private final ArrayList<Object[]> pending = new ArrayList<>();

    JournalDao(Database db) {
        this.db = db;
    }

    /** The JSON mapper for the server's answers; unknown fields are skipped. */
    public static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    /** A journal, with the entries it carries. A journal with a share id counts as synced. */
    public boolean save(JournalData journal, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZIDLOCAL", journal.idLocal);
        values.put("ZIDSHARE", journal.id);
        values.put("ZNAME", journal.name);
        values.put("ZTRIPJOURNALPRIVACY", journal.privacy);
        values.put("ZUSERID", journal.userId);
        values.put("ZVOYAGEID", journal.voyageId);
        values.put("ZISMAIN", journal.isMain ? 1 : 0);
        values.put("ZCREATEDAT", journal.createdAt);
        values.put("ZUPDATEDAT", journal.updatedAt);
        values.put("ZISSYNC", journal.id > 0 ? 1 : 0);
        values.put("ZREMOVED", 0);
        if (journal.journalEntries != null) {
            values.put("ZENTRIESCOUNT", journal.journalEntries.length);
        }
        queue("ZJOURNAL", values);
        if (journal.journalEntries != null) {
            for (JournalEntryData entry : journal.journalEntries) {
                if (entry == null || StringUtils.isBlank(entry.idLocal)) {
                    continue;
                }
                entry.journalIdLocal = journal.idLocal;
                if (entry.journalIdShare <= 0) {
                    entry.journalIdShare = journal.id;
                }
                save(entry, false);
            }
        }
        return flush ? commit() : true;
    }

    /**
     * A journal entry. One without a journal goes to the main journal, which is created when
     * missing. A new entry (made on this device) waits for upload; one from the server is synced.
     */
    public boolean save(JournalEntryData entry, boolean flush) {
        if (StringUtils.isBlank(entry.journalIdLocal)) {
            entry.journalIdLocal = Journal.loadMainJournal(true, db).idLocal;
        }
        ContentValues values = new ContentValues();
        values.put("ZIDLOCAL", entry.idLocal);
        values.put("ZIDSHARE", entry.idShare);
        values.put("ZJOURNALIDLOCAL", entry.journalIdLocal);
        values.put("ZJOURNALIDSHARE", entry.journalIdShare);
        values.put("ZTYPE", entry.entryType);
        values.put("ZTEXT", entry.text);
        values.put("ZTIME", entry.time);
        values.put("ZDATE", !StringUtils.isBlank(entry.date) ? entry.date : DateFormats.dateFormat().format(entry.time));
        values.put("ZLATITUDE", entry.latitude);
        values.put("ZLONGITUDE", entry.longitude);
        values.put("ZPOIIDMTRIP", entry.poiId);
        values.put("ZPOIIDSHARE", entry.userPoiId);
        values.put("ZPOIIDLOCAL", entry.poiIdLocal);
        values.put("ZIMAGEFILENAME", entry.imageFileName);
        values.put("ZVIDEOFILENAME", entry.videoFileName);
        values.put("ZCREATEDAT", entry.createdAt);
        values.put("ZUPDATEDAT", entry.updatedAt);
        values.put("ZCREATORID", entry.creatorId);
        values.put("ZCREATORNAME", entry.creatorName);
        values.put("ZREMOVED", 0);
        values.put("ZISSYNC", entry.synced || (!entry.isNew && entry.idShare > 0) ? 1 : 0);
        values.put("ZISUPLOADED", entry.isNew ? 0 : 1);
        if (entry.isNew || entry.isDownloaded) {
            // media made on this device is already here
            values.put("ZISDOWNLOADED", 1);
        }
        queue("ZJOURNALENTRY", values);
        return flush ? commit() : true;
    }

    /** Writes the queued saves; false when the transaction failed. */
    public boolean commit() {
        ArrayList<Object[]> rows;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return true;
            }
            rows = new ArrayList<>(pending);
            pending.clear();
        }
        db.beginTransaction();
        try {
            for (Object[] row : rows) {
                String table = (String) row[0];
                ContentValues values = (ContentValues) row[1];
                String[] key = new String[]{values.getAsString("ZIDLOCAL")};
                if (db.update(table, "ZIDLOCAL=?", values, key) == 0) {
                    db.insert(table, values);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private void queue(String table, ContentValues values) {
        synchronized (pending) {
            pending.add(new Object[]{table, values});
        }
    }
}
