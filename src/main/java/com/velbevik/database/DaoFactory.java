package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.dao.model.ExcludedPoi;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.model.TransportOptionModel;
import com.velbevik.dao.model.UserReview;
import com.velbevik.dao.model.entity.MediaRecord;
import com.velbevik.dao.model.group.GroupRecord;
import com.velbevik.dao.model.relation.GroupAncillary;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.dao.entity.VisitEntity;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.guide.Accommodation;
import com.velbevik.guide.GuideQueries;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Writes synced objects to their Z table. A save is queued; flush writes the queue in one
 * transaction, each row updated by its key or inserted when new. A save with flush true writes at
 * once. Queued saves that are never flushed are dropped.
 */
public final class DaoFactory {
    private static DaoFactory instance;

    private final Database db;
    private final ArrayList<Row> pending = new ArrayList<>();
    private JournalDao journalDao;

    /** One row to write: values for table, matched on keyWhere/keyArgs. */
    private static final class Row {
        final String table;
        final ContentValues values;
        final String keyWhere;
        final String[] keyArgs;

        Row(String table, ContentValues values, String keyWhere, String[] keyArgs) {
            this.table = table;
            this.values = values;
            this.keyWhere = keyWhere;
            this.keyArgs = keyArgs;
        }
    }

    private DaoFactory(Context context) {
        db = DatabaseHelper.getInstance(context);
    }

    public static synchronized DaoFactory getInstance(Context context) {
        if (instance == null) {
            instance = new DaoFactory(context.getApplicationContext());
        }
        return instance;
    }

    /** The writer of journals and their entries, shared so that queued saves meet one commit. */
    public static synchronized JournalDao getJournalDao(Context context) {
        DaoFactory factory = getInstance(context);
        if (factory.journalDao == null) {
            factory.journalDao = new JournalDao(factory.db);
        }
        return factory.journalDao;
    }

    /** The database the saves go to. */
    public Database getBaseDao() {
        return db;
    }

    /**
     * Whether the guide's data is in the database: GuideQueries.isGuideComplete, with its POI and
     * category checks as asked.
     */
    public boolean isDownloaded(String sku, boolean checkPoi, boolean checkCategory) {
        return GuideQueries.isGuideComplete(sku, checkPoi, checkCategory, false, db);
    }

    /** Writes the queued saves in one transaction. */
    public void flush() {
        ArrayList<Row> rows;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            rows = new ArrayList<>(pending);
            pending.clear();
        }
        db.beginTransaction();
        try {
            for (Row row : rows) {
                if (db.update(row.table, row.keyWhere, row.values, row.keyArgs) == 0) {
                    db.insert(row.table, row.values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void queue(Row row, boolean flush) {
        synchronized (pending) {
            pending.add(row);
        }
        if (flush) {
            flush();
        }
    }

    /** A voyage of the sync (ZVOYAGE, keyed by ZIDMTRIP). */
    public void save(TravelTypeChecker voyage, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", voyage.id);
        values.put("ZNAME", voyage.name);
        values.put("ZGROUPID", voyage.groupId);
        values.put("ZFIRST_PRODUCT_SKU", voyage.firstGuideSku);
        values.put("ZHEADERURL", voyage.travelHeaderUrl);
        values.put("ZTRAVELTYPE", voyage.voyageType);
        values.put("ZCREATORID", voyage.creatorId);
        values.put("ZIDENTIFIER", voyage.identifier);
        values.put("ZSMTOKEN", voyage.smoochToken);
        values.put("ZBOOKINGSTATUS", voyage.bookingStatus);
        values.put("ZROLE", voyage.role);
        values.put("ZDATA", voyage.travelers);
        if (voyage.dates != null) {
            values.put("ZSTARTDATE", voyage.dates.length > 0 && voyage.dates[0] != null ? voyage.dates[0].getTime() : null);
            values.put("ZENDDATE", voyage.dates.length > 1 && voyage.dates[1] != null ? voyage.dates[1].getTime() : null);
        }
        queue(new Row("ZVOYAGE", values, "ZIDMTRIP=?", new String[]{String.valueOf(voyage.id)}), flush);
    }

    /** A way from an arrival to an accommodation (ZTRANSPORTOPTION, keyed by both ids and the position). */
    public void save(TransportOptionModel option, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZACCOMMODATIONID", option.stopId);
        values.put("ZDEPTRANSPORTID", option.transportId);
        values.put("ZPOSITION", option.position);
        values.put("ZTITLE", option.title);
        values.put("ZSYMBOL", option.symbol);
        values.put("ZCOLOR", option.color);
        values.put("ZKING", option.kind);
        values.put("ZTOTALDURATION", option.totalDuration);
        values.put("ZPRICE", option.price);
        values.put("ZPRICELOW", option.priceLow);
        values.put("ZPRICEHIGH", option.priceHigh);
        queue(new Row("ZTRANSPORTOPTION", values, "ZACCOMMODATIONID=? AND ZDEPTRANSPORTID=? AND ZPOSITION=?",
                new String[]{String.valueOf(option.stopId), String.valueOf(option.transportId), String.valueOf(option.position)}), flush);
    }

    /** A POI hidden by a guide (ZEXCLUDEDPOI, keyed by the guide's SKU and the POI id). */
    public void save(ExcludedPoi exclusion, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZGUIDESKU", exclusion.guideSku);
        values.put("ZPOIID", exclusion.poiId);
        queue(new Row("ZEXCLUDEDPOI", values, "ZGUIDESKU=? AND ZPOIID=?",
                new String[]{exclusion.guideSku, String.valueOf(exclusion.poiId)}), flush);
    }

    /** A service of a travel group (ZGROUPANCILLARY, keyed by the group and the service). */
    public void save(GroupAncillary link, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZGROUPID", link.groupId);
        values.put("ZANCILLARY", link.ancillaryId);
        values.put("ZANCILLARYISCUSTOM", link.ancillaryIsCustom ? 1 : 0);
        queue(new Row("ZGROUPANCILLARY", values, "ZGROUPID=? AND ZANCILLARY=? AND ifnull(ZANCILLARYISCUSTOM,0)=CAST(? AS INTEGER)",
                new String[]{String.valueOf(link.groupId), String.valueOf(link.ancillaryId), link.ancillaryIsCustom ? "1" : "0"}), flush);
    }

    /** An ancillary service (ZANCILLARY, keyed by ZIDMTRIP and ZISCUSTOM); an imported one is active. */
    public void save(AncillaryItem item, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", item.id);
        values.put("ZNAME", item.name);
        values.put("ZTYPE", item.ancillary_type);
        values.put("ZCOLOR", item.color);
        values.put("ZSYMBOL", item.symbol);
        values.put("ZURL", item.url);
        values.put("ZURLISTEMPLATE", item.urlIsTemplate ? 1 : 0);
        values.put("ZISCUSTOM", item.isCustom ? 1 : 0);
        values.put("ZAFFILIATE_ID", item.affiliateId);
        values.put("ZAFFILIATE_SUB_ID", item.affiliateSubId);
        values.put("ZTRANSLATIONS", toJson(item.translations));
        values.put("ZURLTRANSLATIONS", toJson(item.urlTranslations));
        if (item.imported) {
            values.put("ZISACTIVE", 1);
        }
        queue(new Row("ZANCILLARY", values, "ZIDMTRIP=? AND ifnull(ZISCUSTOM,0)=CAST(? AS INTEGER)",
                new String[]{String.valueOf(item.id), item.isCustom ? "1" : "0"}), flush);
    }

    /** A travel group of the account (ZGROUPINFO, keyed by ZGROUPID and the user it was loaded for). */
    public void saveGroup(GroupRecord group, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZGROUPID", group.groupId);
        values.put("ZIDSHARE", group.shareId);
        values.put("ZUSER", group.userId);
        values.put("ZNAME", group.name);
        values.put("ZDESCRIPTION", group.description);
        values.put("ZPHONE", group.phone);
        values.put("ZEMAIL", group.email);
        values.put("ZFORWARD_EMAIL", group.forwardEmail);
        values.put("ZWEBSITE", group.website);
        values.put("ZFB_PAGE", group.fbPage);
        values.put("ZTWPAGE", group.twPage);
        values.put("ZPICTUREURL", group.pictureUrl);
        values.put("ZADDRESS1", group.address1);
        values.put("ZADDRESS2", group.address2);
        values.put("ZCITY", group.city);
        values.put("ZZIP", group.zip);
        values.put("ZCOUNTRY", group.country);
        values.put("ZHAS_REVIEW_ACTIVITIES", group.canReviewActivities ? 1 : 0);
        values.put("ZCORPORATEID", group.corporateId);
        values.put("ZOFFICEID", group.officeId);
        values.put("ZGROUPCONTACTS", group.groupContacts);
        queue(new Row("ZGROUPINFO", values, "ZGROUPID=? AND ZUSER=?",
                new String[]{String.valueOf(group.groupId), String.valueOf(group.userId)}), flush);
    }

    /** A review the user wrote (ZREVIEW, keyed by ZIDSHARE once shared, else by POI, user and creation time). */
    public void save(UserReview review, boolean flush) {
        ContentValues values = new ContentValues();
        if (review.id > 0) {
            values.put("ZIDSHARE", review.id);
        }
        values.put("ZNAME", review.name);
        values.put("ZTEXT", review.text);
        values.put("ZRATING", review.rating);
        values.put("ZPOIIDSHARE", review.poiIdShare);
        values.put("ZUSERID", review.user_id);
        values.put("ZCREATEDAT", review.createdAt);
        values.put("ZUPDATEDAT", review.updatedAt);
        Row row = review.id > 0
                ? new Row("ZREVIEW", values, "ZIDSHARE=?", new String[]{String.valueOf(review.id)})
                : new Row("ZREVIEW", values, "ZPOIIDSHARE=? AND ZUSERID=? AND ZCREATEDAT=?",
                new String[]{String.valueOf(review.poiIdShare), String.valueOf(review.user_id), String.valueOf(review.createdAt)});
        queue(row, flush);
    }

    /**
     * A downloaded part of a guide (ZDATADOWNLOAD: the file type, the id of the item and the guide
     * sku), written with the next flush.
     */
    public void save(MediaRecord record) {
        ContentValues values = new ContentValues();
        values.put("ZFILE", record.type);
        values.put("ZIDMTRIP", record.itemId);
        values.put("ZSKU", record.guideId);
        queue(new Row("ZDATADOWNLOAD", values, "ZFILE=? AND ZIDMTRIP=? AND ZSKU=?",
                new String[]{record.type, String.valueOf(record.itemId), record.guideId}), false);
    }

    /**
     * Refreshes a guide's content from the app's server, one call per language: the rows changed
     * since the guide's last update (ZGUIDE.ZUPDATETIMESTAMP, seconds) come as a JSON object of
     * table name to an array of rows (column to value), each written by its ZIDMTRIP. The answer is
     * kept as guidesDir/&lt;guideId&gt;_&lt;language&gt;.json. Nothing is asked when the guide is
     * already up to date; premium, withMedia and full tell the server which content to send. One
     * progress step is reported per language on the {total, step} pair. Returns false when a call
     * fails or the control stops; on success the guide's update time is set to now.
     */
    public boolean updateGuide(String[] languages, String guideId, String guidesDir, boolean upToDate, boolean premium,
                               boolean withMedia, boolean full, OfflineState state, SyncControl control, double[] progress) {
        if (upToDate || StringUtils.isEmpty(guideId)) {
            return true;
        }
        long since = Math.max(0L, GuideQueries.getUpdateTimestamp(db, guideId) / 1000L);
        for (String language : languages) {
            if (control != null && !control.isRunning()) {
                return false;
            }
            HttpUrl url = HttpUrl.parse(ApiEndpoints.baseUrl + "/guides/" + Uri.encode(guideId) + "/content");
            if (url == null) {
                return false;
            }
            ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(url.newBuilder()
                    .addQueryParameter("language", language)
                    .addQueryParameter("since", String.valueOf(since))
                    .addQueryParameter("premium", String.valueOf(premium))
                    .addQueryParameter("media", String.valueOf(withMedia))
                    .addQueryParameter("full", String.valueOf(full))
                    .build()).get().build());
            if (!response.isSuccess() || StringUtils.isEmpty(response.data)) {
                return false;
            }
            try {
                File file = new File(guidesDir, guideId + "_" + language + ".json");
                file.getParentFile().mkdirs();
                FileUtils.writeFile(file.getPath(), response.data);
                applyContent(new JSONObject(response.data));
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                return false;
            }
            if (control != null && progress != null && progress.length > 1) {
                progress[1]++;
                control.updateProgress(progress, null, state);
            }
        }
        ContentValues values = new ContentValues();
        values.put("ZUPDATETIMESTAMP", System.currentTimeMillis() / 1000L);
        db.update("ZGUIDE", "ZSKU=?", values, new String[]{guideId});
        return true;
    }

    /**
     * Writes the rows of each table of the content in one transaction. Only tables the database
     * has, and plain column names, are written.
     */
    private void applyContent(JSONObject content) throws JSONException {
        ArrayList<Row> rows = new ArrayList<>();
        Iterator<String> tables = content.keys();
        while (tables.hasNext()) {
            String table = tables.next();
            JSONArray list = content.optJSONArray(table);
            if (list == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")
                    || !db.hasRows("sqlite_master", "type='table' AND name=? COLLATE NOCASE", new String[]{table})) {
                continue;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> columns = row.keys();
                while (columns.hasNext()) {
                    String column = columns.next();
                    if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                        continue;
                    }
                    Object value = row.get(column);
                    if (value == JSONObject.NULL) {
                        values.putNull(column);
                    } else if (value instanceof Boolean) {
                        values.put(column, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Integer || value instanceof Long) {
                        values.put(column, ((Number) value).longValue());
                    } else if (value instanceof Number) {
                        values.put(column, ((Number) value).doubleValue());
                    } else {
                        values.put(column, value.toString());
                    }
                }
                if (row.has("ZIDMTRIP")) {
                    rows.add(new Row(table, values, "ZIDMTRIP=?", new String[]{row.getString("ZIDMTRIP")}));
                }
            }
        }
        synchronized (pending) {
            pending.addAll(rows);
        }
        flush();
    }

    /** The writer of accommodations: this factory, whose saves share its queue. */
    public static DaoFactory getAccommodationDao(Context context) {
        return getInstance(context);
    }

    /** An accommodation of a voyage (ZACCOMMODATION, keyed by ZIDMTRIP); dates are milliseconds. */
    public void save(Accommodation accommodation, boolean flush) {
        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", accommodation.id);
        values.put("ZVOYAGEID", accommodation.voyageId);
        values.put("ZNAME", accommodation.name);
        values.put("ZPOI", accommodation.poiId);
        values.put("ZPOIIDSHARE", accommodation.userPoiId);
        values.put("ZSTARTDATE", accommodation.startDateMillis);
        values.put("ZENDDATE", accommodation.endDateMillis);
        values.put("ZCHECKINTIME", accommodation.checkInTime);
        values.put("ZCHECKOUTTIME", accommodation.checkOutTime);
        values.put("ZCOMMENTS", accommodation.comments);
        values.put("ZBENEFITS", accommodation.benefits);
        values.put("ZCANCELLATION_CONDITIONS", accommodation.cancellationConditions);
        values.put("ZTYPE_OF_ROOM", accommodation.typeOfRoom);
        values.put("ZRESERVATION_CODE", accommodation.reservationCode);
        values.put("ZCHAINCODE", accommodation.chainCode);
        values.put("ZUTCOFFSET", accommodation.utcOffset == null ? null : String.valueOf(accommodation.utcOffset));
        values.put("ZDATA", accommodation.encryptedInfo);
        values.put("ZHASVC", accommodation.hasVirtualCard ? 1 : 0);
        queue(new Row("ZACCOMMODATION", values, "ZIDMTRIP=?", new String[]{String.valueOf(accommodation.id)}), flush);
    }

    /**
     * A visit of a trip (ZVISIT). A POI given by its row key (poiKey) is stored by its guide id,
     * else its share id, else its local id, the way the trip queries match it. One POI sits once
     * in a period of a day: such a row is updated, others are inserted.
     */
    public void save(VisitEntity visit, boolean flush) {
        int poiId = visit.poiId;
        int poiIdShare = visit.userPoiId;
        String poiIdLocal = visit.poiIdLocal;
        if (visit.poiKey > 0) {
            try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP, ZIDSHARE, ZIDLOCAL FROM ZPOI WHERE Z_PK=?",
                    new String[]{String.valueOf(visit.poiKey)})) {
                if (cursor != null && cursor.moveToFirst()) {
                    poiId = cursor.getInt(0);
                    poiIdShare = poiId > 0 ? -1 : cursor.getInt(1);
                    poiIdLocal = poiId > 0 || poiIdShare > 0 ? null : cursor.getString(2);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("ZTRIP", visit.trip);
        values.put("ZDAYNUMBER", visit.dayNumber);
        values.put("ZPERIODTYPE", visit.periodType);
        values.put("ZORDERINPERIOD", visit.orderInPeriod);
        values.put("ZPOI", poiId);
        values.put("ZPOIIDSHARE", poiIdShare);
        values.put("ZPOIIDLOCAL", poiIdLocal);
        values.put("ZRESERVATION_CODE", visit.reservationCode);
        values.put("ZTYPE_OF_ROOM", visit.typeOfRoom);
        values.put("ZCOMMENTS", visit.comments);
        values.put("ZSTART_TIME", visit.startTime);
        values.put("ZVISIT_DURATION", visit.visitDuration);
        values.put("ZISOPTIONEL", visit.isOptional ? 1 : 0);
        values.put("ZBOOKING_URL", visit.bookingUrl);
        values.put("ZREMINDER", visit.reminder);
        values.put("ZCREATORID", visit.creatorId);
        values.put("ZDATA", visit.data);
        values.put("ZCREATEDAT", visit.createdAt);
        values.put("ZUPDATEDAT", visit.updatedAt);
        queue(new Row("ZVISIT", values, "ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=? AND ifnull(ZPOI,-1)=CAST(? AS INTEGER)"
                + " AND ifnull(ZPOIIDSHARE,-1)=CAST(? AS INTEGER) AND ifnull(ZPOIIDLOCAL,'')=?",
                new String[]{String.valueOf(visit.trip), String.valueOf(visit.dayNumber), String.valueOf(visit.periodType),
                        String.valueOf(poiId), String.valueOf(poiIdShare), poiIdLocal == null ? "" : poiIdLocal}), flush);
    }

    private static String toJson(Map<String, String> map) {
        return map == null ? null : new JSONObject(map).toString();
    }
}
