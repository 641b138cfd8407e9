/*
 * Reads the guide-wide settings the app runs with from one SQLite query and maps its single result
 * row onto a GuideConfig. loadConfig picks the selected guide, or else the guide of type 'app',
 * and derives flags, counts, languages and two currencies through correlated subqueries on that
 * zguide row. Missing values get defaults in Java (1000 for maxDistance, "en" for the default
 * language), and the genius flag needs a second check through CategoryQuery. Any failure is logged
 * and yields null, as does a query with no row.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

public final class GuideConfig {
    /**
     * True when the guide enables the city filter or the city-area filter; loadConfig derives it
     * from both columns.
     */
    public boolean hasCityFilter;
    public boolean hasAccommodation;
    public boolean hasStreetNames;
    public boolean hasStationNames;
    /**
     * Read from ZAR_MAX_DISTANCE; a value of zero or less is replaced by 1000.
     */
    public int maxDistance;
    public boolean hasGenius;
    public int pictureCount;
    public String defaultLanguage;
    /**
     * Code of the language joined as LANGUAGE: the user-flagged language when this guide's
     * language configuration includes its code, otherwise the guide's default language.
     */
    public String userLanguage;
    public boolean hasCityAreaFilter;
    /**
     * Currency whose name matches the chosen currency code, with the USD row as fallback;
     * dbCurrency is instead the currency of a city of region type 'city' in this guide.
     */
    public Currency localCurrency;
    public Currency dbCurrency;
    

    /**
     * Returns null when the query throws, the cursor is null or no guide row matches, so callers
     * must handle null. The whole statement has exactly one placeholder, in the local-currency
     * subquery, so the argument array must keep exactly one value.
     */
    public static GuideConfig loadConfig(Database db) {

        // Scalar subquery giving the id of the first subject reached through the guide's
        // period-type configuration that passes the accommodation filter, or NULL when none does;
        // only whether it is above zero is used.
        String fieldAccommodation = "("//
                + " SELECT "//
                + "  ZSUBJECT.ZIDMTRIP "//
                + " from ZPERIODTYPECONFITEM "//
                + " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype "//
                + " LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype "//
                + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject "//
                + " WHERE  ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF "//
                + "    AND " + GuideSubject.getAccommodationPeriodFilter()//
                + ") as HAS_ACCOMMODATION ";
        try {
            // Separator placed between the five currency columns so the concatenated value can be
            // split back into its parts.
            final String DELIM = "---###---";
            
            String fieldLocalCurrency;
            String locale;
            {
                // In SQLite, || with any NULL operand yields NULL, so a currency row missing its
                // long name, symbol or rate gives a NULL for the whole value.
                String s = " ("//
                        + "SELECT  "//
                        + "zcurrency.zname || '"+DELIM+"' " // 0
                        + " || zcurrency.zlongname || '"+DELIM+"' "//1
                        + " || zcurrency.zsymbol || '"+DELIM+"' "//2
                        + " || zcurrency.zrate || '"+DELIM+"' "//3
                        + " || zcurrency.zidmtrip"; //4
                // Currency code from the default locale; it serves only as the default when the
                // 'currencyKey' preference is read.
                locale = ToastUtils.getCurrency(Locale.getDefault()).getCurrencyCode();
                locale = AppPreferences.getInstance(db.context).getString("currencyKey", locale);
                
                // Matches the chosen code or USD; the CASE gives USD 0 and any other name 1, and
                // with desc the other name sorts first, so USD is used only when the chosen code
                // has no row. Example: with 'EUR' and both rows present, EUR comes back.
                s +=" FROM zcurrency "
                    + " WHERE "
                    + " zcurrency.zname=?" 
                    + " or zcurrency.zname='USD'"                    
                    + " order by case when  zcurrency.zname='USD' then 0 else 1 end desc "
                    + " LIMIT 1"
                    + ") as  LOCAL_CURRENCY";
                fieldLocalCurrency = s;
            }
            
            
            // Outer rows are guides with zisselected=1 plus the 'app' guide; the CASE gives 'app'
            // 0 and others 1 and sorts desc, so a selected guide wins and 'app' is the fallback.
            // LANGUAGEDEFAULT's ON clause reads as (item present and language matches it) or (item
            // language null and language is the 'app' guide's default), since AND binds tighter
            // than OR. LANGUAGE then becomes the user-flagged language if its code is in this
            // guide's configuration, otherwise LANGUAGEDEFAULT.
            String fields = " SELECT "//
                    + " LANGUAGE.ZCODE AS USER_NEW_LANGUAGE"//
                    + "," + fieldAccommodation //
                    + ", ( SELECT Z_pk FROM ZSTATIONNAME" //
                    + " LEFT JOIN zcity ON zcity.zidmtrip=ZSTATIONNAME.zcity " //
                    + " WHERE " //
                    + " zguide.zidmtrip=zcity.zguide " //
                    + " AND ifnull(ZSTATIONNAME. zname , '') != '' " //
                    + " LIMIT 1 ) AS HAS_ST_NAME " //
                    + ", ( SELECT ZKEY FROM ZSTREETNAME " //
                    + " LEFT JOIN zcity ON zcity.zidmtrip=ZSTREETNAME.zcity " //
                    + " WHERE  zguide.zidmtrip=zcity.zguide " //
                    + " AND ifnull( ZSTREETNAME.zname , '') != '' " //
                    + " LIMIT 1 ) AS HAS_STR_NAME "//
                    + ", zguide.ZHASCITYAREAFILTER AS HASCITYAREAFILTER " //
                    + ",zguide.ZHASCITYFILTER AS HASCITYFILTER" //
                    + ",zguide.ZAR_MAX_DISTANCE AS AR_MAX_DISTANCE " //
                    + ",zguide.ZHASGENIUS AS HASGENIUS" //
                    + ",(select count(ZPOI.zidmtrip) FROM ZPOI WHERE  zpoi.zcity IN (SELECT zc.zidmtrip FROM zcity zc WHERE zc.zguide=zguide.zidmtrip)  AND ifnull(zpoi.zpicture,'')!='' ) AS PICTURE_COUNT " //
                    + ",zguide.zname AS zguide_zname " //
                    + ",zguide.ZSKU AS zguide_sku " //
                    + ",  (" //
                    + "  SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM " //
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "//
                    + " where  ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " //
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF in (zguide.ZLANGUAGECONF, (select g.ZLANGUAGECONF from zguide g where g.zguidetype = 'app' limit 1)) " //
                    + " and ifnull(LANGUAGEDEFAULT.zcode,'')!='' order by case when ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF then 0 else 1 end limit 1 )  as DEFAULT_LANG "//
                    + "," + fieldLocalCurrency //
                    + ", (" //  
                    + "SELECT  " //  
                    + "zcurrency.zname || '"+DELIM+"' "//0
                    + " || zcurrency.zlongname || '"+DELIM+"' "//1
                    + " || zcurrency.zsymbol || '"+DELIM+"' "//2
                    + " || zcurrency.zrate || '"+DELIM+"' " //3
                    + " || zcurrency.zidmtrip " //4
                    + "FROM zregiontype" //
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "//
                    + "AND zregiontype.zidmtrip=zcity.zregiontype " //
                    + " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency" //
                    + " WHERE " //
                    + " zregiontype.zsku='city'  " //                             
                    + " LIMIT 1 " //
                    + " ) as  DB_CURRENCY" //                   
                    + " FROM zguide " //
                    + " left join ZCITY CITY on CITY.zguide=zguide.zidmtrip " //                 
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " //                 
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " //
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " //
                    + " and " //
                    + " LANGUAGEDEFAULT.ZIDMTRIP = (" //
                    + "  select ZLANGUAGECONFITEM.ZLANGUAGE" //
                    + "  from ZLANGUAGECONFITEM" //
                    + "  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " //
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF" //
                    + "  from zguide " //
                    + " where  zguide.zguidetype = 'app' " //
                    + " limit 1 " //
                    + " ) " //
                    + " limit 1 ) " //
                    + "" //
                    + " left join ZLANGUAGE LANGUAGE on case when " //
                    + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " //
                    + " AND ul. zcode ==" //
                    + " ( " //
                    + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " //
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " //
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode )" //
                    + " LIMIT 1  ) ==1 " //
                    + " then LANGUAGE.ZUSERLANGUAGE =1 " //
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " //
                    + " WHERE  zguide.zisselected=1   or zguide.zguidetype='app' " //
                    + " order by  case when zguide.zguidetype = 'app' then 0 else 1 end desc " //
                    + " limit 1";
            Cursor c = db.rawQuery(fields, new String[]{String.valueOf(locale)});
            try {                
                if (c != null) {
                    if ((c.moveToFirst())) {
                        GuideConfig a = new GuideConfig();
                        a.userLanguage = Database.getString(c, "USER_NEW_LANGUAGE");
                        int HAS_ACCOMMODATION = Database.getInt(c, "HAS_ACCOMMODATION");
                        a.hasAccommodation = HAS_ACCOMMODATION > 0;
                                                
                        a.hasCityAreaFilter = Database.getInt(c, "HASCITYAREAFILTER")==1;
                        
                        // HAS_ST_NAME holds the primary key of one station with a non-empty name
                        // in the guide's cities, so a positive key means station names exist;
                        // street names are checked on the next line by a non-empty ZKEY instead.
                        int HAS_STATION_NAME = Database.getInt(c, "HAS_ST_NAME");
                        a.hasStationNames = HAS_STATION_NAME > 0;
                        a.hasStreetNames = !StringUtils.isEmpty(Database.getString(c, "HAS_STR_NAME"));

                        a.maxDistance = Database.getInt(c, "AR_MAX_DISTANCE");
                        if (a.maxDistance <= 0) {
                            a.maxDistance = 1000;
                        }

                        a.hasGenius = Database.getInt(c, "HASGENIUS") == 1;

                        // The database flag alone is not enough: genius stays on only when
                        // CategoryQuery also finds genius categories, and that extra query runs
                        // only when the flag is 1.
                        if (a.hasGenius) {
                            a.hasGenius = CategoryQuery.hasGeniusCategories(db);
                        }
                        
                        // Number of POIs in any city of this guide whose picture is not empty.
                        a.pictureCount = Database.getInt(c, "PICTURE_COUNT");
                        
                        // An enabled city-area filter turns on the city filter too, whatever
                        // HASCITYFILTER holds.
                        a.hasCityFilter = a.hasCityAreaFilter || Database.getInt(c, "HASCITYFILTER") == 1;

                        // DEFAULT_LANG prefers a default language from this guide's configuration
                        // over the 'app' guide's and skips empty codes.
                        a.defaultLanguage = Database.getString(c, "DEFAULT_LANG");

                        if(StringUtils.isEmpty(a.defaultLanguage)){
                            a.defaultLanguage = "en";
                        }
                        // Each column holds name, long name, symbol, rate and id joined by DELIM,
                        // or NULL when nothing matched, and is passed to Currency.fromSerialized
                        // as read.
                        a.localCurrency = Currency.fromSerialized(Database.getString(c, "LOCAL_CURRENCY"));
                        a.dbCurrency = Currency.fromSerialized(Database.getString(c, "DB_CURRENCY"));
                        return a;
                    }
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }

        } catch (Throwable e) {
            // Catches Throwable, not only exceptions, so even errors raised while querying end as
            // a logged null result.
            ErrorLogger.log(e, false);
        }

        return null;
    }

}
