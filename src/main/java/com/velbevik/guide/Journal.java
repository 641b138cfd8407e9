/*
 * Stores trip journals and their entries in the SQLite tables ZJOURNAL and ZJOURNALENTRY, keyed by
 * a local id and, once shared, by a positive share id. Many queries are scoped to the journal row
 * flagged ZISMAIN=1 and to the signed-in account through userFilterClause, and every helper that
 * sets the main flag first clears it on all rows. Server data enters through syncJournals and
 * mergeJournal, which save through the journal DAO, commit, then delete shared rows missing from
 * the incoming set. exportJournal turns the main journal back into JSON with timestamps in
 * seconds. Errors are logged and swallowed, so callers get fallbacks such as -1, false, null or
 * empty results instead of exceptions.
 */
package com.velbevik.guide;

import com.velbevik.database.Database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.poi.UserPoiService;
import com.velbevik.format.FormatLocales;
import com.velbevik.location2.LabeledDate;
import com.velbevik.tools.DateFormats;

import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Instances carry only the few journal fields that loadMainJournal, findMainJournal and
 * saveJournalRecord read or write; all table work is done by the static methods.
 */
public final class Journal extends TimedEntity {
	/**
	 * Set true by createDefaultJournal; saveJournalRecord then clears every main flag and saves
	 * the record as the main journal.
	 */
	public boolean isLocal;
	public boolean checked;
	/**
	 * A fresh local key is generated for every new instance, so an instance that is never
	 * overwritten from a row always gets a new id.
	 */
	public String idLocal = "a_j_local_" + com.velbevik.tools.StringUtils.generateId();
	/**
	 * -1 means the journal has no server share id; saveJournalRecord logs a creation event for any
	 * value of 0 or less.
	 */
	public int shareId = -1;
	public String name = "";
	public long createdAt = System.currentTimeMillis();
	public int userId = -1;
	/**
	 * Default privacy 2; findMainJournal folds any stored value other than 0 or 2 back to 2.
	 */
	public int privacy = 2;

	/**
	 * Merges a server copy of a journal into the local tables and returns the same object. On that
	 * path the object's journalEntries is set to null and isMain to true. Any exception is logged,
	 * and whatever was done before it stays in place.
	 */
	public static com.velbevik.dao.model.journal.JournalData mergeJournal(com.velbevik.dao.model.journal.JournalData journal, com.velbevik.database.Database database) {
		// Set only when an entry row is saved or deleted; a changed journal row alone does not
		// trigger the PDF removal at the end.
		boolean changed = false;
		try {
			// A share id of -1 makes loadJournalById look up the row by this journal's own local
			// id.
			com.velbevik.dao.model.journal.JournalData existing = Journal.loadJournalById(journal.idLocal, -1, false, database);
			ArrayList<String> entryIdLocals = new ArrayList<>();
			if (journal.journalEntries != null) {
				// Entry ids are matched against the stored copy so that newer shared local edits
				// are not overwritten.
				HashMap<String, com.velbevik.dao.model.journal.JournalEntryData> existingEntries = existing != null ? existing.entriesByIdLocal() : null;
				for (com.velbevik.dao.model.journal.JournalEntryData entry : journal.journalEntries) {
					entryIdLocals.add(entry.idLocal);
					com.velbevik.dao.model.journal.JournalEntryData existingEntry = existingEntries != null ? existingEntries.get(entry.idLocal) : null;
					// a shared local entry at least as recent as the incoming one is kept
					if (existingEntry != null && existingEntry.idShare > 0 && entry.updatedAt <= com.velbevik.util.DateUtils.shiftByOffset(existingEntry.updatedAt, false)) {
						continue;
					}
					entry.journalIdLocal = journal.idLocal;
					com.velbevik.database.DaoFactory.getJournalDao(database.context).save(entry, false);
					changed = true;
				}
			}
			// Commits the DAO's entry saves before the cleanup below queries ZJOURNALENTRY.
			com.velbevik.database.DaoFactory.getJournalDao(database.context).commit();
			if (existing == null) {
				// With no stored copy, this looks for a different main journal of the same voyage:
				// a positive share id switches loadJournalById to "zidlocal != ? and zvoyageid =
				// id".
				existing = Journal.loadJournalById(journal.idLocal, journal.voyageId, true, database);
			}
			// shared entries no longer part of the journal are dropped
			ArrayList<String> entryArgs = new ArrayList<>();
			// The journal id must come first because it binds the ZJOURNALIDLOCAL placeholder. The
			// entry ids then fill the placeholders of the NOT IN list in order.
			entryArgs.add(journal.idLocal);
			entryArgs.addAll(entryIdLocals);
			// With no incoming entries the list would be empty, so the literal -10 keeps the SQL
			// valid. For example, 2 ids give "not in ( ?,? )", and 0 ids give "not in ( -10 )".
			if (database.hasRows("ZJOURNALENTRY", " ZJOURNALIDLOCAL = ?  and ifnull(ZIDSHARE,-1)>0  and ZIDLOCAL not in ( " + (entryIdLocals.size() > 0 ? Journal.placeholders(entryIdLocals.size()) : "-10") + ") ", entryArgs.toArray(new String[0]))) {
				database.delete("ZJOURNALENTRY", " ZJOURNALIDLOCAL = ?  and ifnull(ZIDSHARE,-1)>0  and ZIDLOCAL not in ( " + (entryIdLocals.size() > 0 ? Journal.placeholders(entryIdLocals.size()) : "-10") + ") ", entryArgs.toArray(new String[0]));
				changed = true;
			}
			com.velbevik.database.DaoFactory.getJournalDao(database.context).commit();
			// Only a non-empty user POI array is saved, and the whole array length is passed as
			// the count.
			if (journal.user_pois != null && journal.user_pois.length > 0) {
				UserPoiService.saveAll(journal.user_pois, journal.user_pois.length, database);
			}
			// The journal row is left alone only when the stored copy is shared and main, the
			// incoming copy is not newer or has no share id, and the account's main share id
			// equals the incoming id. For example, a stored row with id 12 at time 900 and an
			// incoming one with id 12 at time 800 are up to date.
			boolean upToDate = existing != null && existing.id > 0 && existing.isMain && (journal.id <= 0 || journal.updatedAt <= existing.updatedAt) && Journal.getMainJournalShareId(database) == journal.id;
			if (!upToDate) {
				Journal.clearMainJournal(database);
				// Entries were already saved one by one above, so the journal is saved without
				// them.
				journal.journalEntries = null;
				journal.isMain = true;
				com.velbevik.database.DaoFactory.getJournalDao(database.context).save(journal, true);
			}
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			// Runs even after an exception. deleteJournalPdf does nothing for an id of -1.
			if (changed && journal != null && database != null && database.context != null) {
				Journal.deleteJournalPdf(journal.id, database.context);
			}
		}
		return journal;
	}

	/**
	 * Returns the local id of the account's main journal, or null when there is none or the query
	 * fails.
	 */
	public static String findMainIdLocal(com.velbevik.database.Database database) {
		try {
			Cursor cursor = database.rawQuery("select  ZJOURNAL.ZIDLOCAL  from ZJOURNAL  where  zjournal.zismain=1 " + Journal.userFilterClause(database.context) + " limit 1 ", null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
		return null;
	}

	/**
	 * Adds the account condition to a WHERE clause that already has at least one condition before
	 * it.
	 */
	public static String userFilterClause(Context context) {
		return " and " + Journal.buildUserFilter(false, context);
	}

	/**
	 * With all=false, a positive account id gives an exact match and anything else matches rows
	 * with a null, 0 or negative user. For example, account 42 gives "ZJOURNAL.ZUSERID=42", and
	 * account 0 gives "ifnull(ZJOURNAL.ZUSERID,-1)<=0". With all=true, the exact match is always
	 * used, even for an account id of 0 or less.
	 */
	private static String buildUserFilter(boolean all, Context context) {
		int accountId = com.velbevik.tools.AppPreferences.getAccountShareId(context);
		if (all) {
			return "  ZJOURNAL.ZUSERID=" + accountId;
		}
		if (accountId > 0) {
			return "  ZJOURNAL.ZUSERID=" + accountId;
		}
		return "   ifnull(ZJOURNAL.ZUSERID,-1)<=0 ";
	}

	/**
	 * Looks up by local id only, with no account filter. It returns -1 when the row is missing or
	 * on error, and otherwise whatever ZIDSHARE holds, which can also be 0 for a null column.
	 */
	public static int getIdShare(String whereLocalId, com.velbevik.database.Database database) {
		try {
			Cursor cursor = database.rawQuery("select  ZIDSHARE  from ZJOURNAL  where  zjournal.zidlocal = ?  limit 1 ", new String[]{whereLocalId});
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
		return -1;
	}

	/**
	 * Reconciles the account's local journals with the server list. A null bundle leaves the list
	 * empty, so all of the account's shared journals are deleted. At the end no journal is left
	 * flagged as main.
	 */
	public static void syncJournals(com.velbevik.dao.model.journal.JournalSyncBundle journalSync, com.velbevik.database.Database database) {
		try {
			// Keyed by local id and built only from rows matching the current account filter, so
			// journals of other users count as missing and are saved.
			HashMap<String, com.velbevik.dao.model.journal.JournalData> localJournals = Journal.loadJournalsByIdLocal(database);
			ArrayList<String> serverIdLocals = new ArrayList<>();
			if (journalSync != null) {
				for (com.velbevik.dao.model.journal.JournalData journal : journalSync.journals) {
					serverIdLocals.add(journal.idLocal);
					com.velbevik.dao.model.journal.JournalData existing = localJournals.get(journal.idLocal);

					// This reduces to: save when there is no local copy, when the local copy has
					// never been shared, or when the server copy is strictly newer. Equal
					// timestamps keep the local shared row.
					if (existing == null || ((existing.id > 0 && journal.updatedAt > existing.updatedAt) || existing.id <= 0)) {
						com.velbevik.database.DaoFactory.getJournalDao(database.context).save(journal, false);
					}
				}
			}
			com.velbevik.database.DaoFactory.getJournalDao(database.context).commit();

			String orphanFilter = "   ifnull(ZIDSHARE,-1)>0 " + Journal.userFilterClause(database.context);
			// An empty server list cannot form an IN list, so every shared journal of the account
			// is deleted instead.
			if (serverIdLocals.isEmpty()) {
				if (database.hasRows("ZJOURNAL", " ifnull(ZIDSHARE,-1)>0 " + Journal.userFilterClause(database.context), null)) {
					database.delete("ZJOURNAL", " ifnull(ZIDSHARE,-1)>0 " + Journal.userFilterClause(database.context), null);
				}
			} else {
				// Only rows with a positive share id are removed, so journals that exist only
				// locally survive a sync. Their entry rows are not deleted here.
				if (database.hasRows("ZJOURNAL", orphanFilter + " and ZIDLOCAL not in ( " + Journal.placeholders(serverIdLocals.size()) + ") ", serverIdLocals.toArray(new String[0]))) {
					database.delete("ZJOURNAL", orphanFilter + " and ZIDLOCAL not in ( " + Journal.placeholders(serverIdLocals.size()) + ") ", serverIdLocals.toArray(new String[0]));
				}
			}
			// Clears the flag on all rows, including rows of other accounts.
			Journal.clearMainJournal(database);
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
	}

	/**
	 * Builds the placeholder list for an IN clause. For example, 3 gives "?,?,?" and 0 gives an
	 * empty string, which callers must avoid.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Loads the account's journal rows, without entries, into a map keyed by local id. If two rows
	 * share an id, the later one by creation time wins. On error, any rows read so far are still
	 * returned.
	 */
	private static HashMap<String, com.velbevik.dao.model.journal.JournalData> loadJournalsByIdLocal(com.velbevik.database.Database database) {
		HashMap<String, com.velbevik.dao.model.journal.JournalData> result = new HashMap<>();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			sb.append(" zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,");
			sb.append("zjournal.zname as zjournal_zname,");
			sb.append("zjournal.zsharedat as zjournal_zsharedat,");
			sb.append("zjournal.zupdatedat as zjournal_zupdatedat,");
			sb.append("zjournal.zcreatedat as zjournal_zcreatedat,");
			sb.append("zjournal.zuserid as zjournal_zuserid,");
			sb.append("zjournal.zidshare as zjournal_zidshare,");
			sb.append("zjournal.zidlocal as zjournal_zidlocal");
			sb.append("  from zjournal  where ");
			int accountId = com.velbevik.tools.AppPreferences.getAccountShareId(database.context);
			sb.append(accountId > 0 ? "  ZJOURNAL.ZUSERID=" + accountId : "   ifnull(ZJOURNAL.ZUSERID,-1)<=0 ");
			sb.append(" ORDER BY  ");
			sb.append("zjournal.ZCREATEDAT asc ");

			Cursor journalCursor = null;
			try {
				journalCursor = database.rawQuery(sb.toString(), null);

				while (journalCursor != null && journalCursor.moveToNext()) {
					com.velbevik.dao.model.journal.JournalData journal = new com.velbevik.dao.model.journal.JournalData();

					// The journal's id field holds the server share id, not a table row id.
					journal.id = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zidshare");
					journal.privacy = com.velbevik.database.Database.getInt(journalCursor, "zjournal_ZTRIPJOURNALPRIVACY");
					journal.name = com.velbevik.database.Database.getString(journalCursor, "zjournal_zname");
					journal.userId = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zuserid");
					journal.updatedAt = Database.getLong(journalCursor, "zjournal_zupdatedat");
					journal.createdAt = Database.getLong(journalCursor, "zjournal_zcreatedat");
					journal.idLocal = com.velbevik.database.Database.getString(journalCursor, "zjournal_zidlocal");

					result.put(journal.idLocal, journal);
				}

			} catch (Exception ex2) {
				com.velbevik.tools.ErrorLogger.log(ex2, false);
			} finally {
				if (journalCursor != null) {
					journalCursor.close();
				}
			}

		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}

		return result;
	}

	/**
	 * Affects every row regardless of account. It returns true only if at least one row had a
	 * non-zero flag.
	 */
	public static boolean clearMainJournal(com.velbevik.database.Database database) {
		ContentValues values = new ContentValues();
		values.put("zismain", (Integer) 0);
		return database.update("ZJOURNAL", "zismain!=0", values, null) > 0;
	}

	/**
	 * Clears all main flags first. If no row has this local id, it returns false and leaves no
	 * main journal at all.
	 */
	public static boolean setMainJournal(String whereIdLocal, com.velbevik.database.Database database) {
		Journal.clearMainJournal(database);
		ContentValues values = new ContentValues();
		values.put("zismain", (Integer) 1);
		return database.update("ZJOURNAL", "zidlocal=?", values, new String[]{whereIdLocal}) > 0;
	}

	/**
	 * Always saves the object as the main journal. Unlike mergeJournal, it does not clear other
	 * rows' main flags itself. The cached PDF is removed afterwards so it is rebuilt from the new
	 * data.
	 */
	public static com.velbevik.dao.model.journal.JournalData saveJournal(com.velbevik.dao.model.journal.JournalData journal, com.velbevik.database.Database database) {
		try {
			journal.isMain = true;
			com.velbevik.database.DaoFactory.getJournalDao(database.context).save(journal, true);
			if (journal.user_pois != null) {
				UserPoiService.saveAll(journal.user_pois, journal.user_pois.length, database);
			}
			Journal.deleteJournalPdf(journal.id, database.context);
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
		return journal;
	}

	/**
	 * Removes <storage root>/journals/<id>.pdf, with the number formatted using
	 * FormatLocales.locale. For example, id 57 gives ".../journals/57.pdf". An id of -1 returns
	 * true without touching the disk, and a missing file makes File.delete return false.
	 */
	private static boolean deleteJournalPdf(int idShare, Context context) {
		if (idShare == -1) {
			return true;
		}
		java.io.File pdfFile = new java.io.File(String.format(FormatLocales.locale, "%s/journals/%d.pdf", new Object[]{com.velbevik.offline.FileStorage.getInstance(context).getRootPath(), Integer.valueOf(idShare)}));
		return pdfFile.delete();
	}

	/**
	 * Builds {"journal": {..., "journal_entries": [...]}, "user_pois": [...]} for the account's
	 * main journal. The query starts from the entries, so a main journal with no entries yields a
	 * "journal" object holding only an empty entry array. On error the partly filled object is
	 * returned.
	 */
	public static JSONObject exportJournal(com.velbevik.database.Database database) {
		JSONObject response = new JSONObject();
		JSONObject journalJson = new JSONObject();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			// When the journal has no voyage (null or below 1), the main voyage's id is used
			// instead. Rows come from a LEFT JOIN on entries, so the journal columns repeat on
			// every row.
			sb.append("select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY, zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.ZCREATEDAT as zjournal_ZCREATEDAT,zjournal.zuserid as zjournal_zuserid, case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,zjournal.zidshare as zjournal_zidshare,zjournal.ZISMAIN as zjournal_ZISMAIN,zjournal.ZIDLOCAL as zjournal_ZIDLOCAL,ZJOURNALENTRY.zdate as zjournalentry_zdate,ZJOURNALENTRY.ztime as zjournalentry_ztime,ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat,ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,ZJOURNALENTRY.zidshare as zjournalentry_zidshare,ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,ZJOURNALENTRY.zvideofilename as zjournalentry_zvideofilename,ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude,ZJOURNALENTRY.ztext as zjournalentry_ztext,ZJOURNALENTRY.ztype as zjournalentry_ztype,ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,ZJOURNALENTRY.ZPOIIDLOCAL as zjournalentry_ZPOIIDLOCAL,ZJOURNALENTRY.ZPOIIDSHARE as zjournalentry_ZPOIIDSHARE,ZJOURNALENTRY.ZREMOVED as zjournalentry_ZREMOVED,ZJOURNALENTRY.ZCREATORID as zjournal_zcreatorid,ZJOURNALENTRY.ZCREATORNAME as zjournalentry_zcreatorname  from ZJOURNALENTRY left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  where  ");
			sb.append("zjournal.zismain=1 ");
			sb.append(Journal.userFilterClause(database.context));
			sb.append(" ORDER BY  ");
			sb.append("ZJOURNALENTRY.ZCREATEDAT asc ");
			cursor = database.rawQuery(sb.toString(), null);
			JSONArray journalEntries = new JSONArray();
			boolean isFirst = true;
			while (cursor != null && cursor.moveToNext()) {
				// The journal-level fields are taken once, from the first entry row.
				if (isFirst) {
					isFirst = false;
					journalJson.put("journal_privacy", com.velbevik.database.Database.getInt(cursor, "zjournal_ZTRIPJOURNALPRIVACY"));
					journalJson.put("name", com.velbevik.database.Database.getString(cursor, "zjournal_zname"));
					journalJson.put("id_local", com.velbevik.database.Database.getString(cursor, "zjournal_ZIDLOCAL"));
					journalJson.put("user_id", com.velbevik.database.Database.getInt(cursor, "zjournal_zuserid"));
					journalJson.put("id", com.velbevik.database.Database.getInt(cursor, "zjournal_zidshare"));
					journalJson.put("isMain", com.velbevik.database.Database.getInt(cursor, "zjournal_ZISMAIN"));
					int voyageId = com.velbevik.database.Database.getInt(cursor, "zjournal_zvoyageid");
					if (voyageId > 0) {
						journalJson.put("voyage_id", voyageId);
					}
					journalJson.put("shared_at", Journal.readTimestamp(cursor, "zjournal_zsharedat"));
					journalJson.put("updated_at", Journal.readTimestamp(cursor, "zjournal_zupdatedat"));
					journalJson.put("created_at", Journal.readTimestamp(cursor, "zjournal_ZCREATEDAT"));
				}
				JSONObject entry = new JSONObject();
				// Only a stored value of exactly 1 exports removed as true.
				entry.put("removed", com.velbevik.database.Database.getInt(cursor, "zjournalentry_ZREMOVED") == 1);
				entry.put("id_local", com.velbevik.database.Database.getString(cursor, "zjournalentry_zidlocal"));
				entry.put("text", com.velbevik.database.Database.getString(cursor, "zjournalentry_ztext"));
				entry.put("type", com.velbevik.database.Database.getString(cursor, "zjournalentry_ztype"));
				int poiIdMtrip = com.velbevik.database.Database.getInt(cursor, "zjournalentry_ZPOIIDMTRIP");
				// At most one POI reference is exported, in priority order: catalogue POI id, then
				// shared user POI id, then local user POI id.
				if (poiIdMtrip > 0) {
					entry.put("poi_id", poiIdMtrip);
				} else {
					int poiIdShare = com.velbevik.database.Database.getInt(cursor, "zjournalentry_ZPOIIDSHARE");
					if (poiIdShare > 0) {
						entry.put("user_poi_id", poiIdShare);
					} else {
						String _poiIdLocal = com.velbevik.database.Database.getString(cursor, "zjournalentry_ZPOIIDLOCAL");
						if (!com.velbevik.tools.StringUtils.isBlank(_poiIdLocal)) {
							entry.put("user_poi_local_id", _poiIdLocal);
						}
					}
				}
				// Stored coordinates are exported as they are, including any 0.0 or -500.0 values
				// that countEntryTypes treats as having no position.
				entry.put("latitude", com.velbevik.database.Database.getDouble(cursor, "zjournalentry_zlatitude"));
				entry.put("longitude", com.velbevik.database.Database.getDouble(cursor, "zjournalentry_zlongitude"));
				entry.put("created_at", Journal.readTimestamp(cursor, "zjournalentry_zcreatedat"));
				entry.put("updated_at", Journal.readTimestamp(cursor, "zjournalentry_zupdatedat"));
				entry.put("shared_at", Journal.readTimestamp(cursor, "zjournalentry_zsharedat"));
				// Both "date" and "day_date" come from the entry's ztime column; the zdate column
				// is selected but not exported.
				entry.put("date", Journal.readTimestamp(cursor, "zjournalentry_ztime"));
				entry.put("day_date", Journal.readTimestamp(cursor, "zjournalentry_ztime"));
				int idShare = com.velbevik.database.Database.getInt(cursor, "zjournalentry_zidshare");
				if (idShare > 0) {
					entry.put("id", idShare);
				}
				// Gives every entry the journal's share id, which is 0 or less for a journal not
				// yet shared.
				entry.put("journal_id", com.velbevik.database.Database.getInt(cursor, "zjournal_zidshare"));
				entry.put("image_file_name", com.velbevik.database.Database.getString(cursor, "zjournalentry_zimagefilename"));
				entry.put("video_file_name", com.velbevik.database.Database.getString(cursor, "zjournalentry_zvideofilename"));
				// The value comes from the entry's ZCREATORID, despite the zjournal_ prefix on its
				// alias.
				entry.put("creator_id", com.velbevik.database.Database.getInt(cursor, "zjournal_zcreatorid"));
				entry.put("creator_name", com.velbevik.database.Database.getString(cursor, "zjournalentry_zcreatorname"));
				journalEntries.put(entry);
			}
			journalJson.put("journal_entries", journalEntries);
			response.put("journal", journalJson);
			response.put("user_pois", Poi.toJsonArray(database));
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	/**
	 * Converts stored milliseconds to whole seconds by integer division. For example, 5999 becomes
	 * 5.
	 */
	private static long readTimestamp(Cursor cursor, String columnName) {
		return Database.getLong(cursor, columnName) / 1000;
	}

	/**
	 * Turns the rows from JournalQueries.queryEntryDates into labelled dates, skipping any that
	 * result.contains already reports as present. A row whose date does not parse adds a single
	 * start-of-today fallback with an empty label instead.
	 */
	public static ArrayList<LabeledDate> loadJournalItems(com.velbevik.database.Database database) {
		ArrayList<LabeledDate> result = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = com.velbevik.guide.JournalQueries.queryEntryDates(database);
			LabeledDate fallback = new LabeledDate(com.velbevik.util.DateUtils.startOfDay(new Date()), "");
			SimpleDateFormat sdf = DateFormats.dateTimeFormat();
			while (cursor != null && cursor.moveToNext()) {
				try {
					// Parsing uses the pattern from DateFormats.dateTimeFormat. A null or
					// mismatched string throws and sends the row to the fallback branch.
					LabeledDate item = new LabeledDate(sdf.parse(com.velbevik.database.Database.getString(cursor, "date_journal")), com.velbevik.database.Database.getString(cursor, "date_journal_title"));
					// position is reused to carry the entry's journal share id.
					item.position = com.velbevik.database.Database.getInt(cursor, "ZJOURNALENTRY_ZJOURNALIDSHARE");
					if (!result.contains(item)) {
						result.add(item);
					}
				} catch (Exception ex) {
					com.velbevik.tools.ErrorLogger.log(ex, false);
					if (!result.contains(fallback)) {
						result.add(fallback);
					}
				}
			}
		} catch (Throwable ex2) {
			com.velbevik.tools.ErrorLogger.log(ex2, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Builds an unsaved journal named from the app's string resource. It belongs to the signed-in
	 * account, or has user -1 when nobody is logged in.
	 */
	private static Journal createDefaultJournal(Context context) {
		Journal journal = new Journal();
		journal.isLocal = true;
		journal.name = context.getString(R.string.My_Trip_Journal);
		journal.userId = com.velbevik.tools.AppPreferences.isLoggedIn(context) ? com.velbevik.tools.AppPreferences.getAccountShareId(context) : -1;
		return journal;
	}

	/**
	 * Returns the account's main journal, keeping local id, name and share id from the row over
	 * the defaults. With no row and createIfMissing set, the default journal is saved as the new
	 * main journal. The returned object always has isLocal true.
	 */
	public static Journal loadMainJournal(boolean createIfMissing, com.velbevik.database.Database database) {
		Cursor cursor = null;
		Journal journal = Journal.createDefaultJournal(database.context);
		try {
			cursor = database.rawQuery("select " + " zidlocal ," + "ZNAME," + "zidshare ," + "-1 " + "from zjournal  where  zjournal.zismain=1 " + Journal.userFilterClause(database.context) + " limit 1", null);
			if (cursor != null && cursor.moveToFirst()) {
				journal.idLocal = cursor.getString(0);
				journal.name = cursor.getString(1);
				journal.shareId = cursor.getInt(2);
				if (cursor.getInt(3) > 0) {
					journal.userId = -1;
				}
			} else if (createIfMissing) {
				// Saving a local journal first clears every main flag, so the new record becomes
				// the only main journal.
				saveJournalRecord(journal, database);
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return journal;
	}

	/**
	 * Always creates and saves a new default journal as main, even when a main journal already
	 * exists; that journal loses its flag.
	 */
	public static Journal ensureMainJournal(com.velbevik.database.Database database) {
		Journal journal = createDefaultJournal(database.context);
		try {
			saveJournalRecord(journal, database);
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
		return journal;
	}

	/**
	 * Copies the instance into a JournalData and saves it through the DAO with a fresh update time
	 * and no voyage (-1). Errors are logged rather than thrown.
	 */
	private static boolean saveJournalRecord(Journal journal, com.velbevik.database.Database database) {
		boolean result = false;
		try {
			if (journal.isLocal) {
				Journal.clearMainJournal(database);
			}
			com.velbevik.database.JournalDao dao = com.velbevik.database.DaoFactory.getJournalDao(database.context);
			com.velbevik.dao.model.journal.JournalData data = new com.velbevik.dao.model.journal.JournalData();
			data.name = journal.name;
			data.id = journal.shareId;
			data.idLocal = journal.idLocal;
			data.userId = journal.userId;
			// Only local journals are saved as main; for them, the flags were cleared just above.
			data.isMain = journal.isLocal;
			data.updatedAt = System.currentTimeMillis();
			data.createdAt = journal.createdAt;
			data.privacy = journal.privacy;
			data.voyageId = -1;
			dao.save(data, true);
			// A journal without a positive share id is new on this device, so it counts as a
			// created item in analytics.
			if (journal.shareId <= 0) {
				com.velbevik.tools.EventAnalytics.logEvent(database.context, "create_item", new com.velbevik.tools.AnalyticsParams().put("item_category", "journal").bundle);
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}
		return result;
	}

	/**
	 * Clears every flag before setting the new one. An unknown id returns false and leaves no main
	 * journal.
	 */
	public static boolean setMainJournalById(String whereIdLocal, com.velbevik.database.Database database) {
		Journal.clearMainJournal(database);
		ContentValues values = new ContentValues();
		values.put("zismain", (Integer) 1);
		return database.update("ZJOURNAL", "zidlocal=?", values, new String[]{whereIdLocal}) > 0;
	}

	/**
	 * Updates every row flagged main, of any account, with the new privacy. It stamps the update
	 * time and resets ZISSYNC to 0 so the row reads as unsynced.
	 */
	public static boolean updatePrivacy(int newPrivacy, com.velbevik.database.Database database) {
		ContentValues values = new ContentValues();
		values.put("ZTRIPJOURNALPRIVACY", (Integer) newPrivacy);
		values.put("ZUPDATEDAT", Long.valueOf(System.currentTimeMillis()));
		values.put("ZISSYNC", (Integer) 0);
		return database.update("ZJOURNAL", "zismain=1", values, null) > 0;
	}

	/**
	 * A blank name is rejected with false before anything is written. Otherwise it updates the
	 * main rows just as updatePrivacy does.
	 */
	public static boolean updateName(String newName, com.velbevik.database.Database database) {
		if (com.velbevik.tools.StringUtils.isBlank(newName)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("zname", newName);
		values.put("ZUPDATEDAT", Long.valueOf(System.currentTimeMillis()));
		values.put("ZISSYNC", (Integer) 0);
		return database.update("ZJOURNAL", "zismain=1", values, null) > 0;
	}

	/**
	 * Returns only name, share id and privacy of the account's main journal; the other fields keep
	 * their defaults. It returns null when there is no row or on error.
	 */
	public static Journal findMainJournal(com.velbevik.database.Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select ZNAME," + "ZIDSHARE," + "ZTRIPJOURNALPRIVACY " + " from ZJOURNAL  where  zjournal.zismain=1 " + Journal.userFilterClause(database.context) + " limit 1 ", null);
			Journal journal = new Journal();
			if (cursor != null && cursor.moveToFirst()) {
				journal.name = cursor.getString(0);
				journal.shareId = cursor.getInt(1);
				journal.privacy = cursor.getInt(2);
				// Only 0 and 2 are kept. For example, a stored 1 or 3 is returned as 2.
				if (journal.privacy != 2 && journal.privacy != 0) {
					journal.privacy = 2;
				}
				return journal;
			}
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Deletes the media files and entry rows of the journal, then soft-deletes the journal row. A
	 * blank id returns false without touching anything.
	 */
	public static boolean deleteJournal(String whereIdLocal, com.velbevik.database.Database database) {
		if (com.velbevik.tools.StringUtils.isBlank(whereIdLocal)) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select ZIMAGEFILENAME," + "ZVIDEOFILENAME," + "ZTYPE " + " from ZJOURNALENTRY " + " where " + " ZJOURNALIDLOCAL=? ", new String[]{whereIdLocal});
			while (cursor != null && cursor.moveToNext()) {
				// Every entry's image file is removed; the video file is removed only for entries
				// of type "video", compared case-insensitively.
				com.velbevik.guide.JournalQueries.deleteImageFile(database.context, cursor.getString(0));
				if ("video".equalsIgnoreCase(cursor.getString(2))) {
					com.velbevik.guide.JournalQueries.deleteImageFile(database.context, cursor.getString(1));
				}
			}
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Runs even if the media query failed, so files may remain while their rows are gone.
		database.delete("ZJOURNALENTRY", " ZJOURNALIDLOCAL=?", new String[]{whereIdLocal});
		ContentValues values = new ContentValues();
		// The journal row is kept with ZREMOVED=1 rather than deleted, which lets
		// getRemovedShareIds still find its share id.
		values.put("zremoved", "1");
		values.put("zismain", "0");
		return database.update("ZJOURNAL", " ZIDLOCAL=? ", values, new String[]{whereIdLocal}) > 0;
	}

	/**
	 * True when the account's main journal has at least one entry not marked removed.
	 */
	public static boolean hasEntries(com.velbevik.database.Database database) {
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = database.query("ZJOURNALENTRY", "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ", new String[]{"ZJOURNALENTRY.zidlocal"}, "zjournal.zismain=1" + Journal.userFilterClause(database.context) + " and ifnull(zjournalentry.ZREMOVED,0)=0 ", null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = true;
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The account's journals that are not removed; 0 on error.
	 */
	public static int countJournals(com.velbevik.database.Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select count(*) from ZJOURNAL where ifnull(ZJOURNAL.ZREMOVED,0)=0 " + Journal.userFilterClause(database.context), null);
			return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * True when the account has a main journal that is not marked removed.
	 */
	public static boolean hasJournals(com.velbevik.database.Database database) {
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = database.query("zjournal", "", new String[]{"zjournal.zidlocal"}, "zjournal.zismain=1  and ifnull(zjournal.ZREMOVED,0)=0 " + Journal.userFilterClause(database.context), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = true;
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it. _id carries the local id, the column
	 * name Android's CursorAdapter needs. The six arguments bind in order to the type checks of
	 * the note, picture and video counts, the latest picture, the latest video and the place
	 * count. Journals with no voyage or with the main voyage's id are listed, main first, then
	 * most recently updated.
	 */
	public static Cursor queryJournalSummaries(com.velbevik.database.Database database) {
		return database.rawQuery("SELECT DISTINCT  (ZJOURNAL.zidlocal) AS _id  , ZJOURNAL.zname AS ZJOURNAL_zname , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?  AND ifnull(zjournalentry.ztext, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNote  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND zjournalentry.ztype = ?  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNotePicture  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND zjournalentry.ztype = ?  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNoteVideo  , (  SELECT min(zjournalentry.ztime)  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_minDate  , (  SELECT max(zjournalentry.ztime)  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_maxDate  , (  SELECT zjournalentry.ZIMAGEFILENAME  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?    AND ifnull(zjournalentry.ZIMAGEFILENAME, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   ORDER BY zjournalentry.ztime DESC  LIMIT 1  )  AS journal_picture  , (  SELECT zjournalentry.ZIMAGEFILENAME  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?    AND ifnull(zjournalentry.ZIMAGEFILENAME, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   ORDER BY zjournalentry.ztime DESC  LIMIT 1  )  AS journal_video  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal AND  zjournalentry.ZPOIIDMTRIP > 0 AND  zjournalentry.ztype = ?  )  AS journal_numberNotePlace  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  )  AS ZJOURNAL_HASENTRIES  , ZJOURNAL.ZFIRSTPICTUREURL AS ZJOURNAL_ZFIRSTPICTUREURL  , ZJOURNAL.ZISSYNC AS ZJOURNAL_ZISSYNC  , ZJOURNAL.ZENTRIESCOUNT AS ZJOURNAL_ZENTRIESCOUNT  , ZJOURNAL.ZVOYAGEID AS ZJOURNAL_ZVOYAGEID   FROM ZJOURNAL WHERE  ( ifnull(ZJOURNAL.zvoyageid,-1)<1  or ZJOURNAL.zvoyageid=(select zidmtrip from zvoyage where zismain=1) )  " + Journal.userFilterClause(database.context) + " GROUP BY ZJOURNAL.zidlocal   ORDER BY  zjournal.zismain desc,zjournal.zupdatedat desc ", new String[]{"note", "picture", "video", "picture", "video", "note"});
	}

	/**
	 * Returns counts for the account's main journal: index 0 has text notes tied to a POI and
	 * index 1 has pictures, both counting only live entries with a position. A position counts
	 * when latitude and longitude are not both 0.0 and neither is null or -500.0. With no main row
	 * or on error, the initial three zeros are returned.
	 */
	public static int[] countEntryTypes(com.velbevik.database.Database database) {
		Cursor cursor = null;
		int[] result = new int[]{0, 0, 0};
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("(select count(*) from zjournalentry  where  ZJOURNALENTRY.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ZPOIIDMTRIP >0  and zjournalentry.ztype='note' ");
			sb.append("  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 ");
			sb.append(" and ifnull(zjournalentry.ztext,'')!=''  and (ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) > 0 or ifnull(ZJOURNALENTRY.zpoiidshare, -1) > 0 or ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != '') and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 )  and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0");
			sb.append(") as numberNotePlace ");

			StringBuilder sb2 = new StringBuilder();
			sb2.append("(select count(*) from zjournalentry  where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ztype='picture' ");
			sb2.append("  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 ");
			sb2.append(" and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 )  and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0");
			sb2.append(") as numberNotePicture");

			cursor = database.query("ZJOURNAL", null, new String[]{sb.toString(), sb2.toString()}, " ZJOURNAL.zismain=1 " + Journal.userFilterClause(database.context), null, "zjournal.zcreatedat");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the first journal by creation time is read, in case several rows match.
					result = new int[]{cursor.getInt(0), cursor.getInt(1)};
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * True when the account's main journal or any of its entries still needs uploading. An entry
	 * needs it when it has no share id, is marked removed, is unsynced or is not uploaded. The
	 * journal needs it when it is live but unsynced, or has no positive share id.
	 */
	public static boolean hasUnsyncedChanges(com.velbevik.database.Database database) {
		Cursor cursor = null;
		boolean result = false;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select  ZJOURNALENTRY.zidlocal  from ZJOURNALENTRY left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  where  ");
			sb.append("zjournal.zismain=1 ");
			sb.append(Journal.userFilterClause(database.context));
			sb.append(" and ( ifnull(ZJOURNALENTRY.ZIDSHARE,-1) =-1  or ifnull(zjournalentry.ZREMOVED,0)=1  or ifnull(zjournalentry.ZISSYNC,0)=0  or ifnull(zjournalentry.ZISUPLOADED,0)=0 ) ");
			sb.append("union all  select  zjournal.zidlocal  from zjournal  where   ");
			sb.append("zjournal.zismain=1 ");
			sb.append(Journal.userFilterClause(database.context));
			// The final LIMIT applies to the whole UNION ALL, so a single matching row from either
			// part is enough.
			sb.append(" and ( (ifnull(zjournal.ZREMOVED,0)=0  and ifnull(zjournal.ZISSYNC,0)=0 )  or ifnull(zjournal.zidshare,-1)<1 ) limit 1");
			cursor = database.rawQuery(sb.toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst() && !com.velbevik.tools.StringUtils.isBlank(cursor.getString(0))) {
					result = true;
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Lists the share ids of soft-deleted journals that were shared, so they can be reported as
	 * removed. Here the account filter is always an exact match, so with account -1 only rows
	 * whose user is exactly -1 are found, and rows with a null user are not.
	 */
	public static ArrayList<Integer> getRemovedShareIds(com.velbevik.database.Database database) {
		ArrayList<Integer> result = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select ZJOURNAL.zidshare " + " from Zjournal   where  ifnull(ZJOURNAL.zidshare,-1)>0  and " + Journal.buildUserFilter(true, database.context) + " and ifnull(Zjournal.ZREMOVED,0)=1 ", null);
			while (cursor != null && cursor.moveToNext()) {
				result.add(Integer.valueOf(cursor.getInt(0)));
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Makes one journal of the voyage the main one after clearing every flag. The lowest
	 * ifnull(share id,-1) wins, so an unshared journal beats a shared one, and ties go to the
	 * latest update. For example, rows with share ids -1 and 57 pick the -1 row. A voyage with no
	 * journals leaves no main journal.
	 */
	static void updateMainForVoyage(int voyageId, com.velbevik.database.Database database) {
		database.execSql(" update ZJOURNAL  set  ZISMAIN=0  where  ZJOURNAL.ZISMAIN!=0 ");
		database.execSql(" update ZJOURNAL  set  ZISMAIN=1  where " + "ZVOYAGEID=" + voyageId + " and zidlocal = (select zidlocal from zjournal where zvoyageid=" + voyageId + " order by  ifnull(zjournal.zidshare,-1) asc , ZUPDATEDAT desc  limit 1 )");
	}

	/**
	 * Gives the same result as getMainJournalShareId: -1 when there is no main row or on error.
	 */
	public static int findMainShareId(com.velbevik.database.Database database) {
		Cursor cursor = null;
		int result = -1;
		try {
			cursor = database.rawQuery("select  zidshare  from zjournal  where  zismain=1 " + Journal.userFilterClause(database.context) + " limit 1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Hard-deletes only the journal row; its entry rows are not touched here.
	 */
	public static void deleteLocalJournal(String whereIdLocal, com.velbevik.database.Database database) {
		database.delete("ZJOURNAL", " ZIDLOCAL=?", new String[]{whereIdLocal});
	}

	public static void deleteByShareId(int shareId, com.velbevik.database.Database database) {
		database.delete("ZJOURNAL", " zidshare= " + shareId, null);
	}

	/**
	 * Hard-deletes a shared journal, its entry rows and their image files. A share id of 0 or less
	 * returns false at once. Files are only removed for journals matching the account filter, but
	 * the row deletes use the share id alone.
	 */
	public static boolean deleteShareWithMedia(int shareId, com.velbevik.database.Database database) {
		Cursor cursor = null;
		if (shareId <= 0) {
			return false;
		}
		try {
			cursor = database.rawQuery("select ZIMAGEFILENAME " + " from ZJOURNALENTRY " + " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + " where  zjournal.ZIDSHARE = " + shareId + Journal.userFilterClause(database.context), null);
			while (cursor != null && cursor.moveToNext()) {
				com.velbevik.guide.JournalQueries.deleteImageFile(database.context, cursor.getString(0));
			}
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		database.delete("ZJOURNALENTRY", " ZJOURNALIDLOCAL in ( select zjournal.zidlocal  from zjournal  where   zjournal.ZIDSHARE=" + shareId + ")", null);
		return database.delete("ZJOURNAL", "ZIDSHARE=" + shareId);
	}

	/**
	 * Gives rows with a null or -1 user to the given account; rows with user 0 or another id are
	 * left as they are.
	 */
	public static void assignUserToJournals(int userId, com.velbevik.database.Database database) {
		database.execSql(" update ZJOURNAL  set  ZUSERID=" + userId + " where  ifnull(ZUSERID,-1)=-1 ");
	}

	/**
	 * True only when the main journal is shared and the auto-sync preference is on.
	 */
	public static boolean hasSyncableJournal(Context context) {
		if (Journal.hasMainJournal(DatabaseHelper.getInstance(context)) && com.velbevik.tools.AppPreferences.isAutoSyncJournal(context)) {
			return true;
		}
		return false;
	}

	/**
	 * True only for a main journal with a positive share id; an unshared main journal gives false.
	 */
	public static boolean hasMainJournal(com.velbevik.database.Database database) {
		if (Journal.getMainJournalShareId(database) > 0) {
			return true;
		}
		return false;
	}

	public static int getMainJournalShareId(com.velbevik.database.Database database) {
		Cursor cursor = null;
		int result = -1;
		try {
			cursor = database.rawQuery("select  ZIDSHARE  from ZJOURNAL  where  zjournal.zismain=1 " + Journal.userFilterClause(database.context) + " limit 1 ", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
			}
		} catch (Throwable ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Reads stored milliseconds and passes them through DateUtils.shiftByOffset with true.
	 */
	private static long readTimestampUtc(Cursor cursor, String columnName) {
		return com.velbevik.util.DateUtils.shiftByOffset(Database.getLong(cursor, columnName), true);
	}

	/**
	 * Loads one journal with its entries, ordered by entry creation time, or null when no row
	 * matches or on error. With provisionalShareId above 0, the value is compared to zvoyageid and
	 * the given local id is excluded; otherwise the row is matched by local id. With provisional
	 * set, only main rows qualify.
	 */
	private static com.velbevik.dao.model.journal.JournalData loadJournalById(String journalIdLocal, int provisionalShareId, boolean provisional, com.velbevik.database.Database database) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			sb.append(" zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,");
			sb.append("zjournal.zname as zjournal_zname,");
			sb.append("zjournal.zsharedat as zjournal_zsharedat,");
			sb.append("zjournal.zupdatedat as zjournal_zupdatedat,");
			sb.append("zjournal.zcreatedat as zjournal_zcreatedat,");
			sb.append("zjournal.zidlocal as zjournal_zidlocal,");
			sb.append("zjournal.zuserid as zjournal_zuserid,");
			sb.append("zjournal.zismain as zjournal_zismain,");
			sb.append(" case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,");
			sb.append("zjournal.zidshare as zjournal_zidshare,");
			sb.append("zjournal.zissync as zjournal_zissync,");
			sb.append("ZJOURNALENTRY.zdate as zjournalentry_zdate,");
			sb.append("ZJOURNALENTRY.ztime as zjournalentry_ztime,");
			sb.append("ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat,");
			sb.append("ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,");
			sb.append("ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,");
			sb.append("ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,");
			sb.append("ZJOURNALENTRY.zidshare as zjournalentry_zidshare,");
			sb.append("ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,");
			sb.append("ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,");
			sb.append("ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,");
			sb.append("ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude,");
			sb.append("ZJOURNALENTRY.ztext as zjournalentry_ztext,");
			sb.append("ZJOURNALENTRY.ztype as zjournalentry_ztype,");
			sb.append("ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,");
			sb.append("ZJOURNALENTRY.ZISDOWNLOADED as zjournalentry_ZISDOWNLOADED ");
			sb.append(" from zjournal ");
			sb.append(" LEFT JOIN ZJOURNALENTRY ON zjournal.zidlocal = ZJOURNALENTRY.ZJOURNALIDLOCAL ");
			// For example, ("abc", 7, true) selects "zidlocal != 'abc' and zvoyageid=7 and
			// zismain=1", while ("abc", -1, false) selects "zidlocal='abc'".
			sb.append(" where ").append(provisionalShareId > 0 ? " zjournal.zidlocal != ? " + " and zjournal.zvoyageid=" + provisionalShareId : "zjournal.zidlocal= ? ").append(provisional ? " and zjournal.zismain=1 " : "");
			sb.append(" and ").append(Journal.buildUserFilter(false, database.context)).append(" ORDER BY  ");
			sb.append("ZJOURNALENTRY.ZCREATEDAT asc ");

			Cursor journalCursor = null;
			try {
				journalCursor = database.rawQuery(sb.toString(), new String[]{journalIdLocal});
				JSONArray journalEntries = new JSONArray();

				com.velbevik.dao.model.journal.JournalData journal = null;
				// When the account's main journal is shared, privacy is forced to 2 instead of
				// read from the row.
				boolean hasMainJournal = com.velbevik.guide.Journal.hasMainJournal(database);
				while (journalCursor != null && journalCursor.moveToNext()) {
					// Journal fields come from the first row only. If more than one journal
					// matches, the entries of all of them end up in this single object.
					if (journalCursor.getPosition() == 0) {
						journal = new com.velbevik.dao.model.journal.JournalData();

						journal.id = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zidshare");

						journal.privacy = hasMainJournal ? 2 : com.velbevik.database.Database.getInt(journalCursor, "zjournal_ZTRIPJOURNALPRIVACY");
						journal.name = com.velbevik.database.Database.getString(journalCursor, "zjournal_zname");
						journal.userId = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zuserid");
						journal.voyageId = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zvoyageid");
						journal.updatedAt = Database.getLong(journalCursor, "zjournal_zupdatedat");

						journal.createdAt = Database.getLong(journalCursor, "zjournal_zcreatedat");
						journal.idLocal = com.velbevik.database.Database.getString(journalCursor, "zjournal_zidlocal");
						journal.isMain = com.velbevik.database.Database.getInt(journalCursor, "zjournal_zismain") == 1;
						// One slot per row. Because of the LEFT JOIN, a journal without entries
						// still returns one row, whose entry columns are null.
						journal.journalEntries = new com.velbevik.dao.model.journal.JournalEntryData[Math.max(0, journalCursor.getCount())];
					}

					com.velbevik.dao.model.journal.JournalEntryData entry = new com.velbevik.dao.model.journal.JournalEntryData();

					entry.idLocal = com.velbevik.database.Database.getString(journalCursor, "zjournalentry_zidlocal");
					entry.text = com.velbevik.database.Database.getString(journalCursor, "zjournalentry_ztext");
					entry.entryType = com.velbevik.database.Database.getString(journalCursor, "zjournalentry_ztype");
					entry.poiId = com.velbevik.database.Database.getInt(journalCursor, "zjournalentry_ZPOIIDMTRIP");

					entry.latitude = com.velbevik.database.Database.getDouble(journalCursor, "zjournalentry_zlatitude");
					entry.longitude = com.velbevik.database.Database.getDouble(journalCursor, "zjournalentry_zlongitude");

					entry.createdAt = Journal.readTimestampUtc(journalCursor, "zjournalentry_zcreatedat");
					entry.updatedAt = Journal.readTimestampUtc(journalCursor, "zjournalentry_zupdatedat");

					entry.date = com.velbevik.database.Database.getString(journalCursor, "zjournalentry_zdate");
					// Entry timestamps are read through readTimestampUtc, and mergeJournal relies
					// on this when it compares update times.
					entry.time = Journal.readTimestampUtc(journalCursor, "zjournalentry_ztime");

					entry.poiId = com.velbevik.database.Database.getInt(journalCursor, "zjournalentry_ZPOIIDMTRIP");

					entry.idShare = com.velbevik.database.Database.getInt(journalCursor, "zjournalentry_zidshare");

					entry.imageFileName = com.velbevik.database.Database.getString(journalCursor, "zjournalentry_zimagefilename");

					entry.isDownloaded = com.velbevik.database.Database.getInt(journalCursor, "zjournalentry_ZISDOWNLOADED") == 1;

					journalEntries.put(entry);

					// The cursor position indexes the array, which was sized from getCount, so
					// every slot is filled in row order.
					journal.journalEntries[journalCursor.getPosition()] = entry;
				}

				return journal;
			} catch (Exception ex2) {
				com.velbevik.tools.ErrorLogger.log(ex2, false);
			} finally {
				if (journalCursor != null) {
					journalCursor.close();
				}
			}
		} catch (Exception ex) {
			com.velbevik.tools.ErrorLogger.log(ex, false);
		}

		return null;
	}

	/**
	 * Always returns true.
	 */
	public static boolean isEnabled() {
		return true;
	}
}
