package com.velbevik.guide;

import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.model.PoiRef;
import com.velbevik.database.Database;
import com.velbevik.database.SqlFilters;
import com.velbevik.model.PeriodType;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A place (a ZPOI row): a guide POI (ZIDMTRIP), a user's shared place (ZIDSHARE) or a place only
 * on this device (ZIDLOCAL). id is the row's Z_PK, the "_id" of the POI cursors. The list and
 * trip rows also carry the visit and display values read with the place.
 */
public class Poi extends GeoPoint {
    /** The place's name in the app language, else its own name. */
    private static final String NAME_COLUMN = "coalesce(POITRANSLATION.ZNAME, ZPOI.ZNAME, '')";

    /** SQL join of a ZPOI row to the selected guide's tables that the detail projection names. */
    private static final String DETAIL_JOINS = " LEFT JOIN ZGUIDE ON ZGUIDE.ZISSELECTED=1 "
            + " LEFT JOIN ZSUBJECT ON ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP "
            + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
            + " LEFT JOIN ZCITY CITYAREA ON CITYAREA.ZIDMTRIP=ZPOI.ZCITYAREA "
            + " LEFT JOIN ZPICTURE PICTUREMTRIP ON ZPOI.ZPICTURE=PICTUREMTRIP.ZIDMTRIP "
            + " LEFT JOIN ZPICTURE PICTURELOCAL ON ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL "
            + " LEFT JOIN ZPICTURE PICTURESHARE ON ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE "
            + " LEFT JOIN ZTRIP ON ZTRIP.ZISMAIN=1 "
            + " LEFT JOIN ZVISIT ON ZVISIT.ZTRIP=ZTRIP.Z_PK AND ((ZVISIT.ZPOI>0 AND ZVISIT.ZPOI=ZPOI.ZIDMTRIP)"
            + " OR (ZVISIT.ZPOIIDSHARE>0 AND ZVISIT.ZPOIIDSHARE=ZPOI.ZIDSHARE)"
            + " OR (ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZVISIT.ZPOIIDLOCAL=ZPOI.ZIDLOCAL)) ";

    /** What findById reads, under the aliases of PoiSqlColumns' POI projections. */
    private static final String DETAIL_COLUMNS = "ZPOI.Z_PK as _id, ZPOI.ZIDMTRIP as ZA_ZIDMTRIP, ZPOI.ZIDSHARE as ZA_ZIDSHARE,"
            + " ZPOI.ZIDLOCAL as ZA_ZIDLOCAL, " + NAME_COLUMN + " as ZA_ZNAME, ZPOI.ZLATITUDE as ZA_ZLATITUDE,"
            + " ZPOI.ZLONGITUDE as ZA_ZLONGITUDE, ZPOI.ZRATING as ZA_ZRATING, ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP,"
            + " coalesce(CATEGORYTRANSLATION.ZNAME, ZCATEGORY.ZNAME, '') as ZCATEGORY_ZNAME, CITYAREA.ZNAME as ZCITYAREA_ZNAME,"
            + " ZPOI.ZCITY as ZA_ZCITY, ZPOI.ZSUBJECT as ZA_ZSUBJECT, ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP, ZSUBJECT.ZSYMBOL as ZSYMBOL,"
            + " ZPOI.ZADDRESS as ZA_ZADDRESS, ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY, ZPOI.ZPHONE as ZA_ZPHONE,"
            + " ZPOI.ZEMAIL as ZA_ZEMAIL, ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE, ZPOI.ZFAVORITE as ZA_ZFAVORITE, ZPOI.ZHIDDEN as ZA_ZHIDDEN,"
            + " ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML, " + SqlFilters.pictureColumn() + " as ZA_ZPICTURE,"
            + " ZVISIT.Z_PK as ZVISIT_Z_PK, ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER, ZVISIT.ZPERIODTYPE as ZVISIT_ZPERIODTYPE,"
            + " ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD";

    public int idMtrip;
    public int idShare;
    /** The pictures the shared POI refers to (Picture.deleteForPoi keeps only these). */
    public PoiRef[] poiRefs;
    public String localId;
    public int categoryId;
    public int cityId;
    public int subject;
    public int tripId;
    public int dayNumber;
    public int periodType;
    public int periodTypeId;
    public int orderInPeriod;
    public int order;
    public int sortOrder;
    public int rowIndex;
    public int position;
    public int rank;
    public int poiCount;
    public int visitCount;
    public int visitPk;
    public int creatorId;
    public int gate;
    public int terminal;
    public int durationMinutes;
    /** -1 for a place edited here and not yet sent. */
    public int status;
    public double duration;
    public double distance;
    public Double utcOffset;
    public boolean accommodation;
    public boolean enabled;
    public boolean checked;
    public boolean isHeader;
    public boolean hasVisit;
    public boolean hasVisits;
    public boolean hidden;
    public boolean isFavorite;
    public boolean dirty;
    public boolean uploaded;
    public String subtitle;
    public String address;
    public String municipality;
    public String cityName;
    public String cityAreaName;
    public String areaName;
    public String phone;
    public String email;
    public String userEmail;
    public String website;
    public String link;
    public String description;
    public String openingHours;
    public String entranceFee;
    public String transportInfo;
    public String bookingNumber;
    public String roomType;
    public String comment;
    public String timezone;
    public String separator;
    public String shareText;
    public String photo;
    public String yelp;
    public String imageFileName;

    public Poi() {
    }

    public Poi(int id) {
        this.id = id;
    }

    /**
     * A picture as a place on the map: its position, caption and file, with the name, symbol and
     * colours of the POI it belongs to when that POI is in the database. No picture gives an
     * empty place.
     */
    public Poi(Picture picture, Database db) {
        if (picture == null) {
            return;
        }
        setLatitude(picture.getLatitude());
        setLongitude(picture.getLongitude());
        id = picture.poiPk;
        poiId = picture.poiId;
        idShare = picture.poiShareId;
        localId = picture.poiLocalId;
        imageFileName = picture.imageFileName;
        title = picture.caption;
        final Poi place = picture.poiPk > 0 ? findById(picture.poiPk, db) : null;
        if (place != null) {
            name = place.name;
            symbol = place.symbol;
            icon = place.icon;
            mainColor = place.mainColor;
            color = place.color;
            category = place.category;
        }
    }

    public Poi(Poi other) {
        super(other.getLatitude(), other.getLongitude());
        id = other.id;
        poiId = other.poiId;
        subjectId = other.subjectId;
        category = other.category;
        name = other.name;
        title = other.title;
        symbol = other.symbol;
        icon = other.icon;
        picture = other.picture;
        categoryName = other.categoryName;
        rating = other.rating;
        mainColor = other.mainColor;
        color = other.color;
        idMtrip = other.idMtrip;
        idShare = other.idShare;
        localId = other.localId;
        categoryId = other.categoryId;
        cityId = other.cityId;
        status = other.status;
        hidden = other.hidden;
        isFavorite = other.isFavorite;
        dirty = other.dirty;
        uploaded = other.uploaded;
        subtitle = other.subtitle;
        address = other.address;
        municipality = other.municipality;
        cityName = other.cityName;
        cityAreaName = other.cityAreaName;
        phone = other.phone;
        email = other.email;
        userEmail = other.userEmail;
        website = other.website;
        description = other.description;
        imageFileName = other.imageFileName;
    }

    /**
     * Marker at the place; an animated marker starts transparent and is faded in by the caller. The
     * snippet is "id,rating,subjectId,color,symbol", as the map's tap and info window read it.
     */
    public MarkerOptions createMarkerOptions(BitmapDescriptor icon, boolean animate) {
        return new MarkerOptions().position(j()).icon(icon).title(name).alpha(animate ? 0f : 1f)
                .snippet(id + "," + rating + "," + subjectId + "," + markerColor + "," + markerIcon);
    }

    /** Address and contact lines, one per known value. */
    public String getContactInfo() {
        StringBuilder sb = new StringBuilder();
        for (String value : new String[]{address, phone, email, website}) {
            if (value != null && value.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(value.trim());
            }
        }
        return sb.toString();
    }

    /** Column of the POI projections with the place's local id. */
    public static String extraProjectionColumn() {
        return "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL";
    }

    /**
     * The entrance fee, else the place's price categories (ZPOIPRICECATEGORY) in the guide's
     * currency, one a line; empty when it has none.
     */
    public String getPrices(Database db, android.content.Context context) {
        if (entranceFee != null && !entranceFee.isEmpty()) {
            return entranceFee;
        }
        java.text.NumberFormat format = new com.velbevik.view.fragment.price.PriceFormatter(context).currencyFormat;
        StringBuilder prices = new StringBuilder();
        try (Cursor cursor = db.rawQuery("SELECT ZPRICE FROM ZPOIPRICECATEGORY WHERE ZPOI=? ORDER BY ZPRICE",
                new String[]{String.valueOf(idMtrip)})) {
            while (cursor != null && cursor.moveToNext()) {
                double price = cursor.getDouble(0);
                prices.append(prices.length() > 0 ? "\n" : "")
                        .append(format != null ? format.format(price) : String.valueOf(price));
            }
        }
        return prices.toString();
    }

    /**
     * The opening hours, else the last day the place is open (ZOPERATIONHOURS) in the user's date
     * format; empty when it has neither.
     */
    public String getOpeningHours(Database db, android.content.Context context) {
        if (openingHours != null && !openingHours.isEmpty()) {
            return openingHours;
        }
        try (Cursor cursor = db.rawQuery("SELECT max(ZENDDATE) FROM ZOPERATIONHOURS WHERE ZPOI=?",
                new String[]{String.valueOf(idMtrip)})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return android.text.format.DateFormat.getDateFormat(context).format(new Date(cursor.getLong(0) * 1000L));
            }
        }
        return "";
    }

    /** The place with row key pk, with its category, area, description and main-trip visit; null if none. */
    public static Poi findById(int pk, Database db) {
        String language = AppPreferences.getLanguageCode(db.context);
        String sql = "SELECT " + DETAIL_COLUMNS + " FROM ZPOI "
                + DETAIL_JOINS + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", language)
                + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", language)
                + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=" + SqlFilters.quote(language)
                + " WHERE ZPOI.Z_PK=? LIMIT 1";
        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pk)})) {
            return cursor != null && cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    private static Poi read(Cursor cursor) {
        Poi poi = new Poi(Database.getInt(cursor, "_id"));
        poi.idMtrip = Database.getInt(cursor, "ZA_ZIDMTRIP");
        poi.idShare = Database.getInt(cursor, "ZA_ZIDSHARE");
        poi.localId = Database.getString(cursor, "ZA_ZIDLOCAL");
        poi.poiId = poi.id;
        poi.name = Database.getString(cursor, "ZA_ZNAME");
        poi.title = poi.name;
        poi.setLatitude(Database.getDouble(cursor, "ZA_ZLATITUDE"));
        poi.setLongitude(Database.getDouble(cursor, "ZA_ZLONGITUDE"));
        poi.rating = Database.getFloat(cursor, "ZA_ZRATING");
        poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
        poi.imageFileName = poi.picture;
        poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
        poi.category = poi.categoryId;
        poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
        poi.cityAreaName = Database.getString(cursor, "ZCITYAREA_ZNAME");
        poi.cityId = Database.getInt(cursor, "ZA_ZCITY");
        poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
        if (poi.subjectId == 0) {
            poi.subjectId = Database.getInt(cursor, "ZA_ZSUBJECT");
        }
        poi.symbol = Database.getString(cursor, "ZSYMBOL");
        poi.address = Database.getString(cursor, "ZA_ZADDRESS");
        poi.municipality = Database.getString(cursor, "ZA_ZMUNICIPALITY");
        poi.phone = Database.getString(cursor, "ZA_ZPHONE");
        poi.email = Database.getString(cursor, "ZA_ZEMAIL");
        poi.website = Database.getString(cursor, "ZA_ZHOMEPAGE");
        poi.description = Database.getString(cursor, "ZDESCRIPTION_ZTEXTHTML");
        poi.isFavorite = Database.getInt(cursor, "ZA_ZFAVORITE") == 1;
        poi.hidden = Database.getInt(cursor, "ZA_ZHIDDEN") == 1;
        poi.visitPk = Database.getInt(cursor, "ZVISIT_Z_PK");
        poi.hasVisit = poi.visitPk > 0;
        poi.dayNumber = Database.getInt(cursor, "ZVISIT_ZDAYNUMBER");
        poi.periodType = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
        poi.orderInPeriod = Database.getInt(cursor, "ZVISIT_ZORDERINPERIOD");
        return poi;
    }

    /** The place of a visit, which the trip names by its place's key (ZPOI.Z_PK), or null. */
    public static Poi getByVisit(int visitPk, Database db) {
        return findById(pkByVisit(visitPk, db), db);
    }

    private static int pkByVisit(int visitPk, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ZPOI.Z_PK FROM ZVISIT JOIN ZPOI ON " + VISIT_POI_MATCH
                + " WHERE ZPOI.Z_PK=? LIMIT 1", new String[]{String.valueOf(visitPk)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Position of the place with row key pk, or null when it has none. */
    public static org.mapsforge.a.a.a_2 getLocation(int pk, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ZLATITUDE, ZLONGITUDE FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(pk)})) {
            if (cursor != null && cursor.moveToFirst()) {
                org.mapsforge.a.a.a_2 point = new org.mapsforge.a.a.a_2(cursor.getDouble(0), cursor.getDouble(1));
                return point.h() ? point : null;
            }
        }
        return null;
    }

    /** Name, in the app language when translated, of the place of a visit; null if none. */
    public static String getName(int visitPk, Database db) {
        return getPoiName(pkByVisit(visitPk, db), db);
    }

    /** Name, in the app language when translated, of the place with row key pk; null if none. */
    public static String getPoiName(int pk, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT " + NAME_COLUMN + " FROM ZPOI "
                + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(db.context))
                + " WHERE ZPOI.Z_PK=?", new String[]{String.valueOf(pk)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Subject (ZIDMTRIP of ZSUBJECT) of the place with row key pk, or -1. */
    public static int getType(int pk, Database db) {
        return queryInt("SELECT ZSUBJECT FROM ZPOI WHERE Z_PK=?", String.valueOf(pk), db);
    }

    /** Symbol of the subject of the place named name, or null. */
    public static String getIcon(String name, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ZSUBJECT.ZSYMBOL FROM ZPOI LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT"
                + " WHERE ZPOI.ZNAME=? LIMIT 1", new String[]{name})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The row key and the subject of the place whose id (ZIDMTRIP) a mtrip://poi/<id> link gives, as
     * PoiDialogFragment.showPoiDialogByMode takes them; empty when there is no such place.
     */
    public static Integer[] getPoiIds(Database db, int poiId) {
        try (Cursor cursor = db.rawQuery("SELECT Z_PK, ZSUBJECT FROM ZPOI WHERE ZIDMTRIP=? LIMIT 1",
                new String[]{String.valueOf(poiId)})) {
            return cursor != null && cursor.moveToFirst() ? new Integer[]{cursor.getInt(0), cursor.getInt(1)} : null;
        }
    }

    /** Row key of a place named name other than the one just saved (the latest), or -1. */
    public static int findIdByName(Database db, String name) {
        return queryInt("SELECT Z_PK FROM ZPOI WHERE ZNAME=? ORDER BY Z_PK DESC LIMIT 1 OFFSET 1", name, db);
    }

    /** Row key of the place with local id localId, or -1. */
    public static int loadByLocalId(Database db, String localId) {
        return queryInt("SELECT Z_PK FROM ZPOI WHERE ZIDLOCAL=? LIMIT 1", localId, db);
    }

    private static int queryInt(String sql, String arg, Database db) {
        try (Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
        }
    }

    /** Municipalities of the active, visible places of a subject in the selected guide (column 0). */
    public static Cursor getCities(Database db, int subjectId) {
        return db.rawQuery("SELECT DISTINCT ZPOI.ZMUNICIPALITY FROM ZGUIDE"
                + " JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP JOIN ZPOI ON ZPOI.ZCITY=CITY.ZIDMTRIP"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZSUBJECT=? AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1"
                + " AND ifnull(ZPOI.ZMUNICIPALITY,'')!='' ORDER BY ZPOI.ZMUNICIPALITY COLLATE NOCASE",
                new String[]{String.valueOf(subjectId)});
    }

    private static final String FAVORITES = " FROM ZPOI WHERE ZFAVORITE=1 AND ZISACTIVE=1 AND ifnull(ZHIDDEN,0)!=1";

    public static boolean hasFavorites(Database db) {
        return db.hasRows("ZPOI", "ZFAVORITE=1 AND ZISACTIVE=1 AND ifnull(ZHIDDEN,0)!=1", null);
    }

    /** The favorite places' ids: ZA_ZIDMTRIP, ZA_ZIDSHARE, ZA_ZIDLOCAL. */
    public static Cursor queryFavorites(Database db) {
        return db.rawQuery("SELECT Z_PK as _id, ZIDMTRIP as ZA_ZIDMTRIP, ZIDSHARE as ZA_ZIDSHARE, ZIDLOCAL as ZA_ZIDLOCAL" + FAVORITES, null);
    }

    /** Marks the place with row key pk as a favorite or not; true when a row changed. */
    public static boolean setFavorite(Database db, boolean favorite, int pk) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("ZFAVORITE", favorite ? 1 : 0);
        return db.update("ZPOI", "Z_PK=?", values, new String[]{String.valueOf(pk)}) > 0;
    }

    /**
     * Files the place with row key poiPk under the subject subjectId; stamp sets ZUPDATEDAT. True
     * when a row changed.
     */
    public static boolean addToSubject(int subjectId, int poiPk, boolean stamp, Database db) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("ZSUBJECT", subjectId);
        if (stamp) {
            values.put("ZUPDATEDAT", System.currentTimeMillis());
        }
        return db.update("ZPOI", "Z_PK=?", values, new String[]{String.valueOf(poiPk)}) > 0;
    }

    /** True when the user has a private place. */
    public static boolean hasPrivatePlace(Database db) {
        return db.hasRows("ZPOI", "ZISPRIVATE=1", null);
    }

    /** Places the main trip stays at (visits in an accommodation period), inside bounds when given. */
    public static ArrayList<Poi> getAccommodations(RegionBounds bounds, Database db) {
        String where = " ZTRIP.ZISMAIN=1 AND ZPERIODTYPE.ZISACCOMMODATION=1";
        if (bounds != null) {
            where += " AND ZPOI.ZLATITUDE BETWEEN " + bounds.minLatitude + " AND " + bounds.maxLatitude
                    + " AND ZPOI.ZLONGITUDE BETWEEN " + bounds.minLongitude + " AND " + bounds.maxLongitude;
        }
        ArrayList<Poi> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT ZPOI.Z_PK FROM ZTRIP JOIN ZVISIT ON ZVISIT.ZTRIP=ZTRIP.Z_PK"
                + " JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE JOIN ZPOI ON " + VISIT_POI_MATCH
                + " WHERE" + where + " ORDER BY ZVISIT.ZDAYNUMBER", null)) {
            while (cursor != null && cursor.moveToNext()) {
                Poi poi = findById(cursor.getInt(0), db);
                if (poi != null) {
                    poi.accommodation = true;
                    list.add(poi);
                }
            }
        }
        return list;
    }

    /** The first place the main trip stays at, or null. */
    public static Poi getAccommodation(Database db) {
        ArrayList<Poi> list = getAccommodations(null, db);
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean hasAccommodation(Database db) {
        return getAccommodation(db) != null;
    }

    /** Active, visible places of the selected guide inside bounds (all of them without bounds) that their subject shows on the map. */
    public static ArrayList<Poi> queryInBounds(RegionBounds bounds, Database db) {
        ArrayList<Poi> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZNAME, ZSUBJECT.ZIDMTRIP,"
                + " ZSUBJECT.ZCOLOR, ZSUBJECT.ZSYMBOL, ZPOI.ZFAVORITE FROM ZGUIDE JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP"
                + " JOIN ZPOI ON ZPOI.ZCITY=CITY.ZIDMTRIP LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT"
                + SqlFilters.subjectFilter("ZSUBJECT.ZIDMTRIP") + " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1 AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1"
                + (bounds == null ? "" : " AND ZPOI.ZLATITUDE BETWEEN " + bounds.minLatitude + " AND " + bounds.maxLatitude
                + " AND ZPOI.ZLONGITUDE BETWEEN " + bounds.minLongitude + " AND " + bounds.maxLongitude), null)) {
            while (cursor != null && cursor.moveToNext()) {
                Poi poi = new Poi(cursor.getInt(0));
                poi.setLatitude(cursor.getDouble(1));
                poi.setLongitude(cursor.getDouble(2));
                poi.name = cursor.getString(3);
                poi.subjectId = cursor.getInt(4);
                poi.markerType = poi.subjectId;
                poi.markerColor = parseColor(cursor.getString(5));
                poi.markerIcon = cursor.getString(6);
                poi.isFavorite = cursor.getInt(7) == 1;
                list.add(poi);
            }
        }
        return list;
    }

    /** Colour stored as hex text, with or without '#'; 0 when unreadable. */
    private static int parseColor(String hex) {
        if (hex == null || hex.trim().length() == 0) {
            return 0;
        }
        String value = hex.trim();
        try {
            return android.graphics.Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * After a visit of the place with row key pk was added or removed: ZUSEDINTRIP follows whether
     * a visit still names it, and ZMANUALLYDELETEDFROMTRIP records a removal by the user.
     */
    public static void updateVisitState(int pk, boolean removedByUser, Database db) {
        db.execSql("UPDATE ZPOI SET ZUSEDINTRIP=" + USED_IN_TRIP + ", ZMANUALLYDELETEDFROMTRIP=? WHERE Z_PK=?",
                new String[]{removedByUser ? "1" : "0", String.valueOf(pk)});
    }

    /** After a visit naming a guide place (ZIDMTRIP poiId) was added: its ZUSEDINTRIP follows the visits. */
    public static void updateSharedVisitState(int poiId, Database db) {
        db.execSql("UPDATE ZPOI SET ZUSEDINTRIP=" + USED_IN_TRIP + " WHERE ZIDMTRIP=? AND ZIDMTRIP>0",
                new String[]{String.valueOf(poiId)});
    }

    /**
     * The place a day of the trip starts from: the POI of the day's accommodation visit, or with
     * anyPeriod the POI of the day's first visit in period order. Null when the day has none.
     */
    public static Poi findByDay(int dayNumber, int tripPk, boolean anyPeriod, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ZPOI.Z_PK FROM ZVISIT JOIN ZPOI ON " + VISIT_POI_MATCH
                + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                + " LEFT JOIN ZGUIDE ON ZGUIDE.ZISSELECTED=1"
                + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=ZGUIDE.ZPERIODTYPECONF"
                + " AND ZPERIODTYPECONFITEM.ZPERIODTYPE=ZVISIT.ZPERIODTYPE"
                + " WHERE ZVISIT.ZTRIP=? AND ZVISIT.ZDAYNUMBER=? AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1"
                + (anyPeriod ? "" : " AND ZPERIODTYPE.ZISACCOMMODATION=1")
                + " ORDER BY ZPERIODTYPECONFITEM.ZPOSITION, ZVISIT.ZORDERINPERIOD LIMIT 1",
                new String[]{String.valueOf(tripPk), String.valueOf(dayNumber)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return findById(cursor.getInt(0), db);
            }
        }
        return null;
    }

    /**
     * Whether the place can be visited on that date: false once its operation hours ended
     * (ZOPERATIONHOURS.ZENDDATE, seconds) before the date's day. A null date, or a place with no
     * end, is available.
     */
    public boolean checkAvailability(Date date, Database db, PeriodType periodType) {
        if (date == null || idMtrip <= 0) {
            return true;
        }
        long daySeconds = DateUtils.startOfDay(date).getTime() / 1000L;
        return !db.hasRows("ZOPERATIONHOURS", "ZPOI=? AND ZENDDATE IS NOT NULL AND ZENDDATE<?",
                new String[]{String.valueOf(idMtrip), String.valueOf(daySeconds)});
    }

    /**
     * Places the accommodation with row key pk for every night of the main trip from startDay (a
     * trip start as getStartDays gives it) to the trip's end: its accommodation visits are
     * replaced by one a night, at least one. Nothing happens without a main trip or an
     * accommodation period in the guide.
     */
    public static boolean updateAccommodation(int pk, long startDay, boolean track, Database db) {
        Trip trip = Trip.getMainTrip(db);
        int periodType = TripValidator.getAccommodationPeriodId(db);
        if (trip == null || trip.pk <= 0 || periodType <= 0) {
            return false;
        }
        String key = String.valueOf(pk);
        db.delete("ZVISIT", "ZTRIP=? AND ZPERIODTYPE=? AND ((ZPOI>0 AND ZPOI=(SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?))"
                + " OR (ZPOIIDSHARE>0 AND ZPOIIDSHARE=(SELECT ZIDSHARE FROM ZPOI WHERE Z_PK=?))"
                + " OR (ifnull(ZPOIIDLOCAL,'')!='' AND ZPOIIDLOCAL=(SELECT ZIDLOCAL FROM ZPOI WHERE Z_PK=?)))",
                new String[]{String.valueOf(trip.pk), String.valueOf(periodType), key, key, key});
        long nights = Math.max(1L, Math.round(DateUtils.daysBetween(startDay, trip.getEndDays())));
        boolean added = true;
        for (int day = 1; day <= nights; day++) {
            added &= TripVisit.appendVisit(pk, day, periodType, trip.pk, track, db);
        }
        return added;
    }

    /** A place a user created, as the server sends it (user_pois). */
    public static Poi fromJson(JSONObject json) {
        Poi poi = new Poi();
        poi.idShare = json.optInt("id");
        poi.localId = json.optString("id_local");
        poi.name = json.optString("name");
        poi.setLatitude(json.optDouble("latitude", 0));
        poi.setLongitude(json.optDouble("longitude", 0));
        poi.address = json.optString("address");
        poi.municipality = json.optString("municipality");
        poi.phone = json.optString("phone");
        poi.email = json.optString("email");
        poi.website = json.optString("website");
        poi.categoryId = json.optInt("category_id");
        poi.subjectId = json.optInt("subject_id");
        poi.cityId = json.optInt("city_id");
        poi.creatorId = json.optInt("user_id");
        return poi;
    }

    /**
     * Writes a place a user created into ZPOI, active and private, keyed by its share id, else its
     * local id: an existing row is updated, else one is inserted. False without either id.
     */
    public static boolean save(Poi poi, Database db) {
        boolean shared = poi.idShare > 0;
        if (!shared && (poi.localId == null || poi.localId.isEmpty())) {
            return false;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        if (shared) {
            values.put("ZIDSHARE", poi.idShare);
        }
        values.put("ZIDLOCAL", poi.localId);
        values.put("ZNAME", poi.name);
        values.put("ZLATITUDE", poi.getLatitude());
        values.put("ZLONGITUDE", poi.getLongitude());
        values.put("ZADDRESS", poi.address);
        values.put("ZMUNICIPALITY", poi.municipality);
        values.put("ZPHONE", poi.phone);
        values.put("ZEMAIL", poi.email);
        values.put("ZHOMEPAGE", poi.website);
        values.put("ZCATEGORY", poi.categoryId);
        values.put("ZSUBJECT", poi.subjectId);
        values.put("ZCITY", poi.cityId);
        values.put("ZUSERID", poi.creatorId);
        values.put("ZISACTIVE", 1);
        values.put("ZISPRIVATE", 1);
        values.put("ZHIDDEN", 0);
        String[] key = {shared ? String.valueOf(poi.idShare) : poi.localId};
        return db.update("ZPOI", shared ? "ZIDSHARE=?" : "ZIDLOCAL=?", values, key) > 0 || db.insert("ZPOI", values) > 0;
    }

    /**
     * The place form's save: writes the row as save(Poi, Database) does, then applies the form's
     * choices to it: keepVisibility stores the poi's hidden flag, stamp sets ZUPDATEDAT (and
     * ZCREATEDAT for a new place), and active stores ZISACTIVE.
     */
    public static boolean save(Poi poi, boolean isNew, boolean keepVisibility, boolean stamp, boolean active, Database db) {
        if (!save(poi, db)) {
            return false;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        if (keepVisibility) {
            values.put("ZHIDDEN", poi.hidden ? 1 : 0);
        }
        if (stamp) {
            long now = System.currentTimeMillis();
            values.put("ZUPDATEDAT", now);
            if (isNew) {
                values.put("ZCREATEDAT", now);
            }
        }
        values.put("ZISACTIVE", active ? 1 : 0);
        boolean shared = poi.idShare > 0;
        String[] key = {shared ? String.valueOf(poi.idShare) : poi.localId};
        return db.update("ZPOI", shared ? "ZIDSHARE=?" : "ZIDLOCAL=?", values, key) > 0;
    }

    /** The places the user created (ZISPRIVATE=1), with the fields fromJson reads. */
    public static JSONArray toJsonArray(Database db) {
        JSONArray array = new JSONArray();
        try (Cursor cursor = db.rawQuery("SELECT ZIDSHARE, ZIDLOCAL, ZNAME, ZLATITUDE, ZLONGITUDE, ZADDRESS, ZMUNICIPALITY,"
                + " ZPHONE, ZEMAIL, ZHOMEPAGE, ZCATEGORY, ZSUBJECT, ZCITY FROM ZPOI WHERE ZISPRIVATE=?", new String[]{"1"})) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                if (cursor.getInt(0) > 0) {
                    json.put("id", cursor.getInt(0));
                }
                json.put("id_local", cursor.getString(1));
                json.put("name", cursor.getString(2));
                json.put("latitude", cursor.getDouble(3));
                json.put("longitude", cursor.getDouble(4));
                json.put("address", cursor.getString(5));
                json.put("municipality", cursor.getString(6));
                json.put("phone", cursor.getString(7));
                json.put("email", cursor.getString(8));
                json.put("website", cursor.getString(9));
                json.put("category_id", cursor.getInt(10));
                json.put("subject_id", cursor.getInt(11));
                json.put("city_id", cursor.getInt(12));
                array.put(json);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, false);
        }
        return array;
    }

    /** A visit row names the ZPOI row by one of its three ids. */
    private static final String VISIT_POI_MATCH = " ((ZVISIT.ZPOI>0 AND ZPOI.ZIDMTRIP=ZVISIT.ZPOI)"
            + " OR (ZVISIT.ZPOIIDSHARE>0 AND ZPOI.ZIDSHARE=ZVISIT.ZPOIIDSHARE)"
            + " OR (ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZPOI.ZIDLOCAL=ZVISIT.ZPOIIDLOCAL)) ";

    /** 1 when a visit names the ZPOI row being updated, else 0. */
    private static final String USED_IN_TRIP = "(CASE WHEN EXISTS (SELECT 1 FROM ZVISIT WHERE"
            + " (ZPOI.ZIDMTRIP>0 AND ZVISIT.ZPOI=ZPOI.ZIDMTRIP) OR (ZPOI.ZIDSHARE>0 AND ZVISIT.ZPOIIDSHARE=ZPOI.ZIDSHARE)"
            + " OR (ifnull(ZPOI.ZIDLOCAL,'')!='' AND ZVISIT.ZPOIIDLOCAL=ZPOI.ZIDLOCAL)) THEN 1 ELSE 0 END)";
}
