/*
 * Stores, finds, deletes and syncs picture and graphic records in a local SQLite database, and
 * deletes picture files from storage. Each static method runs its own SQL against the Database it
 * is given. Most of them catch every exception, log it and return a default (false, null, an empty
 * string, 0 or an empty list). Methods that return a Cursor pass ownership to the caller, who must
 * close it. A Picture instance carries one ZPICTURE row: save writes it and findBy fills it, while
 * getUnsharedPicturesJson turns rows into JSON through toJson.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.dao.model.PoiRef;
import com.velbevik.dao.model.download.DownloadItem;
import com.velbevik.location2.TripLocation;
import com.velbevik.location.LocationCache;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class Picture extends TimedEntity {
    public String caption;
    public String copyright;
    public String copyrightOwner;
    public String imageFileName;
    public long sharedAt;
    public boolean synced;
    public String uri;
    public long updatedAt;
    public long updated;
    /**
     * -1 means no id. save reads a value above 1 as the primary key of a ZPOI row and copies that
     * POI's ids from it. findBy instead loads the picture's own Z_PK here, and
     * getUnsharedPicturesJson loads zpicture.ZPOI.
     */
    public int pictureId = -1;
    /**
     * save adds the zidmtrip column only when this is positive, so the default 0 leaves it out of
     * the insert.
     */
    public int mtripId = 0;
    public int shareId;
    public int rank;
    public String extraKey;
    public String poiLocalId;
    /**
     * poiId and poiShareId start at -1 and poiLocalId at null, so save writes none of the three
     * POI link columns until one of them holds a positive value or, for the local id, a non-blank
     * string.
     */
    public int poiId = -1;
    public int poiShareId = -1;
    public int poiPk;
    /**
     * Written to zposition. Queries list a POI's pictures in ascending order of this value.
     */
    public int position = 0;
    public long createdAt;
    /**
     * Filled only by setDateRaw and sent by toJson as date_picture.
     */
    public long dateMillis;

    public boolean hidden;
    public boolean alreadySuggested = false;
    public boolean isSuggest = false;

    public int userId;

    public Picture() {
    }

    /**
     * Takes its coordinates from the POI. poi.id goes into pictureId, which save later treats as a
     * ZPOI primary key when it is above 1.
     */
    public Picture(Poi poi) {
        super(poi.getLatitude(), poi.getLongitude());
        this.pictureId = poi.id;
        this.poiId = poi.poiId;
        this.poiShareId = poi.idShare;
        this.poiLocalId = poi.localId;
        this.imageFileName = poi.imageFileName;
    }

    /**
     * Maps TripLocation fields onto the POI link fields as they stand: categoryId to poiId, cityId
     * to poiShareId, timezone to poiLocalId, uniqueKey to extraKey and regionId to rank.
     */
    public Picture(TripLocation trip) {
        super(trip.getLatitude(), trip.getLongitude());
        this.poiId = trip.categoryId;
        this.poiShareId = trip.cityId;
        this.poiLocalId = trip.timezone;
        this.imageFileName = trip.imagePath;
        this.extraKey = trip.uniqueKey;
        this.rank = trip.regionId;
    }

    public static void updatePoiPictureNames(Database db) {
        // The subquery in SET gives each POI the file name of its lowest-zposition picture,
        // matched through ZPOI.ZIDMTRIP = ZPICTURE.ZPOI. The outer WHERE limits which POI rows are
        // touched by comparing their z_pk with the ZPOI value of the first such picture. A POI
        // whose subquery finds no row is not matched by that WHERE.
        String sql = "UPDATE ZPOI "
                + "SET zpicture ="
                + "(SELECT zpicture.zimagefilename "
                + "FROM zpicture "
                + "WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc LIMIT 1)"
                + " WHERE ZPOI.z_pk = (SELECT zpicture.ZPOI FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc)";
        db.execSql(sql);
    }

    /**
     * Save a record about the picture in the local database
     */
    public static boolean save(Picture picture, boolean deleteOld, Database mDb) {
        try {
            // Deleting by file name first also records the deletion in ZDELETEDOBJECTS when the
            // old row was shared. It also blanks every ZPOI.zpicture that named that file.
            if (deleteOld) {
                deleteByFileName(picture.imageFileName, mDb);
            }
            ArrayList<Object> values = new ArrayList<>();
            // With INSERT OR REPLACE, SQLite removes any existing row that conflicts on a unique
            // key and then inserts the new one.
            StringBuilder sql = new StringBuilder().append(
                    "insert OR replace into zpicture ");
            // The 13 fixed columns here must stay in the same order as the 13 placeholders and the
            // first 13 values.add calls below.
            sql.append(" ( zposition,zupdatedat,zlongitude,zlatitude,zdate,zuri,zimagefilename");  //7
            sql.append(",zcopyrightowner,zcopyright,zalreadySuggested,ZISSUGGEST,ZCAPTION,ZISSYNC");//6 => 13

            // Optional columns are appended here and their placeholders further down, using the
            // same conditions in the same order, so the column and value lists stay aligned. For
            // example, mtripId 5, pictureId 0, poiLocalId "abc", poiShareId 0 and poiId 7 give 13
            // + zidmtrip + ZPOIIDLOCAL + ZPOI = 16 columns and 16 values.
            if (picture.mtripId > 0) {
                sql.append(",zidmtrip");
            }
            // A pictureId above 1 takes precedence: the three link columns all come from the ZPOI
            // row, and the poiId, poiShareId and poiLocalId fields are ignored.
            if (picture.pictureId > 1) {
                sql.append(",ZPOIIDLOCAL,ZPOIIDSHARE,ZPOI");
            } else if (picture.poiId > 0 || !StringUtils.isBlank(picture.poiLocalId) || picture.poiShareId > 0) {
                if (!StringUtils.isBlank(picture.poiLocalId))
                    sql.append(",ZPOIIDLOCAL");
                if (picture.poiShareId > 0)
                    sql.append(",ZPOIIDSHARE");
                if (picture.poiId > 0L) {
                    sql.append(",ZPOI");
                }
            }

            sql.append(" ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?");

            values.add(picture.position);
            values.add(picture.updatedAt);
            values.add(picture.getLongitude());
            values.add(picture.getLatitude());
            // A null date falls back to the current time passed through DateUtils.shiftByOffset,
            // stored as epoch milliseconds.
            values.add((picture.date != null ? picture.date : new Date(DateUtils.shiftByOffset(System.currentTimeMillis(), false))).getTime());
            values.add(picture.uri);
            values.add(picture.imageFileName);

            values.add(picture.copyrightOwner);
            values.add(picture.copyright);
            values.add(picture.alreadySuggested ? 1 : 0);
            values.add(picture.isSuggest ? 1 : 0);
            values.add(picture.caption);
            // ZISSYNC is always written as 1 on save.
            values.add(1);

            if (picture.mtripId > 0) {
                sql.append(",?");
                values.add(picture.mtripId);
            }
            if (picture.pictureId > 1) {
                // Each COALESCE reads one id from the ZPOI row whose z_pk is pictureId. When no
                // such row exists, the scalar subquery yields NULL and the column is stored as
                // NULL.
                sql.append(",COALESCE((select ZIDLOCAL FROM zpoi WHERE z_pk=? ), null)")
                        .append(",COALESCE((select ZIDSHARE FROM zpoi WHERE z_pk=? ), null)")
                        .append(",COALESCE((select ZIDMTRIP FROM zpoi WHERE z_pk=? ), null)");
                // The same key is bound three times, once for each subquery placeholder.
                values.add(picture.pictureId);
                values.add(picture.pictureId);
                values.add(picture.pictureId);
            } else if (picture.poiId > 0 || !StringUtils.isBlank(picture.poiLocalId) || picture.poiShareId > 0) {

                if (!StringUtils.isBlank(picture.poiLocalId)) {
                    sql.append(",?");
                    values.add(picture.poiLocalId);
                }
                if (picture.poiShareId > 0) {
                    sql.append(",?");
                    values.add(picture.poiShareId);
                }
                if (picture.poiId > 0L) {
                    sql.append(",?");
                    values.add(picture.poiId);
                }

            }
            sql.append(");");
            mDb.execSql(sql.toString(), StringUtils.toArgs(values));
            return true;
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        // Callers get false when the insert failed.
        return false;
    }

    /* Deletes the picture with the given file name, records the deletion for sync and clears it from the POIs */
    public static boolean deleteByFileName(String fileName, Database mDB) {
        try {
            // The share id must be read before the row is deleted below, because afterwards the
            // lookup would find nothing.
            int shareId = getShareIdByFileName(fileName, mDB);
            if (shareId > 0) {
                ContentValues cv = new ContentValues();
                cv.put("ZOBJECTCLASS", "Picture");
                cv.put("ZOBJECTSHAREID", shareId);
                // The deletion timestamp is stored in seconds, not milliseconds.
                cv.put("ZCREATEDAT", System.currentTimeMillis() / 1000);

                if (mDB != null) {
                    mDB.insert("ZDELETEDOBJECTS", cv);
                }

            }
            // The POI references are cleared after the picture rows are deleted. Both steps run
            // even when the picture was never shared.
            mDB.delete("ZPICTURE", " ZIMAGEFILENAME = ? ", new String[]{fileName});
            ArrayList<Object> args = new ArrayList<>();
            args.add(fileName);
            mDB.execSql("UPDATE ZPOI SET zpicture = '' WHERE zpicture = ?", StringUtils.toArgs(args));

        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        // Returns true even when an exception was caught and logged, so callers cannot detect a
        // failure from the result.
        return true;
    }

    /**
     * Returns the ZIDSHARE of a picture with this file name. It returns -1 when the name is blank,
     * when no row matches, or when the query throws.
     */
    private static int getShareIdByFileName(String imageFileName, Database mDb) {
        Cursor cursor = null;
        int shareId = -1;
        try {
            if (StringUtils.isBlank(imageFileName)) {
                return shareId;
            }
            cursor = mDb.query("ZPICTURE", new String[]{"ZIDSHARE"},
                    "ZIMAGEFILENAME = ? ", new String[]{imageFileName});

            if (cursor != null && cursor.getCount() > 0) {
                shareId = cursor.getInt(0);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }

        return shareId;
    }

    /* Deletes the shared pictures of the POI that are no longer referenced by it */
    public static boolean deleteForPoi(Poi poi, Database mDb) {
        try {
            // The id list is built from the POI's current references. For example, refs with ids 4
            // and 9 give "4,9", and pictures sharing the POI's idShare whose ZIDMTRIP is neither 4
            // nor 9 are deleted.
            PoiRef[] poiRefs = poi.poiRefs;
            if (poiRefs != null && poiRefs.length > 0) {

                String idStr = "";
                for (int i = 0; i < poiRefs.length; i++) {
                    idStr += poiRefs[i].id;
                    if (i < poiRefs.length - 1) {
                        idStr += ",";
                    }
                }

                if (!StringUtils.isBlank(idStr)) {
                    mDb.delete("ZPICTURE", " ZPOIIDSHARE = '" + poi.idShare + "' and ZIDMTRIP not in(" + idStr + ")", null);
                }

            } else {
                // With no references at all, every picture linked to the POI's share id is
                // deleted.
                mDb.delete("ZPICTURE", " ZPOIIDSHARE = '" + poi.idShare + "'", null);
            }

        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return true;
    }

    /**
     * Return a list of all pictures for the POI with the specified primary key
     */
    public static Cursor getPicturesForPoi(int poiId, boolean orderById, Database mDB) {
        // A non-positive key returns null without touching the database. Callers must handle a
        // null cursor, and they own and close a non-null one.
        if (poiId <= 0) {
            return null;
        }
        try {
            // AND binds tighter than OR in SQLite, so each appended line is a separate
            // alternative. A picture matches the POI by mTrip id, by share id, or by a non-empty
            // local id. IS_USER_POI is 1 when the picture has a positive share id.
            StringBuilder sql = new StringBuilder()
                    .append("SELECT Z_PK AS _id, ZIMAGEFILENAME, ZPOI, zuri, zidmtrip, zpoiidshare>0  as IS_USER_POI")
                    .append(" FROM zpicture  ")
                    .append(" WHERE ")
                    //for POI de type mTrip
                    .append(" ZPOI>0 AND ZPOI=(select zidmtrip FROM zpoi WHERE z_pk=?) ")
                    //for POI de type Share
                    .append(" OR zpoiidshare>0 AND zpoiidshare=(select zidshare FROM zpoi WHERE z_pk=?) ")
                    //for POI de type Local
                    .append(" OR ifnull(zpoiidlocal,'')!='' AND zpoiidlocal=(select zidlocal FROM zpoi WHERE z_pk=?) ")
                    .append(" ORDER BY zposition asc , zdate asc ")
                    .append((orderById ? " ,_id asc" : ""))
                    .append(" ");
            // The same POI key fills all three subqueries.
            return mDB.rawQuery(sql.toString(), new String[]{String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    public static Cursor getPicturesForCategory(int categoryId, Database db) {
        // Takes each active, non-hidden POI of the category and joins the picture named by
        // ZPOI.zpicture. The display language is the language flagged ZUSERLANGUAGE = 1 when it
        // appears in the app guide's language configuration; otherwise it is the configuration's
        // default language. Pictures with a language must match that language's code, while
        // pictures with an empty language always match. Rows without an image file name are
        // dropped, and the rest are ordered by POI popularity rank, highest first, then by picture
        // position.
        String sqlStatement = "SELECT zpicture.Z_PK AS _id, zpicture.ZIMAGEFILENAME, zpicture.ZPOI, zpicture.zuri, zpicture.zidmtrip FROM zpoi "
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + " left join zguide on zguide.zguidetype='app' "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "
                + " limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                + " LEFT JOIN zpicture ON ZPOI.zpicture = zpicture.zidmtrip "
                + " AND  case when ifnull(zpicture.ZLANGUAGE,'') !=''  then zpicture.ZLANGUAGE = LANGUAGE.ZCODE else 1=1 end "
                + " WHERE  ifnull( zpicture.ZIMAGEFILENAME , '') != '' "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip = ? "
                + " order by  zpoi.zpopularityrank desc ,zpicture.zposition asc ";

        try {
            return db.rawQuery(new StringBuilder().append(sqlStatement).toString(),
                    new String[]{String.valueOf(categoryId)});

        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * True only when a row with exactly this file name exists and its z_pk is positive. It returns
     * false on error.
     */
    public static boolean existsByFileName(String imageFileName, Database mDb) {
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(" SELECT zpicture.z_pk FROM zpicture "
                    + " WHERE "
                    + "  zpicture.ZIMAGEFILENAME = ? ", new String[]{imageFileName});

            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }


    /**
     * Delegates with pictureId -1, so a blank file name makes findBy return null.
     */
    public static Picture findByFileName(Database mDatabase, String fileName) {
        return findBy(mDatabase, fileName, -1, false);
    }

    /* Loads the picture with the given file name, or with the given primary key when isRequestById is set */
    private static Picture findBy(Database db, String imageFileName, int pictureId, boolean isRequestById) {
        // Loading by id requires a positive pictureId, and loading by name requires a non-blank
        // name. When both are missing, the method returns null without running a query.
        if (StringUtils.isBlank(imageFileName) && pictureId <= 0) {
            return null;
        }

        // ZPOIZPK is a scalar subquery, so it yields the z_pk of the first ZPOI row matching by
        // mTrip id, by share id, or by non-empty local id, or NULL when none matches. The id is
        // concatenated into the SQL, while the file name is bound as an argument.
        String sql = "select ( select z_pk from zpoi "
                + " where "
                + " zidmtrip=zpicture.zpoi OR zidshare=zpicture.zpoiidshare "
                + "OR ifnull(zpicture.zpoiidlocal,'')!='' AND zidlocal=zpicture.zpoiidlocal "
                + ") AS ZPOIZPK, "
                + " ZPICTURE.ZPOSITION as ZPICTURE_ZPOSITION, "
                + " ZPICTURE.ZPOI as ZPICTURE_ZPOI, "
                + " ZPICTURE.ZPOIIDSHARE as ZPICTURE_ZPOIIDSHARE, "
                + " ZPICTURE.ZPOIIDLOCAL as ZPICTURE_ZPOIIDLOCAL, "
                + " ZPICTURE.ZLONGITUDE as ZPICTURE_ZLONGITUDE, "
                + " ZPICTURE.ZLATITUDE as ZPICTURE_ZLATITUDE, "
                + " ZPICTURE.ZIMAGEFILENAME as ZPICTURE_ZIMAGEFILENAME, "
                + " ZPICTURE.ZCOPYRIGHT as ZPICTURE_ZCOPYRIGHT, "
                + " ZPICTURE.ZCAPTION as ZPICTURE_ZCAPTION, "
                + " ZPICTURE.ZDATE as ZPICTURE_ZDATE, "
                + " ZPICTURE.ZALREADYSUGGESTED as ZPICTURE_ZALREADYSUGGESTED, "
                + " ZPICTURE.ZISSUGGEST as ZPICTURE_ZISSUGGEST, "
                + " ZPICTURE.ZIDSHARE as ZPICTURE_ZIDSHARE, "
                + " ZPICTURE.ZIDMTRIP as ZPICTURE_ZIDMTRIP, "
                + " ZPICTURE.Z_PK as ZPICTURE_Z_PK "
                + " from ZPICTURE where "
                + (isRequestById ? "ZPICTURE.Z_PK =" + pictureId : "ZPICTURE.ZIMAGEFILENAME = ?");
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, isRequestById ? null : new String[]{imageFileName});
            // Only the first row is used. The method returns null when nothing matches or the
            // query throws.
            if (cursor != null && cursor.moveToFirst()) {
                Picture picture = new Picture();
                picture.poiPk = Database.getInt(cursor, "ZPOIZPK");
                // pictureId receives the picture's own primary key here, while poiPk receives the
                // matching POI's key.
                picture.pictureId = Database.getInt(cursor, "ZPICTURE_Z_PK");
                picture.mtripId = Database.getInt(cursor, "ZPICTURE_ZIDMTRIP");
                picture.position = Database.getInt(cursor, "ZPICTURE_ZPOSITION");
                picture.imageFileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                picture.setLongitude(Database.getDouble(cursor, "ZPICTURE_ZLONGITUDE"));
                picture.setLatitude(Database.getDouble(cursor, "ZPICTURE_ZLATITUDE"));
                picture.setDate(Database.getLong(cursor, "ZPICTURE_ZDATE"));

                picture.poiId = Database.getInt(cursor, "ZPICTURE_ZPOI");
                picture.poiShareId = Database.getInt(cursor, "ZPICTURE_ZPOIIDSHARE");
                picture.poiLocalId = Database.getString(cursor, "ZPICTURE_ZPOIIDLOCAL");
                picture.caption = Database.getString(cursor, "ZPICTURE_ZCAPTION");
                picture.copyright = Database.getString(cursor, "ZPICTURE_ZCOPYRIGHT");

                picture.alreadySuggested = (Database.getInt(cursor, "ZPICTURE_ZALREADYSUGGESTED") == 1);
                picture.isSuggest = (Database.getInt(cursor, "ZPICTURE_ZISSUGGEST") == 1);
                picture.shareId = Database.getInt(cursor, "ZPICTURE_ZIDSHARE");
                return picture;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Builds the JSON array of the pictures of mTrip POIs that still have to be shared
     */
    public static JSONArray getUnsharedPicturesJson(Database db) {
        JSONArray json = new JSONArray();
        // try-with-resources closes the cursor. A null cursor skips the loop and yields an empty
        // array.
        try (Cursor cursor = queryUnsharedPictures(db)) {
            while (cursor != null && cursor.moveToNext()) {
                Picture picture = new Picture();
                picture.position = Database.getInt(cursor, "ZPICTURE_ZPOSITION");
                picture.imageFileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                picture.setLongitude(Database.getDouble(cursor, "ZPICTURE_ZLONGITUDE"));
                picture.setLatitude(Database.getDouble(cursor, "ZPICTURE_ZLATITUDE"));
                picture.setDate(Database.getLong(cursor, "ZPICTURE_ZDATE"));
                // ZPICTURE_ZATTRACTION is the alias that queryUnsharedPictures gives to
                // zpicture.ZPOI.
                picture.pictureId = Database.getInt(cursor, "ZPICTURE_ZATTRACTION");
                picture.caption = Database.getString(cursor, "ZPICTURE_ZCAPTION");
                picture.copyright = Database.getString(cursor, "ZPICTURE_ZCOPYRIGHT");
                picture.alreadySuggested = (Database.getInt(cursor, "ZPICTURE_ZALREADYSUGGESTED") == 1);
                picture.isSuggest = (Database.getInt(cursor, "ZPICTURE_ZISSUGGEST") == 1);
                picture.shareId = Database.getInt(cursor, "ZPICTURE_ZIDSHARE");
                // Columns 0 to 2 are the joined POI's zidmtrip, zidshare and ZIDLOCAL. toJson uses
                // them to choose which POI key to send.
                json.put(picture.toJson(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)));
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return json;
    }

    public static Cursor queryUnsharedPictures(Database db) {
        // The WHERE keeps pictures linked to a POI by a positive ZPOI that have never been shared
        // (zidshare 0 or zsharedAt NULL) or were updated after their last share. It also adds the
        // stated conditions on the joined POI's ids. The caller owns the returned cursor.
        return db.query("zpicture", " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI ",
                new String[]{"ZPOI.zidmtrip", "ZPOI.zidshare", "ZPOI.ZIDLOCAL",
                        "zpicture.ZPOSITION AS ZPICTURE_ZPOSITION", "zpicture.ZPOI AS ZPICTURE_ZATTRACTION",
                        "zpicture.ZUPDATEDAT AS ZPICTURE_ZUPDATEDAT", "zpicture.ZLONGITUDE AS ZPICTURE_ZLONGITUDE",
                        "zpicture.ZLATITUDE AS ZPICTURE_ZLATITUDE", "zpicture.ZURI AS ZPICTURE_ZURI",
                        "zpicture.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME",
                        "zpicture.ZCOPYRIGHTOWNER AS ZPICTURE_ZCOPYRIGHTOWNER", "zpicture.ZCOPYRIGHT AS ZPICTURE_ZCOPYRIGHT",
                        "zpicture.ZCAPTION AS ZPICTURE_ZCAPTION", "zpicture.ZDATE AS ZPICTURE_ZDATE",
                        "zpicture.ZISSUGGEST AS ZPICTURE_ZISSUGGEST",
                        "zpicture.ZALREADYSUGGESTED AS ZPICTURE_ZALREADYSUGGESTED", "ZPICTURE.ZIDSHARE AS ZPICTURE_ZIDSHARE"},
                " zpicture.ZPOI>0  AND (ZPOI.zidmtrip<=0 AND ZPOI.zidshare<=0)  AND (  zpicture.zidshare =0  OR zpicture.zsharedAt is null  OR zpicture.zupdatedAt > zpicture.zsharedAt )",
                null, null);
    }

    public static Picture findById(Database mDatabase, int pictureId) {
        return findBy(mDatabase, null, pictureId, true);
    }


    /**
     * Finds the row position of a file name in a cursor that has an ZIMAGEFILENAME column. The
     * comparison ignores case, and the cursor is left on the matching row or at the start.
     */
    public static int positionOf(String imageFileName, Cursor cursor) {
        if (cursor == null || imageFileName == null) {
            return 0;
        }
        // An empty cursor, a null cursor or a null name all give 0. That is the same value as a
        // match on the first row, so 0 does not by itself mean "found".
        int size = cursor.getCount();
        if (size <= 0) {
            return 0;
        }
        int columnIndex = cursor.getColumnIndex("ZIMAGEFILENAME");
        // The scan runs from the last row backwards, so the highest matching position wins. For
        // example, with rows a, b, a, looking up "A" returns 2.
        cursor.moveToLast();
        String currentImageFileName = cursor.getString(columnIndex);
        if (currentImageFileName.equalsIgnoreCase(imageFileName)) {
            return cursor.getPosition();
        }

        while (cursor.moveToPrevious()) {
            currentImageFileName = cursor.getString(columnIndex);
            if (currentImageFileName.equalsIgnoreCase(imageFileName)) {
                return cursor.getPosition();
            }
        }

        return 0;
    }


    /**
     * Return true if there are any pictures registered in the database that belong to locations of the specified guide
     */
    public static boolean hasPicturesForGuide(Database mDatabase, String guideSku) {
        // Walks guide to city to POI to picture. The LEFT JOINs leave a NULL z_pk where no picture
        // exists, and "z_pk > 0" filters those rows out. LIMIT 1 stops at the first hit.
        final String sql = " SELECT zpicture.z_pk FROM zguide "
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " left join zpicture on zpoi.zidmtrip=zpicture.zpoi "
                + "where " +
                "zguide.zsku=?" +
                " AND zpicture.z_pk>0 " +
                " LIMIT 1 ";
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sql, new String[]{guideSku});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    public static String getCopyrightText(Database db, String fileName) {
        Cursor cursor = null;
        StringBuilder copyright = new StringBuilder();
        try {
            // group_concat makes this an aggregate with no GROUP BY, so SQLite returns exactly one
            // row even when no picture matches. In that case all columns are NULL and the blank
            // check below returns "".
            cursor = db.rawQuery("select  zcopyrightowner,zcopyright,zuri,"
                    + "group_concat( DISTINCT ZSOURCETYPE.ZNAME ) FROM zpicture "
                    + "LEFT join zsource on zsource.zmodelid=zpicture.zidmtrip "
                    + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                    + " WHERE "
                    + " zpicture.zimagefilename = ? ", new String[]{fileName});

            if (cursor != null && cursor.moveToFirst()) {
                // Column 1 is zcopyright. A blank licence suppresses the whole credit, including
                // the owner and sources.
                String cr = cursor.getString(1);
                if (StringUtils.isBlank(cr)) {
                    return "";
                }
                // For example, a licence "cc_by_sa", owner "Owner", a uri containing "flickr" and
                // sources "A,B" produce "cc by sa\nOwner flickr.com A,B". Sources are joined with
                // group_concat's default comma separator.
                copyright.append(cr.replace("_", " "));
                copyright.append("\n");
                copyright.append(StringUtils.nullToEmpty(cursor.getString(0)));
                copyright.append(" ");
                String uri = StringUtils.nullToEmpty(cursor.getString(2));
                // The host labels are checked in this order, so a uri containing both "wikipedia"
                // and "wikimedia" is credited to wikipedia.org.
                if (uri.toLowerCase().contains("wikipedia")) {
                    copyright.append("wikipedia.org ");
                } else if (uri.toLowerCase().contains("wikimedia")) {
                    copyright.append("wikimedia.org ");
                } else if (uri.toLowerCase().contains("flickr")) {
                    copyright.append("flickr.com ");
                }
                copyright.append(StringUtils.nullToEmpty(cursor.getString(3)));
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return copyright.toString();
    }

    public static String getHeaderCopyrightOwner(Database db) {
        Cursor cursor = null;
        try {
            // Looks at the graphic named after the sku of the first selected guide (lowest
            // zidmtrip) with "_header_img.jpg" appended. Only creative_common graphics are
            // considered.
            cursor = db
                    .rawQuery("SELECT zcopyrightowner FROM zgraphic WHERE zgraphic.ZCOPYRIGHT='creative_common' AND zgraphic.zimagefilename =" +
                            "(select zsku|| '_header_img.jpg' FROM zguide where zguide.zisselected=1 order by zidmtrip asc LIMIT 1)", null);

            if (cursor != null && cursor.moveToFirst()) {
                String copyrightOwner = cursor.getString(0);
                // A blank owner or a "-" placeholder, compared after trimming and ignoring case,
                // is treated as no owner and gives "".
                if (!StringUtils.isBlank(copyrightOwner) && !"-".equalsIgnoreCase(copyrightOwner.trim())) {
                    return copyrightOwner;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return "";
    }

    public static String getTransportMapFileName(Database db) {
        Cursor cursor = null;
        try {
            // Matches graphics whose name starts with either transport map prefix and contains the
            // selected city's sku anywhere. The sku is bound, and the LIKE wildcards are added
            // around it in SQL.
            cursor = db.query("ZGRAPHIC", new String[]{"ZIMAGEFILENAME"},
                    "(ZGRAPHIC.zimagefilename LIKE 'transport_map_jpeg%' OR ZGRAPHIC.zimagefilename LIKE 'transport_map_png%' ) " +
                            "AND ZGRAPHIC.zimagefilename LIKE '%' || ? || '%'", new String[]{CityQueries.getSelectedCitySku(db)});

            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }


    /**
     * Any type other than "graphic", compared ignoring case, updates zpicture. The id is
     * concatenated into the WHERE clause.
     */
    public static void markSynced(String type, int idMtrip, Database mDatabase) {
        ContentValues cv = new ContentValues();
        cv.put("ZISSYNC", 1);
        mDatabase.update("graphic".equalsIgnoreCase(type) ? "zgraphic" : "zpicture", "zidmtrip = " + idMtrip, cv);
    }

    public static void markSyncedByFileName(String imageFileName, Database mDatabase) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(imageFileName);
        // The same file name marks both tables. Because of the ZISSYNC != 1 condition, rows
        // already at 1 are not rewritten, and rows whose ZISSYNC is NULL do not match in SQL
        // either.
        mDatabase.execSql("update zpicture set ZISSYNC=1 where  ZISSYNC!= 1 AND ZIMAGEFILENAME=?", StringUtils.toArgs(args));
        mDatabase.execSql("update zgraphic set ZISSYNC=1 where ZISSYNC!= 1 AND ZIMAGEFILENAME=?", StringUtils.toArgs(args));
    }

    public static Cursor getUnsyncedItems(String sku, boolean preferServerImage, Database mDatabase) {

        try {
            StringBuilder sql2 = new StringBuilder();
            // The first branch lists unsynced pictures of active, non-hidden POIs in the cities of
            // the guide with this sku. When preferServerImage is set, only the picture named by
            // the POI's zpicture is joined. Otherwise every picture whose zpoi is the POI's mTrip
            // id is joined.
            sql2.append("SELECT 'picture' AS type   ,zpicture.ZIMAGEFILENAME,zpicture.ZIdMTRIP AS ZIdMTRIP , '' AS ZURI ")
                    .append(" FROM zpoi POIMTRIP ")
                    .append("       LEFT JOIN zguide ON zguide.zsku = ? ")
                    .append("       LEFT JOIN ")
                    .append("       zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip ")
                    .append((preferServerImage ? " left join zpicture on zpicture.zidmtrip=POIMTRIP.zpicture " : " left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip "))
                    .append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0  ")
                    .append("   AND zpicture.zpoi > 0 ")
                    .append(" AND POIMTRIP.zidmtrip > 0 ")
                    .append("   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip ")
                    .append("   AND POIMTRIP.zisactive = 1 ")
                    .append("   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ");
            sql2.append(" UNION ");
            // The graphic branch is not filtered by sku, so every unsynced graphic is included.
            // UNION drops duplicate rows, and the trailing ORDER BY sorts the combined result by
            // id, highest first.
            sql2.append(" SELECT  'graphic'  AS type ,ZGRAPHIC.ZIMAGEFILENAME,ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP , '' AS ZURI ")
                    .append(" FROM ZGRAPHIC ").append(" WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ").append(" ORDER BY ZGRAPHIC.ZIdMTRIP DESC; ");
            // The single sku argument binds the one placeholder in the picture branch. The caller
            // owns the cursor, and null is returned on error.
            return mDatabase.rawQuery(sql2.toString(), new String[]{sku});
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    public static boolean hasNoUnsynced(String sku, Database mDatabase) {

        // This uses the same criteria as getUnsyncedItems with preferServerImage off, but selects
        // only the id.
        String sql = "SELECT zpicture.ZIdMTRIP AS ZIdMTRIP   FROM zpoi POIMTRIP        LEFT JOIN zguide ON zguide.zsku = ? " +
                "       LEFT JOIN        zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip " +
                " left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip ";
        sql += " WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0  " +
                "   AND zpicture.zpoi > 0 " +
                " AND POIMTRIP.zidmtrip > 0 " +
                "   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip " +
                "   AND POIMTRIP.zisactive = 1 " +
                "   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 " +
                " UNION " +
                "SELECT  ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP   " +
                " FROM ZGRAPHIC  " +
                " WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ";
        try {
            // Wrapping the union in a LIMIT 1 query means at most one row is read. A positive
            // first id means something is still unsynced.
            Cursor cursor = mDatabase.rawQuery(" select * from (" + sql + ") limit 1 ", new String[]{sku});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        return false;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // True is also returned when the query fails or the cursor is null.
        return true;
    }

    public static boolean isStored(Database db, String fileName) {
        boolean stored = false;
        if (fileName != null && fileName.length() > 0) {
            Cursor cur = null;
            try {
                cur = db.query("ZPICTURE",
                        new String[]{"zidmtrip"},
                        "ZIMAGEFILENAME = ?", new String[]{fileName});
                // True only when the first zidmtrip found for the name is positive. It returns
                // false for a null or empty name, and on error.
                if (cur != null && cur.getInt(0) > 0) {
                    stored = true;
                }
            } catch (Throwable e) {
                ErrorLogger.log(e, false);
            } finally {
                CursorUtils.close(cur);
            }
            return stored;
        }
        return false;
    }

    public static int nextPosition(Database mDatabase, String imageFileName) {
        if (StringUtils.isBlank(imageFileName))
            return 0;
        Cursor cursor = null;
        int pos = 0;
        try {
            // Rows sharing this file name are sorted by ZPOSITION descending, so the first row
            // holds the highest position. For example, a highest position of 3 returns 4. When
            // there are no rows, the position is negative, or an error occurs, the method returns
            // 0.
            cursor = mDatabase.query("zpicture", new String[]{"ZPOSITION"},
                    "ZIMAGEFILENAME = ?", new String[]{imageFileName}, "ZPOSITION desc");
            if (cursor != null && cursor.moveToFirst()) {
                pos = cursor.getInt(0);
                if (pos >= 0) {
                    return ++pos;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return 0;
    }

    public static boolean isSuggested(Database db, String fileName) {
        boolean suggested = false;
        if (fileName != null && fileName.length() > 0) {
            Cursor cur = null;
            try {
                cur = db.query("ZPICTURE",
                        new String[]{"ZISSUGGEST"},
                        "ZIMAGEFILENAME = ?", new String[]{fileName});
                // Only a stored ZISSUGGEST of exactly 1 counts as suggested.
                if (cur != null && cur.getInt(0) == 1) {
                    suggested = true;
                }
            } catch (Throwable e) {
                ErrorLogger.log(e, false);
            } finally {
                CursorUtils.close(cur);
            }
            return suggested;
        }
        return false;
    }

    public static ArrayList<DownloadItem> getDownloadItems(Database db, String sku) {
        ArrayList<DownloadItem> items = new ArrayList<>();

        // Yields one row per active subject of the guide's subject configuration that has at least
        // one POI with a positive picture in the guide's city. DISTINCT collapses repeats from the
        // joins. Each DownloadItem gets an archive URL built from the city sku, the guide's source
        // configuration and the subject id, together with the subject id.
        try (Cursor cursor = db.rawQuery(
                "SELECT distinct  'https://files.example/" +
                        "export/v2/Pictures/'||zcity.zsku||'/'||zguide.zsourceconf||'/'||zsubjectconfitem.zsubject||'/pictures.zip' " +
                        ",zsubjectconfitem.zsubject " +
                        " FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                        " LEFT JOIN zsubjectconfitem ON zsubjectconfitem.zsubjectconf=zguide.zsubjectconf " +
                        " LEFT JOIN zsubject ON zsubject.zidmtrip=zsubjectconfitem.zsubject " +
                        " WHERE zguide.zsku= ? " +
                        " AND zsubject.zisactive=1 AND (" +
                        " SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip " +
                        " AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1" +
                        " ) >0 ;",
                new String[]{sku})) {
            while (cursor != null && cursor.moveToNext()) {
                items.add(new DownloadItem(cursor.getString(0), cursor.getInt(1)));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return items;
    }

    public static boolean areAllPoiPicturesDownloaded(Database mDatabase, String guideSku) {
        boolean downloaded = false;

        try {
            // The first column counts recorded 'poi_pictures' downloads for the sku. The second
            // counts subjects with pictures, using the same criteria as getDownloadItems. The sku
            // is bound twice.
            Cursor cursor = mDatabase.rawQuery("select "
                    + "(select count(zfile) from ZDATADOWNLOAD where "
                    + "ZDATADOWNLOAD.ZFILE='poi_pictures' "
                    + "AND ZDATADOWNLOAD.zsku=? ) ,"
                    + "(select count(ZSUBJECTCONFITEM.zsubject)"
                    + " from zguide"
                    + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf "
                    + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip"
                    + " where zguide.zsku=? "
                    + " AND zsubject.zisactive=1 AND ("
                    + " SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip " +
                    " AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1" +
                    " ) >0 "
                    + " )"

                    , new String[]{guideSku, guideSku});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int zsubjectFinished = cursor.getInt(0);
                        int zsubjectCount = cursor.getInt(1);
                        // For example, 3 finished downloads against 3 subjects gives true. A guide
                        // with no such subjects gives 0 >= 0, which is also true. The result stays
                        // false when there is no row or an error occurs.
                        downloaded = zsubjectFinished >= zsubjectCount;
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);

        }
        return downloaded;
    }

    /**
     * Deletes the picture files of the POIs of the given guides; skus is a quoted, comma-separated list.
     * When deleteGuideImages is set, the guide images of those skus are deleted too.
     */
    public static void deleteGuidePictureFiles(String skus, Database db, boolean deleteGuideImages) {
        new Tracer('\0');
        // skus is pasted into the SQL as it stands, so it must already be quoted and
        // comma-separated. The subquery picks every city of those guides, so the POI pictures
        // of all of them are removed.
        try (Cursor cursor = db.rawQuery("select zpicture.ZIMAGEFILENAME from zpicture  where zpoi in ( select zidmtrip from zpoi "
                + " where zcity in (  SELECT zcity.zidmtrip FROM zguide "
                + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku in ( "
                + skus + ")))", null)) {
            // Failures of File.delete are ignored, and a file that is already missing is skipped
            // silently.
            FileStorage storage = FileStorage.getInstance(db.context);
            String pictureDir = storage.picturesDir();
            while (cursor != null && cursor.moveToNext()) {
                new File(pictureDir + "/" + cursor.getString(0)).delete();
            }
            if (deleteGuideImages) {
                String imageDir = storage.getImagesFolderPath();
                // Stripping the quotes turns "'abc','def'" into abc and def. Each sku's image is
                // deleted both under its own name and with "@2x" removed.
                String[] skuList = skus.replace("'", "").split(",");
                for (String sku : skuList) {
                    String imageName = storage.getImagePath(sku);
                    new File(imageDir + "/" + imageName).delete();
                    new File(imageDir + "/" + imageName.replace("@2x", "")).delete();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Leaves the coordinates unchanged when the cache has no fresh location.
     */
    public final void updateLocationFromGps() {
        Location location = LocationCache.getInstance().getFreshLocation();
        if (location != null) {
            this.setLatitude(location.getLatitude());
            this.setLongitude(location.getLongitude());
        }
    }

    /**
     * Convert into a JSON object
     */
    private JSONObject toJson(int poiId, int poiShareId, String poiLocalId) {
        JSONObject json = new JSONObject();

        try {
            // Exactly one POI key is sent, chosen in the order mTrip id, then share id, then local
            // id. With org.json, putting a null local id removes the key instead of storing null.
            if (poiId > 0) {
                json.put("poi_id", poiId);
            } else if (poiShareId > 0) {
                json.put("user_poi_id", poiShareId);
            } else {
                json.put("poi_local_id", poiLocalId);
            }
            json.put("id", shareId);
            json.put("shared_at", sharedAt);
            json.put("created_at", createdAt);
            json.put("updated", updated);
            json.put("position", position);
            json.put("alreadySuggested", alreadySuggested);
            json.put("isSuggest", isSuggest);
            if (h()) {
                json.put("latitude", getLatitude());
                json.put("longitude", getLongitude());

            }
            json.put("date_picture", dateMillis);
            json.put("legend", caption);
            json.put("name", imageFileName);
            if (userId > 0) {
                json.put("user_id", userId);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            // Any exception makes the method return null instead of a partial object.
            return null;
        }
        return json;
    }

    @Override
    public final String toString() {
        // poiPk, imageFileName, pictureId and mtripId are shown under the labels as written.
        return poiPk + " |zimagefilename: " + imageFileName + " | zpoi : " + pictureId + " | zidmtrip: " + mtripId;
    }

    @Override
    public final void setDateRaw(long date) {
        // The raw value is kept in dateMillis because toJson sends it as date_picture.
        dateMillis = date;
        super.setDateRaw(date);
    }

    /**
     * This is the same join that queryUnsharedPictures passes to Database.query.
     */
    public static String getJoinClause() {
        return " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI ";
    }

}
