/*
 * Reads ancillary service records, such as flight, transfer and insurance links, from the local
 * database and shapes them for display. Most query helpers join ZANCILLARY to its group links
 * through ZGROUPANCILLARY, to the main voyage and to the user's own group, all selecting the
 * aliased column set from buildAncillaryColumns. readAncillary then turns one such row into an
 * AncillaryItem, picking a translated name and URL for the app language and filling URL
 * placeholders through fillUrlTemplate. importAncillaries replaces a group's stored ancillaries
 * from JSON, and loadAncillary fills the small AncillaryInfo value with name, color and symbol.
 */
package com.velbevik.guide;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.provider.BaseColumns;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.database.JournalDao;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.dao.model.relation.GroupAncillary;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

final public class AncillaryInfo {



    /**
     * Color int parsed from ZANCILLARY.zcolor by loadAncillary, or 0 when the stored value is
     * empty or shorter than two characters.
     */
    public int color;
    public String symbol;
    public String name;
    public int ancillaryId;

    /**
     * Only ancillaryId is compared, so two instances with different names or colors are equal when
     * they share an id.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AncillaryInfo && ancillaryId == ((AncillaryInfo) obj).ancillaryId;
    }

    /**
     * Returns a scalar subquery that needs zvoyage in the enclosing query; it yields the first
     * ancillary of the given type for the voyage's group as id, name, translations JSON, symbol
     * and URL joined by ---###---. Nulls in the last three become a single space so part positions
     * stay fixed, but a null name makes the whole SQL concatenation NULL. The type text is placed
     * inside the quotes as given. readAncillaryFromColumn splits the result back apart.
     */
    public static String buildGroupAncillaryDetailSubquery(String type) {
        return " ( select  zancillary.zidmtrip " +
                " ||'---###---' || zancillary.zname " +
                " ||'---###---' || coalesce(zancillary.ZTRANSLATIONS,' ') " +
            " ||'---###---' || coalesce(zancillary.zsymbol,' ') " +
              " ||'---###---' || coalesce(ZANCILLARY.ZURL,' ') " +
                " from ZGROUPANCILLARY " +
                " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                " where  zancillary.ztype='" + type + "' " +
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID " +
                " limit 1 ) ";
    }

    /**
     * Same group lookup as the detail subquery but yields only the ancillary id; it also needs
     * zvoyage in scope.
     */
    public static String buildGroupAncillaryIdSubquery(String type) {
        return " ( select  zancillary.zidmtrip " +
                " from ZGROUPANCILLARY " +
                " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                " where  zancillary.ztype='" + type + "' " +
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID " +
                " limit 1 )";
    }

    /**
     * Collects transport-related ancillaries of the main voyage's group keyed by ancillary_type,
     * so when several rows share a type the last one read replaces earlier ones.
     * airport_parking_rental is kept only when destination_id is positive and equals the earliest
     * plane or private-flight destination of the main voyage; every other type passes through the
     * else 1==1 branch. template is handed to readAncillary as the ---destination--- text, and on
     * error the entries collected so far are returned.
     */
    public static HashMap<String, AncillaryItem> getTransportAncillaries(String template, int destination_id, Database db) {
        HashMap<String, AncillaryItem> ancillaries = new HashMap<>();

        try (Cursor cur = db.rawQuery("select " + buildAncillaryColumns(false) + " from zvoyage  " +
               " left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid " +
               " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                buildUserGroupJoin(db.context) +
                " where  zvoyage.zismain=1 " +
                " AND zancillary.ztype in('airport_transfer', 'baggage_insurance', 'airport_lounge', 'car_service', 'car_service_lyft', 'car_service_uber', 'airport_parking_rental', 'flight_delay_prediction')" +
                " and case when zancillary.ztype ='airport_parking_rental' then " +
                + destination_id + ">0 and "+ destination_id + " =  (select zdestinations.zidmtrip  from zvoyage  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1 " +
                "    where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  AND zdestinations. ztransport_type in (  'Plane'  , 'Private Flight')  ORDER BY  zdestinations.zstartdate asc   limit 1 ) " +
                " else 1==1 end ", null))
        {
            while (cur != null && cur.moveToNext()) {
                AncillaryItem item = readAncillary(template, cur, db);
                ancillaries.put(item.ancillary_type, item);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return ancillaries;

    }

    /**
     * Picks one ancillary of the given type from the current travel group, or from the user's own
     * group when there is no main voyage; CURRENT_TRAVEL_GROUP_ID and USER_GROUP_ID are result
     * aliases from buildAncillaryColumns reused in WHERE and ORDER BY. With addUserGroup, the
     * travel group falls back to the group of the highest-id voyage. Travel-group rows sort first
     * and only the first row is read; no match or an error gives null.
     */
    public static AncillaryItem getGroupAncillary(String type, boolean addUserGroup, Database db) {
        try (Cursor cur = db.rawQuery("select " + buildAncillaryColumns(addUserGroup) + " from ZGROUPANCILLARY  " +
                " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                buildVoyageJoin(db.context) +
                " where  zancillary.ztype = '" + type + "' " +
                " AND ZGROUPANCILLARY.zgroupid>0 " +
                " AND ( ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID" +
                " or ZGROUPANCILLARY." +
                "zgroupid =" +
                "USER_GROUP_ID " +
                "and ifnull(zvoyage.zidmtrip,-1)<1 ) " +
                " order by " +
                "" +
                " case when CURRENT_TRAVEL_GROUP_ID>0 and ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID then 1 else 0 end desc ", null)) {

            if (cur != null && cur.moveToFirst()) {
                return readAncillary("", cur, db);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * Parses a string built by the detail subquery. For "12---###---Taxi---###---
     * ---###---car---###--- ", id is 12, the blank translations part is skipped so name falls back
     * to Taxi, symbol is car and url is a single space. A non-numeric id or fewer than three parts
     * throws, which is logged and gives null.
     */
    public static AncillaryItem readAncillaryFromColumn(String column, Cursor cur, Context context) {
        try {
            int ancillary_column_index = cur.getColumnIndex(column);
            if (ancillary_column_index == -1)
                return null;

            String ancillary_value = StringUtils.nullToEmpty(cur.getString(ancillary_column_index));

            if (StringUtils.isEmpty(ancillary_value))
                return null;

            String[] parts = ancillary_value.split("---###---");

            AncillaryItem item = new AncillaryItem();
            item.id = Integer.valueOf(parts[0]);
            String lang = AppPreferences.getInstance(context).locale.getLanguage();
            if (!StringUtils.isEmpty(lang)) {
                String json = StringUtils.nullToEmpty(parts[2]);
                // optString returns an empty string when the language key is missing, which sends
                // the name to the fallback below.
                if (!StringUtils.isBlank(json))
                    item.name = new JSONObject(json).optString(lang);
            }

            if (StringUtils.isEmpty(item.name)) {
                item.name = StringUtils.nullToEmpty(parts[1]);
            }

            if(parts.length>3){
                item.symbol=StringUtils.nullToEmpty(parts[3]);
            }

            if(parts.length>4){
                item.url=StringUtils.nullToEmpty(parts[4]);
            }

            return item;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns an empty string for a non-positive id, for no matching row or on error; destination
     * is the text encoded into the ---destination--- placeholder.
     */
    public static String getAncillaryUrl(String destination, int ancillary_id, Database db) {
        if (ancillary_id <= 0) return "";
        try (Cursor cur = db.rawQuery(" SELECT" + AncillaryInfo.buildAncillaryColumns(false) + " FROM ZANCILLARY " + buildVoyageJoin(db.context) + " WHERE  ZANCILLARY.zidmtrip=" + ancillary_id, null)) {

            if (cur != null && cur.moveToFirst()) {
                AncillaryItem ancillary = AncillaryInfo.readAncillary(destination, cur, db);
                return ancillary.url;
            }
        } catch (Throwable e1) {
            ErrorLogger.log(e1, false);
        }
        return "";
    }

    /**
     * The group's existing links are deleted first, even when list is null or empty. Each element
     * is mapped to an AncillaryItem, marked imported and saved, and linked to the group only when
     * group_id is positive; a bad element is logged and skipped. The loop stops early once control
     * reports it is no longer running, and flush is called once after it ends.
     */
    public static void importAncillaries(JSONArray list, int group_id, SyncControl control, Database db) {

        GroupAncillaryQueries.deleteByGroup(group_id, db);

        for (int i = 0; list != null && i < list.length() && (control == null || control.isRunning()); ++i) {
            try {
                AncillaryItem item = JournalDao.getMapper().readValue(list.optString(i, ""), AncillaryItem .class);
                item.imported = true;
                DaoFactory.getInstance(db.context).save(item, false);
                if (group_id > 0) {
                    DaoFactory.getInstance(db.context).save(new GroupAncillary(group_id, item), false);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }

        try {
            DaoFactory.getInstance(db.context).flush();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Builds an in-memory cursor with an _id column, so a failed query still returns a cursor,
     * with whatever rows were added before the error. Ancillaries come from the main voyage's
     * group, or from the user's group when there is no main voyage. Rows with a user sort first,
     * then by the chained CASE terms: flights scores 1 in the first term while every other type
     * scores 10, so flights come before accommodation, then car_rental, airport_transfer and
     * insurance, and the remaining types keep no set order.
     */
    public static Cursor getGroupAncillaryCursor(Database db) {
        MatrixCursor mm = new MatrixCursor(new String[]{
                BaseColumns._ID,
                "url",
                "ancillary_type",
                "title",
                "icon",
        });

        try (Cursor cur = db.rawQuery("select " + buildAncillaryColumns(false) + " from zgroupinfo  " +
                " left join zvoyage on zvoyage.zismain=1  " +
                buildUserGroupJoin(db.context) +
                " LEFT JOIN ZGROUPANCILLARY ON case when ifnull(zvoyage.zidmtrip,-1)==-1 then ZGROUPANCILLARY.zgroupid = groupinfouser.zgroupid else ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  end " +
                " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  where  ( (zgroupinfo.zgroupid>0 and zvoyage.ZGROUPID>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or ifnull(zvoyage.zidmtrip,-1)== -1 and zgroupinfo.zuser=" + AppPreferences.getAccountShareId(db.context) + "  ) AND    zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others') order by  ifnull(zgroupinfo.zuser,-1) desc, case when zancillary.ztype='flights'  then 1 else 10 end asc " +
                " ,case when zancillary.ztype='accommodation'  then 2 else 10 end asc " +
                " ,case when zancillary.ztype='car_rental'  then 3 else 10 end asc " +
                " ,case when zancillary.ztype='airport_transfer'  then 4 else 10 end asc " +
                " ,case when zancillary.ztype='insurance'  then 5 else 10 end asc ", null)) {

            while (cur != null && cur.moveToNext()) {
                AncillaryItem item = readAncillary("", cur, db);
                mm.addRow(new Object[]{
                        item.id,
                        item.url,
                        item.ancillary_type,
                        item.name,
                        item.symbol});
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return mm;
    }

    /**
     * Expects the columns from buildAncillaryColumns. Translated name and URL are taken from JSON
     * keyed by language code, falling back to the base columns when the result is empty.
     * Placeholders are filled whenever a URL exists, independent of ZA_ZURLISTEMPLATE. Malformed
     * translation JSON throws JSONException to the caller.
     */
    private static AncillaryItem readAncillary(String template, Cursor cur, Database db) throws JSONException {
        AncillaryItem ancillary = new AncillaryItem();

        String lang = AppPreferences.getInstance(db.context).locale.getLanguage();
        if (!StringUtils.isEmpty(lang)) {
            String json = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZTRANSLATIONS"));
            if (!StringUtils.isEmpty(json))
                ancillary.name = new JSONObject(json).optString(lang);
            json = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZURLTRANSLATIONS"));
            if (!StringUtils.isEmpty(json))
                ancillary.url = new JSONObject(json).optString(lang);
        }
        if (StringUtils.isEmpty(ancillary.name)) {
            ancillary.name = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZNAME"));
        }

        if (StringUtils.isEmpty(ancillary.url)) {
            ancillary.url = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZURL"));
        }

        ancillary.affiliateId = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZAFFILIATE_ID"));
        ancillary.affiliateSubId = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZAFFILIATE_SUB_ID"));
        String corporate_id = null, office_id = null;

        // ZCORPORATEID_ZCORPORATEID holds office id first and corporate id second, which is why
        // cor[0] goes to office_id.
        String corpInfo = StringUtils.nullToEmpty(Database.getString(cur, "ZCORPORATEID_ZCORPORATEID"));
        if (!StringUtils.isEmpty(corpInfo)) {
            String[] cor = corpInfo.split("---###---");
            if (cor.length > 1) {
                office_id = cor[0];
                corporate_id = cor[1];
            }
        }

        if (!StringUtils.isEmpty(ancillary.url))
            ancillary.url = fillUrlTemplate(ancillary
                    .url, ancillary.affiliateId, ancillary.affiliateSubId, lang, template, Currency.loadCurrencyFromPrefs(db), corporate_id, office_id, db.context);

        ancillary.ancillary_type = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZTYPE"));
        ancillary.symbol = StringUtils.nullToEmpty(Database.getString(cur, "ZA_ZSYMBOL"));
        ancillary.urlIsTemplate = Database.getInt(cur, "ZA_ZURLISTEMPLATE") == 1 ? true : false;
        return ancillary;
    }


    /**
     * Column 0 is the name expression built over the translation for the app language and the base
     * name, column 1 the color and column 2 the symbol. A color string Color.parseColor cannot
     * read throws, which is caught here and makes the method return null.
     */
    public static AncillaryInfo loadAncillary(int ancillary_id, Database db) {
        try (Cursor cur = db.rawQuery(" SELECT " + PoiSqlColumns.coalesceTwo("ANCILLARYTRANSLATION.zname", "ZAncillary.zname") + ", ZAncillary.zcolor, ZAncillary.zsymbol " + " FROM ZAncillary " +
                " left join zguide on zguide.zisselected=1 " + " left join ZTRANSLATION ANCILLARYTRANSLATION on " + " ANCILLARYTRANSLATION.ZMODELTYPE='ancillary' " + " and zancillary.zidmtrip=ANCILLARYTRANSLATION.ZMODELID " + " and ANCILLARYTRANSLATION.zlanguage= " + SqlFilters.quote(AppPreferences.getLanguageCode(db.context)) + " WHERE " + " ZANCILLARY.zidmtrip=" + ancillary_id, null)) {

            if (cur != null && cur.moveToFirst()) {

                AncillaryInfo ancillary = new AncillaryInfo();

                String color = cur.getString(1);
                String symbol = cur.getString(2);
                ancillary.symbol = StringUtils.isEmpty(symbol) ? "" : symbol;
                ancillary.color = !StringUtils.isEmpty(color) && color.length() >= 2 ? Color.parseColor(color) : 0;
                ancillary.ancillaryId = ancillary_id;
                ancillary.name = cur.getString(0);

                return ancillary;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }
    /**
     * Supplies the zvoyage and groupinfouser aliases that the buildAncillaryColumns expressions
     * refer to.
     */
    private static String buildVoyageJoin(Context context){
        return " left join zvoyage " +
                "on zvoyage.zismain = 1 "+
                buildUserGroupJoin(context);
    }

    private static String buildUserGroupJoin(Context context){
        return " left join zgroupinfo groupinfouser " +
                "on  groupinfouser.zuser = "+AppPreferences.getAccountShareId(context);
    }
    /**
     * Every query using these columns must have zancillary, zvoyage and groupinfouser in scope;
     * the ZA_ aliases are the names readAncillary reads. The contacts column prefers the voyage
     * group's contacts and falls back to the user group's.
     */
    private static String buildAncillaryColumns(boolean addUserGroup) {
        return
                " zancillary.zidmtrip as  ZA_ZIDMTRIP, " +
                        " zancillary.ZURLTRANSLATIONS as  ZA_ZURLTRANSLATIONS" +
                        " , ZANCILLARY.ZURL as  ZA_ZURL, " +
                        " zancillary.ZTRANSLATIONS as " +
                        " ZA_ZTRANSLATIONS,  zancillary.ZNAME " +
                        "as  ZA_ZNAME, " +
                        " zancillary.ZURLISTEMPLATE as  ZA_ZURLISTEMPLATE,  zancillary.ZAFFILIATE_ID as  ZA_ZAFFILIATE_ID,  zancillary.ZAFFILIATE_SUB_ID as " +
                        " ZA_ZAFFILIATE_SUB_ID,  zancillary.ZTYPE as " +
                        " ZA_ZTYPE,  zancillary.ZSYMBOL as  ZA_ZSYMBOL" +
                        (addUserGroup ? ",  (coalesce(zvoyage.zgroupid,(  SELECT zvoyage.ZGROUPID " +
                        "             FROM zvoyage " +
                        "           order by zvoyage.zidmtrip desc limit 1) )) " :",zvoyage.zgroupid") + " AS CURRENT_TRAVEL_GROUP_ID" +
                        " , " +
                        " groupinfouser.zgroupid  " +
                        " AS USER_GROUP_ID " +
                        ",(       " +
                        "    SELECT " +
                        " coalesce(GROUPINFO.ZOFFICEID,' ') " +
                        " ||'---###---' || coalesce(GROUPINFO.ZCORPORATEID,' ') " +
                        "    " +
                        "         FROM ZGROUPINFO GROUPINFO " +
                        "           WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid  " +
                        "  " +
                        "         LIMIT 1  ) AS  ZCORPORATEID_ZCORPORATEID " +
                        ", coalesce((       " +
                        "    SELECT  GROUPINFO.ZGROUPCONTACTS " +
                        "   " +
                        "         FROM ZGROUPINFO GROUPINFO " +
                        "           WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid  " +
                        "  " +
                        "         LIMIT 1  ), groupinfouser.ZGROUPCONTACTS)  as " +
                        " ZGROUPINFO_ZGROUPCONTACTS";
    }

    /**
     * Replaces ---name--- placeholders in order. For
     * "book?lang=---language---&to=---destination---" with an empty language and destination "New
     * York", the result is "book?lang=en&to=New+York", since URLEncoder encodes a space as a plus
     * sign. A missing currency removes its placeholder, and an encoding failure leaves the
     * destination empty.
     */
    private static String fillUrlTemplate(String url, String affiliate_id, String affiliate_sub_id, String language, String destination, Currency currency, String corporate_id, String office_id, Context context) {
        if (StringUtils.isEmpty(url) )
            return url;

        ItemDetails user = AppPreferences.getInstance(context).getAccount(context);

        // Each user placeholder gets the value of one account getter, or an empty string when that
        // getter returns null.
        url = url.replace("---user_email---", StringUtils.nullToEmpty(user.getImageUrl(context)))
                .replace("---user_firstname---", StringUtils.nullToEmpty(user.getWebsite(context)))
                .replace("---user_lastname---", StringUtils.nullToEmpty(user.getPhone(context)))
                .replace("---phone---", StringUtils.nullToEmpty(user.getIconUrl(context)));

        if (currency != null && !StringUtils.isEmpty(currency.name))
            url = url.replace("---currency---", currency.name);
        else
            url = url.replace("---currency---", "");

        String encoded_destination = "";
        try {
            encoded_destination = StringUtils.isEmpty(destination) ? "" : URLEncoder.encode(destination, "utf-8");
        } catch (Exception e) {
        }

        url = url.replace("---acid---", StringUtils.nullToEmpty(corporate_id))
                .replace("---aoid---", StringUtils.nullToEmpty(office_id))
                .replace("---affiliate_id---", StringUtils.nullToEmpty(affiliate_id))
                .replace("---affiliate_sub_id---", StringUtils.nullToEmpty(affiliate_sub_id))
                .replace("---language---", StringUtils.defaultIfEmpty(language, "en"))
                .replace("---destination---", encoded_destination)
                .replace("---platform---", "android");

        return url;
    }


}
