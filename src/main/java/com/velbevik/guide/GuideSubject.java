/*
 * Reads and updates guide subject data in the local SQLite store for the guide marked
 * zguide.zisselected=1, and turns the rows into GuideSubject, GuideItem and MapFilterItem objects
 * or hands back raw cursors. Most queries join that selected guide and the user's language code
 * from AppPreferences, and errors are logged through ErrorLogger and turned into null, false, -1
 * or an empty list rather than thrown. getGuideItems is the central path: one large query yields a
 * row per guide screen item, and a branch on each row's URL, article category or subject decides
 * whether it becomes a GuideItem, calling the private helpers for extra existence checks. Methods
 * that return a Cursor leave closing it to the caller, and getSubjectSettings caches its result in
 * AppSettings so later calls for the same id skip the query.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.util.DateUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.Constants;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.record.MapFilterItem;
import com.velbevik.view.guide.item.GuideItem;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Instances are plain value holders with public fields that the static loaders fill; the static
 * methods keep no fields of their own and work only through the Database passed in and the
 * AppSettings and AppPreferences helpers.
 */
public class GuideSubject {

    /**
     * name is filled from a coalesceTwo expression over the translation name and the base subject
     * name, so it follows the user's language where a translation row joins; symbol is copied as
     * stored, or replaced by Constants.DEFAULT_SYMBOL in the loaders that check for empty.
     */
    public String symbol, name;
    /**
     * color and secondaryColor are packed ARGB ints; loaders use 0 when a stored color is missing
     * or cannot be parsed. rank and sortOrder are not assigned by any method in this class.
     */
    public int id, color, secondaryColor, rank, sortOrder;
    /**
     * Only getSubjects sets this flag; every other loader leaves it false.
     */
    public boolean hasFavorite = false;

    /**
     * Returns the subjects tied to accommodation period types of the selected guide, sorted by
     * their translated name; an empty list means no rows or a query error, never null.
     */
    public static ArrayList<GuideSubject> getSubjects(Database db) {
        ArrayList<GuideSubject> result = new ArrayList<>();

        // The has_fav subquery has its own FROM zguide and does not refer to the outer subject, so
        // it gives the same answer for every row: whether the selected guide has any active,
        // non-hidden favorite POI.
        try (Cursor c = db.rawQuery("SELECT " + PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                + " as zsubject_zname  , ZSUBJECT.ZCOLOR , ZSUBJECT.ZSYMBOL , ZSUBJECT.ZIDMTRIP  , ( SELECT ZPOI.z_pk FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1) as has_fav  from ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject "
                + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                + " WHERE  zguide.zisselected=1    AND zperiodtype.zisaccommodation=1  order by  zsubject_zname asc ",
                null)) {
            // Columns are read by index, so the order of the SELECT list (name, color, symbol, id,
            // has_fav) must stay in step with these getters.
            while (c != null && c.moveToNext()) {
                GuideSubject subject = new GuideSubject();
                subject.name = c.getString(0);
                // CursorUtils.parseColor is given 0 as the fallback, so a null or malformed stored
                // color yields a subject with color 0 instead of an exception.
                subject.color = CursorUtils.parseColor(c.getString(1), 0);
                // -1 is the same int as Color.WHITE (0xFFFFFFFF), matching the white secondary
                // color other loaders set explicitly.
                subject.secondaryColor = -1;
                subject.symbol = c.getString(2);
                subject.id = c.getInt(3);
                // has_fav is a z_pk or NULL; a NULL read through getInt comes back as 0, so
                // hasFavorite is false when no favorite POI exists.
                subject.hasFavorite = c.getInt(4) > 0;
                result.add(subject);
            }
        } catch (Throwable e) {
            // Any failure, including one mid-iteration, is logged and the rows gathered so far are
            // still returned.
            ErrorLogger.log(e, false);
        }

        return result;
    }

    /**
     * Looks for one active, non-event subject on the selected guide's screen configuration; LIMIT
     * 1 keeps the check to a single row.
     */
    public static Boolean hasVisibleSubjects(Database db) {
        try {
            // The zguide join has no link to the screen item except zisselected=1, so the WHERE
            // clause on ZSCREENITEMCONF is what ties items to the selected guide.
            try (Cursor subjectsCount = db.rawQuery(" SELECT ZGUIDESCREENITEM.zidmtrip FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1  WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  AND (ZSubject.ztype != 'event' )  AND zsubject.zisactive=1  LIMIT 1 ",
                    null)) {
                // A row with a positive screen item id means true; no row, a non-positive id or an
                // error all fall through to FALSE, so callers never receive null.
                if (subjectsCount != null && subjectsCount.moveToFirst()) {
                    return subjectsCount.getInt(0) > 0;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the ordered list of entries for the guide screen, one pass over a single query with a
     * branch per row; returns null when the query itself fails, so callers must handle null as
     * distinct from an empty list.
     */
    public static ArrayList<GuideItem> getGuideItems(Database db) {
        Context ctx = db.context;
        // The language code is spliced into several string literals and translation joins below,
        // so the same code picks every translated name in the query.
        String language = AppPreferences.getLanguageCode(db.context);

        // SQL fragment for IS_VALID_SUBJECT_TYPE. For items whose ancillary URL starts with the
        // subjects?type= form, substr(url, 23) takes the text after the 22-character prefix
        // (scheme plus 'subjects?type='), so 'subjects?type=museum' gives 'museum'; it then
        // returns a subject id of that type that has an active visible POI, or an article with a
        // POI or non-empty description. Every other item gets -2, which the Java side reads as not
        // valid.
        String numberOfValidSubjects = "case when  zguidescreenitem.zancillary>0 and zancillary.zurl like 'mtrip://subjects?type=%' then (SELECT ZSubject.zidmtrip    FROM zsubject                        LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        zpoi ON zpoi.zcity = city.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = '"
                + language
                + "' AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID  WHERE zsubject.zisactive = 1 AND         zsubject.ztype =  substr(zancillary.zurl,  23) AND           zpoi.zsubject = zsubject.zidmtrip AND         ZPOI.ZISACTIVE = 1 AND         ifnull(zpoi.ZHIDDEN, 0) != 1 UNION SELECT ZSubject.zidmtrip     FROM zsubject                LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        ZARTICLE ON zarticle.zguide = zguide.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage =  '"
                + language
                + "' AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID        LEFT JOIN        ZDESCRIPTION ON zdescription.zarticle = zarticle.zidmtrip AND                         zdescription.zlanguage =  '"
                + language
                + "' WHERE zsubject.zisactive = 1 AND         zsubject.ztype = substr(zancillary.zurl,  23) AND               ZARTICLE.zsubject = zsubject.zidmtrip AND         ( (              SELECT ZPOI.z_pk                FROM ZPOI               WHERE ZPOI.zsubject =   ZSubject.zidmtrip AND                      zpoi.zcity = city.zidmtrip AND                      ZPOI.ZISACTIVE = 1 AND                      ifnull(zpoi.ZHIDDEN, 0) != 1               LIMIT 1          ) >        0 OR           (              SELECT zdescription.ZTEXTHTML                FROM zarticle               WHERE zguide.zidmtrip = zarticle.zguide AND                      zarticle.zsubject =   ZSubject.zidmtrip AND                      ifnull(zdescription.ZTEXTHTML, '') != ''               LIMIT 1          ) !=       '')  limit 1 )  else -2 end";

        // A positive account share id widens the agency-name lookup below to group info owned by
        // that user; zero or negative leaves only the main voyage's group.
        int accountId = AppPreferences.getAccountShareId(ctx);

        // HAS_SUBJECT is only computed for the add_place URL: the first active subject whose type
        // is not one of the six excluded ones. ZCOUNTRY_INFO is only computed for the four
        // country_infos URLs and tries the user-language country data first, then the 'en' row
        // through coalesce.
        String sql = new StringBuilder(" SELECT  CASE WHEN   zguidescreenitem.zancillary > 0  AND ZANCILLARY.ZURL='mtrip://specific/add_place' THEN (  SELECT zsubject.zidmtrip  FROM ZGUIDESCREENITEM  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip = zguidescreenitem.zsubject  LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide  WHERE  zsubject.zisactive = 1  AND ( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' ) LIMIT 1  )  END AS HAS_SUBJECT, ZSubject.zidmtrip  AS  ZSUBJECT_ZIDMTRIP,CASE WHEN zguidescreenitem.zancillary > 0 AND  (                 ZANCILLARY.ZURL = 'mtrip://country_infos/vaccination_health'    OR              ZANCILLARY.ZURL = 'mtrip://country_infos/water'        OR ZANCILLARY.ZURL = 'mtrip://country_infos/electricity'        OR ZANCILLARY.ZURL = 'mtrip://country_infos/phone_emergencies' ) THEN (           coalesce(( SELECT zcountryinfo.zdata                  FROM ZCITY                        LEFT JOIN                       zcountryinfo   ON ZCITY.ZPARENTREGION = zcountryinfo.zcity                 WHERE   zguide.zidmtrip = ZCITY.zguide  and zcountryinfo.zlanguageid=(select ZLANGUAGE.zidmtrip from ZLANGUAGE where ZLANGUAGE.ZUSERLANGUAGE=1 limit 1)                 LIMIT 1) ,(     SELECT zcountryinfo.zdata                  FROM ZCITY                                                LEFT JOIN                       zcountryinfo   ON ZCITY.ZPARENTREGION = zcountryinfo.zcity                 WHERE   zguide.zidmtrip = ZCITY.zguide and zcountryinfo.zlanguageid=(select ZLANGUAGE.zidmtrip from ZLANGUAGE where ZLANGUAGE.zcode='en' limit 1)                 LIMIT 1)))        END AS  ZCOUNTRY_INFO")
                .append(", CASE WHEN zguidescreenitem.ZSUBJECT>0  THEN zsubject.zcolor  ELSE CASE WHEN zguidescreenitem.zarticlecategory>0  THEN ZARTICLECATEGORY.zcolor  ELSE CASE WHEN zguidescreenitem.zancillary>0  THEN zancillary.zcolor END  END  END AS ZA_MAINCOLOR, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.zsymbol ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ZARTICLECATEGORY.zsymbol ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN zancillary.zsymbol END END END AS ZSYMBOL, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.ZTYPE ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN 'Article' ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN 'Ancillary' END  END  END AS ZTYPE, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ")
                .append(PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname"))
                .append(" ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ")
                .append(PoiSqlColumns.coalesceTwo("ARTICLECATEGORYTRANSLATION.ZNAME", "ZARTICLECATEGORY.zname"))
                .append(" ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN ")
                .append(PoiSqlColumns.coalesceTwo("ANCILLARYTRANSLATION.ZNAME", "ZANCILLARY.zname"))
                .append(" END  END  END AS ZSUBJECT_TRANSLATION,ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC,ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY,ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY, CASE WHEN ZGUIDESCREENITEM.ZANCILLARY>0 THEN ZANCILLARY.ZURL  ELSE '' END AS ZGUIDESCREENITEM_URL , (select ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) AS zhastour , ZSUBJECT.ZNAME AS ZNAME, ( select ZGROUPINFO.ZNAME from zgroupinfo  where  (zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=(select zvoyage.ZGROUPID from zvoyage where zismain=1 limit 1))")
                .append(accountId > 0 ? " or zgroupinfo.zuser=" + accountId : "")
                .append(" order by ifnull(zgroupinfo.zuser,-1) ASC limit 1 ) as ZG_AGENCY_NAME, (").append(numberOfValidSubjects)
                .append(") as IS_VALID_SUBJECT_TYPE, zGUIDESCREENITEM.zsection as GUIDESCREENITEM_SECTION FROM ZGUIDESCREENITEM  LEFT JOIN ZGUIDE ON ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip=zguidescreenitem.zsubject  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  AND ARTICLECATEGORYTRANSLATION.zlanguage= '")
                .append(language).append("' AND ZGUIDESCREENITEM.zarticlecategory=ARTICLECATEGORYTRANSLATION.ZMODELID ")
                .append(SqlFilters.translationJoin("ZSubject.zidmtrip", language))
                .append(" LEFT JOIN ZTRANSLATION ANCILLARYTRANSLATION ON ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  AND ANCILLARYTRANSLATION.zlanguage= '")
                .append(language)
                .append("' AND ZGUIDESCREENITEM.ZANCILLARY=ANCILLARYTRANSLATION.ZMODELID  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=zguidescreenitem.zarticlecategory  LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.zidmtrip  LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip ")
                .append(SqlFilters.subjectFilter("zsubject.zidmtrip"))
                .append(" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  WHERE  ZGUIDE.ZISSELECTED=1 AND (ZSubject.ztype != 'advertising' OR zsubject.ztype is null) AND (ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0  OR zsubject.zancillary is null OR zsubject.zancillary<1)   AND (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (select ZPOI.z_pk FROM zpoi LEFT JOIN zregiontype countryregiontype ON countryregiontype.zsku ='city' LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip    AND   countryregiontype.zidmtrip = cityguide.zregiontype  LEFT JOIN ZCITY CITYAREA ON  CITYAREA.zparentregion=CITYGUIDE.zidmtrip    WHERE CITYAREA.zidmtrip = zpoi.zcityarea  AND ZPOI.zcity = CITYGUIDE.zidmtrip    AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND (CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0 ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (  SELECT ZPOI.z_pk   FROM zpoi  LEFT JOIN ZCITY USERCITY ON USERCITY.zismain = 1  WHERE  USERCITY.zidmtrip>0  AND ZPOI.zisactive = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  AND  ((  ZPOI.zsubject = zsubject.zidmtrip  AND zsubject.zisactive = 1  AND (ZPOI.zcity = USERCITY.zidmtrip   OR ZPOI.ZCITY < 1 OR ZPOI.ZCITY IS NULL ) ) )  LIMIT 1  )>0 ELSE (select z_pk FROM zpoi  LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 LIMIT 1 ) >0 END  END )  OR ifnull( ZGUIDESCREENITEM_ZSPECIFIC , '') != '' OR ZGUIDESCREENITEM_ZARTICLECATEGORY>0 and (select  ZARTICLECATEGORYCONFITEM.zidmtrip from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF =zguide.ZARTICLECATEGORYCONF and ZARTICLECATEGORYCONFITEM.ZARTICLECATEGORY = ZGUIDESCREENITEM.ZARTICLECATEGORY)>0 OR (ZGUIDESCREENITEM_ZANCILLARY>0 AND ZANCILLARY.zisactive=1 ) )  ORDER BY  zGUIDESCREENITEM.zsection asc,zGUIDESCREENITEM.ZPOSITION asc ")
                .toString();

        // result collects the items; last is threaded through every addTo/addToSection call, each
        // of which returns the value used as last for the next call, and the final value is passed
        // to GuideItem.flush after the loop.
        ArrayList<GuideItem> result = new ArrayList<>();

        GuideItem last = null;

        try (Cursor c = db.rawQuery(sql, null)) {
            // Resolved once outside the loop and reused as the text color for uncolored items in
            // many branches.
            int defaultTextColor = ContextCompat.getColor(ctx, R.color.guideTextColor);
            // Read once per call; only the 'upgrade' specific branch depends on it.
            boolean paidVersion = AppSession.isPremium(ctx);
            // getCount() > 0 guards the loop, but flush still runs after it with last still null
            // when the cursor is empty.
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    // Each row has its own try, so a row that throws (bad color string,
                    // non-numeric id in a URL, a failing helper query) is logged and skipped while
                    // the remaining rows are still processed.
                    try {
                        // Columns are read by alias through Database.getInt/getString, so the
                        // aliases in the SQL above are the contract; renaming one there breaks the
                        // read here.
                        int section = Database.getInt(c, "GUIDESCREENITEM_SECTION");
                        String colorStr = Database.getString(c, "ZA_MAINCOLOR");
                        String countryInfo = Database.getString(c, "ZCOUNTRY_INFO");
                        // Stored colors may lack the leading hash: 'FF8800' becomes '#FF8800'
                        // before Color.parseColor; an empty string gives 0, meaning uncolored. A
                        // malformed value makes parseColor throw, which drops the row through the
                        // per-row catch.
                        int itemColor = StringUtils.isEmpty(colorStr) ? 0 : Color.parseColor(colorStr.startsWith("#") ? colorStr : "#" + colorStr);
                        String symbol = Database.getString(c, "ZSYMBOL");
                        int subjectId = Database.getInt(c, "ZSUBJECT_ZIDMTRIP");
                        String typeName = Database.getString(c, "ZTYPE");
                        String specific = Database.getString(c, "ZGUIDESCREENITEM_ZSPECIFIC");
                        int articleCategoryId = Database.getInt(c, "ZGUIDESCREENITEM_ZARTICLECATEGORY");
                        int ancillaryId = Database.getInt(c, "ZGUIDESCREENITEM_ZANCILLARY");
                        String url = Database.getString(c, "ZGUIDESCREENITEM_URL");
                        String translation = Database.getString(c, "ZSUBJECT_TRANSLATION");
                        // A colored item gets white text; an uncolored one (itemColor 0) gets the
                        // guideTextColor resource.
                        int textColor = itemColor == 0 ? defaultTextColor : Color.WHITE;
                        // Rows with a URL are ancillary entries and are dispatched on the URL
                        // prefix; rows without one fall to the article-category or plain-subject
                        // handling further down. Prefix order matters, since the article_category
                        // check must come before the shorter article prefix, which it also starts
                        // with.
                        if (!StringUtils.isEmpty(url)) {
                            // The agency name is only needed for more_guides and for the
                            // placeholder replacement in the generic branch; nullToEmpty lets both
                            // test and replace without a null check.
                            String agencyName = StringUtils.nullToEmpty(Database.getString(c, "ZG_AGENCY_NAME"));

                            if (url.startsWith("mtrip://article_category")) {
                                // The prefix ending in 'article_category' is 24 characters, and
                                // substring(25) also skips the separator after it, so
                                // '.../article_category/12' yields '12'.
                                String articleCategoryIdStr = url.substring(25);
                                if (!StringUtils.isEmpty(articleCategoryIdStr)) {
                                    // Integer.valueOf throws on a non-numeric tail; the per-row
                                    // catch then drops this item.
                                    Integer articleCategoryIdFromUrl = Integer.valueOf(articleCategoryIdStr);
                                    // The category must exist, and then must either have a
                                    // clickable article in the guide's city or return at least one
                                    // article from ArticleDao, before the ancillary record is
                                    // loaded.
                                    if (hasArticleCategory(articleCategoryIdFromUrl.intValue(), db)) {
                                        if (hasClickableAncillaryArticle(articleCategoryIdFromUrl.intValue(), db) > 0
                                                || ArticleDao.getArticles(String.valueOf(articleCategoryIdFromUrl), true, db).size() > 0) {
                                            // Title, colors and symbol come from the ancillary
                                            // record rather than from the screen-item columns, and
                                            // the item id is the category id from the URL, not the
                                            // ancillary id.
                                            AncillaryInfo ancillary = AncillaryInfo.loadAncillary(ancillaryId, db);
                                            if (ancillary != null) {
                                                GuideItem item = new GuideItem();
                                                item.title = ancillary.name;
                                                item.color = ancillary.color;
                                                // Same white-on-color rule as textColor above,
                                                // applied to the ancillary's own color.
                                                item.textColor = ancillary.color == 0 ? defaultTextColor : Color.WHITE;
                                                item.symbol = ancillary.symbol;
                                                item.kind = 17;
                                                item.typeName = "ancillary_article_category";
                                                item.id = articleCategoryIdFromUrl;
                                                last = item.addToSection(result, last, section);
                                            }
                                        }
                                    }
                                }
                            } else if (url.startsWith("mtrip://article")) {
                                // The 'article' prefix with scheme is 15 characters; substring(16)
                                // skips the separator, so '.../article/42' yields '42', which
                                // URLArticleInfo.fromUrl then resolves.
                                String articleIdStr = url.substring(16);
                                if (!StringUtils.isEmpty(articleIdStr)) {
                                    URLArticleInfo article = URLArticleInfo.fromUrl(StringUtils.nullToEmpty(articleIdStr), db);
                                    // An article counts when it has a name or is a list; typeName
                                    // then tells the two apart for the screen.
                                    if (article != null && (!StringUtils.isEmpty(article.name) || article.isList)) {
                                        GuideItem item = new GuideItem();
                                        item.title = translation;
                                        item.color = itemColor;
                                        item.id = ancillaryId;
                                        item.textColor = textColor;
                                        item.symbol = symbol;
                                        item.kind = 17;
                                        item.targetId = article.id;
                                        // targetId carries the resolved article id, while id keeps
                                        // the ancillary id of the screen item.
                                        item.typeName = article.isList ? "ancillary_article_list" : "ancillary_article";
                                        last = item.addToSection(result, last, section);
                                    }
                                }
                            } else if (url.startsWith("mtrip://specific/top_tours")) {
                                // zhastour is a POI z_pk of an active tour subject in the selected
                                // guide, so the entry appears only when at least one such POI
                                // exists.
                                if (Database.getInt(c, "zhastour") > 0) {
                                    GuideItem item = new GuideItem();
                                    item.kind = 26;
                                    // This and the other addTo branches ignore the row's section,
                                    // unlike the addToSection branches.
                                    last = item.addTo(result, last);
                                }
                            } else if (url.startsWith("mtrip://specific/weather_forecast")) {
                                // Added unconditionally whenever the URL matches; no data check is
                                // made.
                                GuideItem item = new GuideItem();
                                item.title = translation;
                                item.kind = 25;
                                last = item.addTo(result, last);
                            } else if (url.startsWith("mtrip://specific/update_content")) {
                                GuideItem item = new GuideItem();
                                // The title is built by ToastUtils.buildLabel from the database
                                // instead of from the row's translation.
                                item.title = ToastUtils.buildLabel(db).toString();
                                item.kind = 12;
                                item.textColor = textColor;
                                item.symbol = symbol;
                                last = item.addTo(result, last);
                            } else if (url.startsWith("mtrip://specific/add_place") && Database.getInt(c, "HAS_SUBJECT") > 0) {
                                GuideItem item = new GuideItem();
                                item.title = translation;
                                item.kind = 16;
                                // specificId values such as 900006 are fixed constants that the
                                // screen dispatches on; keep them in step with the code that
                                // handles these items.
                                item.specificId = 900006;
                                item.textColor = defaultTextColor;
                                item.symbol = symbol;
                                last = item.addToSection(result, last, section);
                            } else if (url.startsWith("mtrip://specific/more_guides")) {
                                // The entry is only shown when no agency name was found for the
                                // user or main voyage group.
                                if (StringUtils.isEmpty(agencyName)) {
                                    GuideItem item = new GuideItem();
                                    item.title = ctx.getString(R.string.Other_destinations);
                                    item.color = StringUtils.isEmpty(colorStr) ? 0 : Color.parseColor(colorStr.startsWith("#") ? colorStr : "#" + colorStr);
                                    item.kind = 16;
                                    item.specificId = 900007;
                                    // Here the item color itself is the text color when set,
                                    // unlike the white-on-color rule elsewhere.
                                    item.textColor = itemColor != 0 ? itemColor : defaultTextColor;
                                    item.symbol = symbol;
                                    last = item.addToSection(result, last, section);
                                }
                            } else if (url.startsWith("mtrip://specific/currency_converter")) {
                                // Currency lookups have their own catch so a currency error is
                                // logged without relying on the outer per-row handler.
                                try {
                                    Currency cachedCurrencyInfo = Currency.getCachedCurrency(db),
                                            currentCurrencyInfo = Currency.getCurrentCurrency(db);
                                    if (cachedCurrencyInfo != null && currentCurrencyInfo != null) {
                                        // The entry appears only when both currencies are known
                                        // and differ, as decided by Currency.equals.
                                        if (!currentCurrencyInfo.equals(cachedCurrencyInfo)) {
                                            GuideItem item = new GuideItem();
                                            item.title = translation;
                                            item.kind = 24;
                                            item.textColor = ContextCompat.getColor(ctx, R.color.darkGreyColor);
                                            item.symbol = "\uE600";
                                            item.countryInfo = countryInfo;
                                            last = item.addTo(result, last);
                                        }
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.log(e, false);
                                }
                            } else if (url.startsWith("mtrip://country_infos")) {
                                // countryInfo is only filled by the SQL for the four country_infos
                                // URLs, so any other URL under this prefix gets no entry here.
                                if (!StringUtils.isEmpty(countryInfo)) {
                                    int kind = -1;

                                    // The switch maps each exact URL to a kind; an unmatched URL
                                    // keeps -1, which hasCountryInfo rejects through its default
                                    // case.
                                    switch (url) {
                                        case "mtrip://country_infos/vaccination_health":
                                            kind = 23;
                                            break;
                                        case "mtrip://country_infos/water":
                                            kind = 21;
                                            break;
                                        case "mtrip://country_infos/electricity":
                                            kind = 20;
                                            break;
                                        case "mtrip://country_infos/phone_emergencies":
                                            kind = 22;
                                            break;
                                    }

                                    // The JSON must hold data for the chosen kind, otherwise the
                                    // entry is skipped even though countryInfo is non-empty.
                                    if (hasCountryInfo(kind, countryInfo)) {
                                        GuideItem item = new GuideItem();
                                        item.title = translation;
                                        item.textColor = textColor;
                                        item.symbol = symbol;
                                        item.countryInfo = countryInfo;
                                        item.kind = kind;
                                        last = item.addTo(result, last);
                                    }
                                }
                            } else if (url.startsWith("mtrip://poi_tracker")) {
                                // the tracker has no entry on the guide screen
                            } else if (url.startsWith("mtrip://specific/qr_code_scanner")) {
                                // Added unconditionally when the URL matches, with no data check.
                                GuideItem item = new GuideItem();
                                item.title = translation;
                                item.color = itemColor;
                                item.kind = 16;
                                item.specificId = 900018;
                                item.textColor = textColor;
                                item.symbol = symbol;
                                last = item.addToSection(result, last, section);
                            } else if (url.startsWith("mtrip://safety_scores")) {

                                // hasSafetyScores runs two database checks for each matching row.
                                if (hasSafetyScores(db)) {
                                    GuideItem item = new GuideItem();
                                    item.title = translation;
                                    item.color = itemColor;
                                    item.kind = 16;
                                    item.specificId = 900008;
                                    item.textColor = textColor;
                                    item.symbol = symbol;
                                    last = item.addToSection(result, last, section);
                                }
                            } else {
                                // Remaining URLs are recognized by prefix; only tag URLs and
                                // subjects?type= URLs need data checks, while the other listed
                                // prefixes are accepted as they are. Any unlisted URL leaves the
                                // flag false and produces no item.
                                boolean isValidSubjectType = false;

                                if (url.startsWith("mtrip://tag/")) {
                                    // 'tag/' URLs: the prefix with scheme is 12 characters, so
                                    // '.../tag/7' gives 7; parseInt throws on a non-numeric tail
                                    // and the row is dropped.
                                    int tagId = Integer.parseInt(url.substring(12));
                                    isValidSubjectType = getTagSubjectId(tagId, db) > 0;
                                } else if (url.startsWith("mtrip://subjects?type=")) {
                                    // Uses the SQL-computed IS_VALID_SUBJECT_TYPE, which is a
                                    // subject id or -2.
                                    isValidSubjectType = (Database.getInt(c, "IS_VALID_SUBJECT_TYPE") > 0);
                                } else if (url.startsWith("http")) {
                                    isValidSubjectType = true;
                                } else if (url.startsWith("mtrip://suggested_itineraries")) {
                                    isValidSubjectType = true;
                                } else if (url.startsWith("luxeguides://")) {
                                    isValidSubjectType = true;
                                } else if (url.startsWith("mtrip://market_place_article_buenos_aires")) {
                                    isValidSubjectType = true;
                                }

                                if (isValidSubjectType) {
                                    GuideItem item = new GuideItem();
                                    // Titles may contain the placeholder '---agency_name---',
                                    // replaced by the agency name, or by an empty string when none
                                    // was found.
                                    item.title = translation.replace("---agency_name---", agencyName);
                                    item.color = itemColor;
                                    item.kind = 13;
                                    item.textColor = textColor;
                                    item.symbol = symbol;
                                    item.ancillaryId = ancillaryId;
                                    last = item.addToSection(result, last, section);
                                }
                            }
                        } else if (ancillaryId <= 0) {
                            if (articleCategoryId > 0) {
                                // Same content test as in the article_category URL branch: a
                                // clickable article in the guide's city, or at least one article
                                // from ArticleDao.
                                if (hasClickableAncillaryArticle(articleCategoryId, db) > 0
                                        || ArticleDao.getArticles(String.valueOf(articleCategoryId), true, db).size() > 0) {
                                    GuideItem item = new GuideItem();
                                    item.title = translation;
                                    item.color = itemColor;
                                    item.textColor = textColor;
                                    // A stored symbol gives kind 15; without one, kind 14 is used
                                    // with a built-in fallback symbol chosen by category id.
                                    if (!StringUtils.isEmpty(symbol)) {
                                        item.kind = 15;
                                        item.symbol = symbol;
                                    } else {
                                        item.kind = 14;
                                        // fallback symbols for the built-in article categories
                                        String categorySymbol;
                                        if (articleCategoryId == 1) {
                                            categorySymbol = "r";
                                        } else if (articleCategoryId == 4) {
                                            categorySymbol = "u";
                                        } else if (articleCategoryId == 20) {
                                            categorySymbol = "\u00e4";
                                        } else if (articleCategoryId == 24) {
                                            categorySymbol = "u";
                                        } else {
                                            categorySymbol = "";
                                        }
                                        item.symbol = categorySymbol;
                                    }
                                    item.targetId = articleCategoryId;
                                    last = item.addToSection(result, last, section);
                                }
                            } else {
                                boolean show = true;
                                // Coupon subjects are shown only when at least one of their POIs
                                // passes the picture and date checks in hasPoiWithPicture.
                                if ("coupon".equalsIgnoreCase(typeName)) {
                                    show = hasPoiWithPicture(subjectId, db);
                                } else if ("upgrade".equalsIgnoreCase(specific)) {
                                    if (paidVersion) {
                                        GuideItem item = new GuideItem();
                                        item.kind = 11;
                                        item.symbol = "8";
                                        last = item.addTo(result, last);
                                    }
                                    show = false;
                                }
                                if (show) {
                                    GuideItem item = new GuideItem();
                                    item.title = translation;
                                    // Resets the color to 0 when no color string was stored.
                                    if (StringUtils.isEmpty(colorStr)) {
                                        itemColor = 0;
                                    }
                                    item.color = itemColor;
                                    item.id = subjectId;
                                    item.textColor = StringUtils.isEmpty("#ffffff") ? defaultTextColor : Color.parseColor("#ffffff");
                                    // An empty symbol is replaced with Constants.DEFAULT_SYMBOL,
                                    // the same fallback getMapFilterItems uses.
                                    if (StringUtils.isEmpty(symbol)) {
                                        symbol = Constants.DEFAULT_SYMBOL;
                                    }
                                    item.symbol = symbol;
                                    item.typeName = typeName;
                                    // name keeps the untranslated ZSUBJECT.ZNAME alongside the
                                    // translated title.
                                    item.name = Database.getString(c, "ZNAME");
                                    last = item.addToSection(result, last, section);
                                }
                            }
                        }
                    } catch (Exception pe) {
                        // Logged without rethrowing, so one bad row never empties the whole list.
                        ErrorLogger.log(pe, false);
                    }
                }
            }

            // Must run after the loop and receives the last item returned by the add calls.
            GuideItem.flush(last, result);

        } catch (Throwable throwable) {
            // A failure opening or walking the cursor discards every item built so far and returns
            // null.
            ErrorLogger.log(throwable, false);
            return null;
        }

        return result;
    }

    /**
     * True when a ZARTICLECATEGORY row with this id exists; the translation and zguide joins do
     * not filter rows, they only add columns.
     */
    private static boolean hasArticleCategory(int articleCategoryId, Database db) {
        try (Cursor cursor = db.rawQuery(" SELECT "
                + PoiSqlColumns.coalesceTwo("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname")
                + ",ZARTICLECATEGORY.zcolor,ZARTICLECATEGORY.zsymbol FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1 "
                + SqlFilters.articleCategoryTranslationJoin("zarticlecategory.zidmtrip", AppPreferences.getLanguageCode(db.context))
                + " WHERE  ZARTICLECATEGORY.zidmtrip=" + articleCategoryId, null)) {
            // moveToFirst is false on an empty result, so a missing category gives false.
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return false;
        }
    }

    /**
     * Returns the id of an article in this category that belongs to the selected guide's city and
     * has no parent article or a parent without a positive city, or -1 when none exists; callers
     * treat any positive value as true.
     */
    private static int hasClickableAncillaryArticle(int articleCategoryId, Database db) {

        int articleId = -1;

        // A non-positive category id skips the query and returns -1 directly.
        if (articleCategoryId > 0) {
            // The city subquery takes the selected guide's city whose region type has the sku
            // 'city', limited to one row.
            try (Cursor cursor = db.rawQuery("SELECT ARTICLE.zidmtrip FROM ZARTICLE ARTICLE LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLE.ZSUPERARTICLE = ARTICLEPARENT.zidmtrip WHERE  ( ARTICLE.ZARTICLECATEGORY = "
                    + articleCategoryId
                    + " AND ARTICLE.ZCITY = ( select zcity.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='city' LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype  WHERE zisselected=1 LIMIT 1 ) AND (  ARTICLE.ZSUPERARTICLE IS NULL OR          ARTICLEPARENT.ZCITY IS NULL OR ARTICLEPARENT.ZCITY<1  )) LIMIT 1",
                    null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    // A NULL id would be read as 0 here, which callers' > 0 test treats as absent.
                    return cursor.getInt(0);
                }
            } catch (Throwable throwable) {
                ErrorLogger.log(throwable, false);
            }
        }

        return articleId;
    }

    /**
     * Decides from the country info JSON whether a given kind has something to show; malformed
     * JSON is logged and treated as no data.
     */
    private static boolean hasCountryInfo(int infoKind, String countryInfo) {

        try {

            // Checked before parsing so an empty string does not reach the JSONObject constructor.
            if (StringUtils.isEmpty(countryInfo)) {
                return false;
            }

            JSONObject countryInfos = new JSONObject(countryInfo);
            // An empty object such as '{}' has length 0 and means no data for any kind.
            if (countryInfos.length() <= 0) {
                return false;
            }

            JSONObject chuck;
            // Kinds 20 to 23 match the values assigned in getGuideItems' country_infos switch; any
            // other value, including -1, returns false.
            switch (infoKind) {
                case 20:

                    // Electricity counts when the block has a non-empty voltage or frequency, or a
                    // non-empty plugs array; e.g. {"electricity":{"plugs":["C"]}} is enough.
                    chuck = countryInfos.optJSONObject("electricity");
                    if (chuck != null) {
                        if (!StringUtils.isEmpty(chuck.optString("voltage"))) {
                            return true;
                        }
                        if (!StringUtils.isEmpty(chuck.optString("frequency"))) {
                            return true;
                        }
                        // When an electricity block exists, its own fields decide; only a missing
                        // block reaches the telephone check below.
                        JSONArray plugs = chuck.optJSONArray("plugs");
                        return (plugs != null && plugs.length() > 0);
                    }

                    break;

                case 21:

                    // Water needs a non-empty 'short' string in the water block.
                    chuck = countryInfos.optJSONObject("water");
                    return (chuck != null && !StringUtils.isEmpty(chuck.optString("short")));

                case 22:
                    break;

                case 23:

                    // Vaccinations need a non-empty array; an empty array or a non-array value
                    // gives false.
                    JSONArray vaccinations = countryInfos.optJSONArray("vaccinations");
                    return vaccinations != null && vaccinations.length() > 0;

                default:
                    return false;
            }

            // phone emergencies, and electricity without an electricity block, look at the telephone data
            chuck = countryInfos.optJSONObject("telephone");
            // Any one of the four telephone fields being non-empty is enough; optString returns ""
            // for a missing key, so missing fields count as empty.
            if (chuck != null) {
                if (!StringUtils.isEmpty(chuck.optString("calling_code"))) {
                    return true;
                }
                if (!StringUtils.isEmpty(chuck.optString("police"))) {
                    return true;
                }
                if (!StringUtils.isEmpty(chuck.optString("ambulance"))) {
                    return true;
                }
                if (!StringUtils.isEmpty(chuck.optString("fire"))) {
                    return true;
                }
            }
            // Reached when there is no telephone block or all four fields are empty.
            return false;

        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * True only when both the voyage-level check and a safety score inside the guide's bounding
     * box are found.
     */
    public static boolean hasSafetyScores(Database db) {
        // The cheaper voyage-level check runs first and short-circuits the bounding box query.
        if (!VoyageQueries.hasSafetyScores(db)) {
            return false;
        }

        boolean hasSafetyScores = false;
        // The query from buildSafetyScoreQuery yields one column: the rowid of a safety score
        // within a matching bounding box, or NULL.
        try (Cursor cursor = db.rawQuery(buildSafetyScoreQuery(), null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // A NULL rowid reads as 0, so only a real positive rowid counts.
                int rowId = cursor.getInt(0);
                if (rowId > 0) {
                    hasSafetyScores = true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            // Errors return false directly instead of falling through to the flag.
            return false;
        }

        return hasSafetyScores;
    }

    /**
     * True when the subject has at least one active, visible POI with any picture file name and
     * with opening hours still running today or with no end date.
     */
    private static boolean hasPoiWithPicture(int subjectId, Database db) {

        // startOfDay drops the time of day and the division turns milliseconds into epoch seconds,
        // the unit zendDate is compared in; e.g. 1700000000000 ms at midnight becomes 1700000000.
        long todayTimeStamp = DateUtils.startOfDay(Calendar.getInstance().getTime()).getTime() / 1000L;
        // Joins for category, subject, opening hours, translations, the default picture and the
        // city and city-area filters; the WHERE clause below relies on the city and cityarea
        // aliases these filters add.
        String joinFilter = " left join zguide on zguide.zisselected=1  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip"
                + SqlFilters.poiTranslationJoin(AppPreferences.getLanguageCode(db.context))
                + " LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   "
                + SqlFilters.cityFilter("ZPOI.zcity") + SqlFilters.cityAreaFilter("ZPOI.ZCITYAREA");

        // The WHERE part ends in its own LIMIT 1, so the result holds at most one row and getCount
        // is 0 or 1.
        try (Cursor poiCursor = db.query("ZPOI", joinFilter, new String[]{" zcategory.zidmtrip "},
                "  (zguide.zidmtrip = city.zguide  or  zpoi.zcity<1  or zpoi.zcity is null )    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >="
                        + todayTimeStamp + " OR ZOPERATIONHOURS.zendDate is null) AND zsubject.zidmtrip=" + subjectId + " AND "
                        + PoiSqlColumns.coalesceVarargs("PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename",
                        "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename")
                        + "  != ''  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END)  LIMIT 1",
                null, null, false)) {

            // Any returned row means a picture-bearing POI exists.
            return poiCursor != null && poiCursor.getCount() > 0;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return false;
    }

    /**
     * Builds the SQL used by hasSafetyScores; the bounding box it checks depends on the guide's
     * filter mode.
     */
    public static String buildSafetyScoreQuery() {
        // With the city-area filter on, the box of the main city area whose parent city belongs to
        // the guide is used; with only the city filter, the main city's box; otherwise the guide's
        // own box. The inner select takes the first safety score whose latitude and longitude both
        // fall inside that box.
        return " SELECT  ( select  ZSAFETYSCORE.rowid  from ZSAFETYSCORE   where  ZSAFETYSCORE.ZLATITUDE BETWEEN ZBOUNDINGBOX.ZMINLATITUDE    AND ZBOUNDINGBOX.ZMAXLATITUDE   AND ZSAFETYSCORE.zlongitude BETWEEN   ZBOUNDINGBOX.ZMINLONGITUDE AND ZBOUNDINGBOX.ZMAXLONGITUDE limit 1  )  FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1 "
                + SqlFilters.cityFilter("ZBOUNDINGBOX.ZMODELID") + SqlFilters.cityAreaFilter("ZBOUNDINGBOX.ZMODELID")
                + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip  WHERE  ZBOUNDINGBOX.ZMODELID>0  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city'  ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) ";
    }

    /**
     * Returns the subject of the first active, visible POI carrying this tag in the current trip
     * and the selected guide's cities, or -1 when none or on error.
     */
    public static int getTagSubjectId(int tagId, Database db) {

        // Tags can point at a POI either by zidmtrip or by the shared id, so both joins are tried
        // and the subject is taken from whichever POI has a positive one.
        try (Cursor c = db.rawQuery(
                " SELECT CASE WHEN POIMTRIP.zsubject>0 THEN POIMTRIP.zsubject ELSE POISHARE.zsubject END FROM ZMODELTRAVELTAG  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi POIMTRIP on ZMODELTRAVELTAG.zmodelid=POIMTRIP.zidmtrip and ZMODELTRAVELTAG.zmodeltype='poi'  left join zpoi POISHARE on ZMODELTRAVELTAG.ZMODELIDSHARE=POISHARE.zidshare and ZMODELTRAVELTAG.zmodeltype='poi'  WHERE  ZMODELTRAVELTAG.ztag="
                        + tagId + "  and zmodeltraveltag.zdestinationid= " + AppSession.getTripId(db.context)
                        + " AND (POISHARE.zisactive=1 OR POIMTRIP.zisactive=1) AND (POISHARE.ZHIDDEN!=1 OR POIMTRIP.ZHIDDEN!=1)  AND ( city.zidmtrip=POIMTRIP.zcity OR city.zidmtrip=POISHARE.zcity )  LIMIT 1",
                null)) {

            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
        }

        return -1;
    }

    /**
     * Returns an unclosed cursor over the selected guide's screen items for general, tour and
     * accommodation subjects, ordered by position; the caller must close it, and null means the
     * query failed.
     */
    public static Cursor getGuideScreenCursor(Database db) {

        try {
            // A subject item is kept when it has a specific, an article category or an active
            // ancillary, or when it has a POI with a positive geofence position that passes the
            // guide's city-area or city filter.
            return db.query("ZGUIDESCREENITEM",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                            + SqlFilters.subjectFilter("zsubject.zidmtrip")
                            + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ",
                    PoiSqlColumns.appendColumns(PoiSqlColumns.subjectTranslatedProjection, "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC",
                            "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY",
                            "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY",
                            "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER"),
                    "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND (ZSubject.ztype = 'general' OR ZSubject.ztype = 'tour' OR ZSubject.ztype = 'accommodation' ) AND (  zguidescreenitem.zspecific not null OR ZGUIDESCREENITEM.zarticlecategory>0 OR ( ZGUIDESCREENITEM.ZANCILLARY>0 AND zancillary.zisactive=1 ) OR (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END)  ) )",
                    null,
                    " ZGUIDESCREENITEM.ZPOSITION asc ");
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Builds map filter entries from getSubjectTranslationCursor; rows that fail are skipped, and
     * the list is never null.
     */
    public static ArrayList<MapFilterItem> getMapFilterItems(Database db) {

        ArrayList<MapFilterItem> result = new ArrayList<>();

        // try-with-resources closes the cursor, and a null cursor from a failed query just yields
        // an empty list.
        try (Cursor cursor = getSubjectTranslationCursor(db)) {

            while (cursor != null && cursor.moveToNext()) {

                try {
                    String color = Database.getString(cursor, "ZA_MAINCOLOR");
                    String symbol = Database.getString(cursor, "ZSYMBOL");
                    GuideSubject subject = new GuideSubject();
                    // Empty symbols fall back to Constants.DEFAULT_SYMBOL so every entry has
                    // something to draw.
                    if (StringUtils.isEmpty(symbol)) {
                        symbol = Constants.DEFAULT_SYMBOL;
                    }
                    subject.symbol = symbol;
                    subject.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                    subject.id = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    // A bad color is logged on its own, leaving color at its default 0, and the
                    // entry is still added.
                    try {
                        subject.color = Color.parseColor(color);
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                    subject.secondaryColor = Color.WHITE;
                    // The cursor's WHERE clause requires ZSHOW_ON_MAP=1, so every entry built here
                    // starts checked.
                    result.add(new MapFilterItem(subject, Database.getInt(cursor, "ZSHOW_ON_MAP") == 1));
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return result;
    }

    /**
     * Returns an unclosed cursor of subjects that have an active POI, restricted to the region
     * around center when bounds are found; ordered by subject configuration position.
     */
    public static Cursor getSubjectsInArea(LatLong center, Database db) {
        try {
            // Bounds come from MapUtils for the given point and the configured city id; null
            // bounds leave the area filter out so any active POI counts.
            RegionBounds bounds = MapUtils.getRegionBounds(center, AppSettings.getInstance(db.context).cityId);
            // Coordinates are concatenated into the SQL as decimal text; BETWEEN is inclusive on
            // both ends.
            String poiExists = " (select z_pk FROM ZPOI WHERE  ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject.zisactive=1"
                    + (bounds != null
                    ? " AND (  (ZPOI.ZLATITUDE BETWEEN " + bounds.minLatitude + " AND " + bounds.maxLatitude + " AND ZPOI.zlongitude BETWEEN "
                    + bounds.minLongitude + " AND " + bounds.maxLongitude + ") )" : "") + " LIMIT 1 ) >0 ";
            // ZCATEGORY_COUNT counts distinct categories of the subject's active POIs, independent
            // of the area filter.
            return db.rawQuery(" SELECT " + PoiSqlColumns.joinColumns(PoiSqlColumns.subjectTranslatedProjection)
                    + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1) AS ZCATEGORY_COUNT FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1 "
                    + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                    + SqlFilters.subjectFilter("zsubject.zidmtrip")
                    + " WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
                    + poiExists + " order by ZSUBJECTCONFITEM.ZPOSITION asc ", null);
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return null;
        }
    }

    /**
     * Like getSubjectsInArea but for the POI detail: subjects with another active POI in the same
     * region, excluding poiId itself.
     */
    public static Cursor getNearbySubjectsForPoi(LatLong point, int poiId, Database db) {
        try {
            RegionBounds bounds = MapUtils.getRegionBounds(point, AppSettings.getInstance(db.context).cityId);
            // Unlike getSubjectsInArea, missing bounds mean no query at all and a null result.
            if (null == bounds) {
                return null;
            }
            String area = " (ZPOI.ZLATITUDE BETWEEN " + bounds.minLatitude + " AND " + bounds.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bounds.minLongitude
                    + " AND " + bounds.maxLongitude + ")";
            // ZPOI.z_pk != poiId keeps the POI being viewed from counting as its own neighbour.
            String filter = " (select z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.z_pk!=" + poiId
                    + " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND ( "
                    + area + " ) LIMIT 1 ) >0 ";

            // GROUP BY collapses duplicate rows from the city join to one per subject.
            return db.rawQuery(" SELECT " + PoiSqlColumns.joinColumns(PoiSqlColumns.subjectTranslatedProjection)
                    + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AS ZCATEGORY_COUNT FROM ZSubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip "
                    + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                    + SqlFilters.subjectFilter("zsubject.zidmtrip")
                    + " WHERE  ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
                    + filter + " group by ZSubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc", null);
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return null;
        }
    }

    /**
     * Returns an unclosed cursor of active screen-item subjects excluding event, accommodation and
     * practical_info types, whose linked ancillary, if any, is active.
     */
    public static Cursor getAncillarySubjectCursor(Database db) {

        try {
            // The ORDER BY puts rows with a position first: 'ZPOSITION IS NULL' is 0 for set
            // positions and 1 for null ones, then position and name break ties.
            return db.query("ZGUIDESCREENITEM",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                            + SqlFilters.subjectFilter("zsubject.zidmtrip"),
                    PoiSqlColumns.appendColumns(PoiSqlColumns.subjectTranslatedProjection, "ZSUBJECT.ZAGEOFENCEACTIVE AS ZAGEOFENCEACTIVE"),
                    "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.ztype not in ('event','accommodation','practical_info')  AND zsubject.zisactive=1  AND ( ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0 OR zsubject.zancillary is null OR zsubject.zancillary<1) ",
                    null,
                    "ZSUBJECTCONFITEM.ZPOSITION IS NULL, ZSUBJECTCONFITEM.ZPOSITION asc , ZSubject.ZNAME asc ");
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns an unclosed cursor of active subjects of the selected guide's configuration flagged
     * to show on the map, with translated name, color and symbol; null on error.
     */
    public static Cursor getSubjectTranslationCursor(Database db) {

        try {
            // Column aliases here (ZA_MAINCOLOR, ZSYMBOL, ZSUBJECT_TRANSLATION, ZSHOW_ON_MAP) are
            // the names getMapFilterItems reads.
            return db.query("ZSubject",
                    " left join zguide on zguide.zisselected=1 "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                            + SqlFilters.subjectFilter("zsubject.zidmtrip"),
                    new String[]{"ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                            PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                            "ZSubject.ZCOLOR AS ZA_MAINCOLOR", "ZSubject.ZSYMBOL AS ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"},
                    "zsubject.zisactive=1 and ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ",
                    null,
                    null);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns an unclosed cursor of active subjects of one type that have an active POI in the
     * guide's cities or an article with a POI or description; null on error.
     */
    public static Cursor getSubjectsOfType(String type, Database db) {
        try {

            String language = AppPreferences.getLanguageCode(db.context);

            // The type is bound twice, once per half of the UNION, which is why the argument array
            // repeats it. The second half's GROUP BY gives one row per subject there, and UNION
            // drops rows that appear in both halves.
            return db.rawQuery(" SELECT " + PoiSqlColumns.joinColumns(PoiSqlColumns.subjectTranslatedProjection)
                            + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", language) + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?"
                            + "  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  UNION  SELECT "
                            + PoiSqlColumns.joinColumns(PoiSqlColumns.subjectTranslatedProjection)
                            + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZARTICLE on zarticle.zguide=zguide.zidmtrip "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", language) + SqlFilters.languageFilter(language)
                            + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?"
                            + " AND zguide.zisselected=1  AND ZARTICLE.zsubject=zsubject.zidmtrip  and ((SELECT ZPOI.z_pk FROM ZPOI WHERE ZPOI.zsubject= ZSUBJECT_ZIDMTRIP AND zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1)>0 or ( SELECT zdescription.ZTEXTHTML FROM zarticle  WHERE zguide.zidmtrip=zarticle.zguide AND zarticle.zsubject=ZSUBJECT_ZIDMTRIP AND ifnull( zdescription.ZTEXTHTML , '') != '' LIMIT 1 ) != '' )  GROUP BY zsubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc ",
                    new String[]{type, type});
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return null;
        }
    }

    /**
     * Returns an unclosed cursor of subjects with an active POI in the guide city; type 1 reads
     * all configured subjects, types 2 and 3 read screen items with different excluded subject
     * types.
     */
    public static Cursor getSubjectCursorByType(int type, Database db) {

        // With the city filter on, the CITYGUIDE join only matches the main city, so this filter
        // then counts POIs of that city alone.
        String filter = " ( select z_pk  FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) >0";
        try {

            // Type 1 queries ZSubject directly and only excludes advertising and free_text.
            if (type == 1) {
                return db.query("ZSubject",
                        " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end "
                                + SqlFilters.subjectFilter("zsubject.zidmtrip"),
                        new String[]{"ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP", "ZSubject.ZCOLOR as ZA_MAINCOLOR",
                                "ZSubject.ZSYMBOL as ZSYMBOL", "ZSubject.ZTYPE as ZTYPE"},
                        "zsubject.zisactive=1 and (ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' )"
                                + " AND " + filter,
                        null,
                        " ZSUBJECTCONFITEM.ZPOSITION asc ");
            } else {
                String where = null;
                // Type 2 excludes six subject types, type 3 only advertising, coupon and
                // free_text.
                if (type == 2) {
                    where = "( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' )";
                } else if (type == 3) {
                    where = "(ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'free_text' )";
                }

                return db.query("ZGUIDESCREENITEM",
                        " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject AND zsubject.zisactive=1 "
                                + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                                + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP "
                                + SqlFilters.subjectFilter("zsubject.zidmtrip") + " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ",
                        PoiSqlColumns.appendColumns(PoiSqlColumns.subjectTranslatedProjection, "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC",
                                "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY",
                                "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY"),
                        " ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND " + where
                                + " AND " + filter,
                        null,
                        " ZGUIDESCREENITEM.ZPOSITION asc ");
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return null;
        }
    }

    /**
     * Sets the show-on-map flag for one subject in the selected guide's configuration; returns
     * true only when at least one row changed.
     */
    public static boolean setShowOnMap(Database db, int subjectId, boolean showOnMap) {
        boolean updated = false;
        // Negative ids are rejected before any database work.
        if (subjectId < 0) {
            return false;
        }

        try {
            ContentValues cv = new ContentValues();
            // Stored as the strings "1" and "0"; getMapFilterItems and getSubjectTranslationCursor
            // compare the column with 1.
            cv.put("ZSHOW_ON_MAP", showOnMap ? "1" : "0");
            // The subquery limits the update to the selected guide's subject configuration, so
            // other guides' settings for the same subject are untouched.
            int rows = db.update("ZSUBJECTCONFITEM", "ZSUBJECT=" + subjectId
                    + " AND zsubjectconf=(select zsubjectconf from zguide WHERE  zisselected=1 limit 1) ", cv);
            // Zero rows means the subject is not in that configuration.
            if (rows > 0) {
                updated = true;
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
        }
        return updated;
    }

    /**
     * Builds the fixed header filters (on my way, favorites, near my accommodation) followed by
     * the subjects of the trip's current period; the list is empty when the header query returns
     * nothing or fails.
     */
    public static ArrayList<MapFilterItem> getHeaderItems(Database db) {

        ArrayList<MapFilterItem> result = new ArrayList<>();

        new Tracer();
        // %s picks the visits before (>) or after (<) the current period
        String nearbyPoiQuery = new StringBuilder(" SELECT ZPOI.z_pk FROM ZPOI LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zsubject=ZPOI.zsubject LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype INNER JOIN (  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005")
                .append(") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.zpoi  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005")
                .append(") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidshare=ZVISIT.zpoiidshare  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition  UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005")
                .append(") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidlocal=ZVISIT.zpoiidlocal  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition ) WHERE  ZPOI.zisactive=1 AND zpoi.zcity=city.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND (  ZPOI.ZLATITUDE BETWEEN latmin AND latmax  AND ZPOI.zlongitude BETWEEN lonmin AND lonmax )")
                .toString();

        try {
            // nearbyPoiQuery has three %s placeholders, one per UNION branch, each filled with the
            // same comparison. An Object[] passed to String.format is spread as its varargs, so
            // this array fills all three with '>'.
            Object[] after = new Object[3];
            after[0] = ">";
            after[1] = ">";
            after[2] = ">";
            // Each branch takes today's visits (zdaynumber equal to the trip's current day) and
            // matches the visit POI by zidmtrip, shared id or local id, then builds a box of
            // ±0.005 degrees around it; a visit POI at latitude 38.345 gives 38.340 to 38.350.
            // TOP_POI_PK and BOTTOM_POI_PK are any active POI inside such a box, one for each
            // comparison.
            try (Cursor c = db.rawQuery(" SELECT ( SELECT ZPOI.z_pk FROM ZPOI  WHERE  zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 LIMIT 1 ) AS FAV_COUNT, ("
                    + String.format(nearbyPoiQuery, after) + " LIMIT 1 ) AS TOP_POI_PK , (" + String.format(nearbyPoiQuery, "<", "<", "<")
                    + " LIMIT 1 ) AS BOTTOM_POI_PK , ( SELECT zvisit.z_pk FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE  zvisit.ztrip=ztrip.z_pk  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ORDER BY zvisit.zdaynumber ) AS HAS_STARTING_POINT from zguide left join ztrip on ztrip.zismain=1 AND (ztrip.zistemplate!=1 or ifnull(ztrip.zistemplate,'')='')  LEFT JOIN ZPERIODTYPECONFITEM ZPERIODTYPECONFITEM_MT ON ZPERIODTYPECONFITEM_MT.ZPERIODTYPE=ZTRIP.ZCURRENTPERIOD AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM_MT.ZPERIODTYPECONF  left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' left join zcity city on city.zguide=zguide.zidmtrip where  zguide.zisselected=1  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP ",
                    null)) {

                if (c != null && c.moveToFirst()) {
                    // The ids such as 12111111 and the symbol strings are fixed values; "on my
                    // way" is enabled only when POIs are found on both sides of the current
                    // period.
                    result.add(new MapFilterItem(12111111, "5", db.context.getString(R.string.on_my_way), Database.getInt(c, "TOP_POI_PK") > 0
                            && Database.getInt(c, "BOTTOM_POI_PK") > 0));
                    // Enabled when the guide's cities have at least one active, visible favorite
                    // POI.
                    result.add(new MapFilterItem(12111113, "9", db.context.getString(R.string.Favorites), Database.getInt(c, "FAV_COUNT") > 0));
                    // Built as a GuideSubject with a white color, a dark secondary color and the
                    // fixed id 904320, so it can travel through the same MapFilterItem constructor
                    // as real subjects.
                    GuideSubject subject = new GuideSubject();
                    subject.color = CursorUtils.parseColor("#ffffff", 0);
                    subject.secondaryColor = CursorUtils.parseColor("#454545", 0);
                    subject.symbol = "J";
                    subject.id = 904320;
                    subject.name = db.context.getString(R.string.near_my_accommodation);
                    // Enabled only when accommodation is switched on in AppSettings and today has
                    // an accommodation visit with non-zero coordinates.
                    result.add(new MapFilterItem(false, subject, AppSettings.getInstance(db.context).accommodationEnabled && Database.getInt(c, "HAS_STARTING_POINT") > 0));
                }

                // Runs inside the cursor's try block, so current-period subjects are appended
                // after the header items, and are not added when the header query throws.
                addCurrentPeriodSubjects(db, result);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return result;
    }

    /**
     * Appends, each checked, the subjects linked to the main trip's current period type that have
     * an active, visible POI in the guide's cities, ordered by configuration position.
     */
    private static void addCurrentPeriodSubjects(Database db, ArrayList<MapFilterItem> result) {

        new Tracer();

        String query = " SELECT zsubject.zidmtrip,ZSUBJECTCONFITEM.zposition  ,( "
                + PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                + " ) AS ZSUBJECT_TRANSLATION  ,zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ,ZSUBJECT.zidmtrip AS ZSUBJECT_ZIDMTRIP FROM zguide  LEFT JOIN ztrip on ztrip.zismain=1  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT=zsubject.zidmtrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZPERIODTYPESUBJECT.ZPERIODTYpe "
                + SqlFilters.translationJoin("ZSubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                + " WHERE  ZGUIDE.ZISSELECTED=1  AND ZPERIODTYPE.zidmtrip=ztrip.zcurrentperiod  AND ( select zpoi.z_pk  FROM zpoi  LEFT JOIN zcity ON zcity.zidmtrip=zpoi.zcity  WHERE  zsubject.zisactive=1 AND zcity.zguide=zguide.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  order by  ZSUBJECTCONFITEM.zposition asc ";

        // Errors are logged and leave whatever was already appended in result.
        try (Cursor c = db.rawQuery(query, null)) {

            while (c != null && c.moveToNext()) {

                GuideSubject subject = new GuideSubject();
                // Missing or malformed colors become 0 through the parseColor fallback.
                subject.color = CursorUtils.parseColor(Database.getString(c, "ZA_MAINCOLOR"), 0);
                subject.secondaryColor = Color.WHITE;
                subject.symbol = Database.getString(c, "ZSYMBOL");
                subject.id = Database.getInt(c, "ZSUBJECT_ZIDMTRIP");
                subject.name = Database.getString(c, "ZSUBJECT_TRANSLATION");
                result.add(new MapFilterItem(subject, true));
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
        }
    }

    /**
     * True when at least two subjects of the screen have favorite POIs; cheap because
     * getFavoriteSubjects is asked for at most two rows.
     */
    public static boolean hasMultipleMapSubjects(Database db) {

        try {

            try (Cursor c = getFavoriteSubjects(true, db)) {

                // With the limit of 2, the count is 0, 1 or 2, so > 1 means two or more.
                return c != null && c.getCount() > 1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return false;

    }

    /**
     * Returns an unclosed cursor of active screen-item subjects with a favorite, active, visible
     * POI under the guide's city-area or city filter; limited caps it at two rows, otherwise rows
     * are ordered by screen position.
     */
    public static Cursor getFavoriteSubjects(boolean limited, Database db) {

        try {
            // The limit or order clause is appended to the selection string, and the sort argument
            // is null.
            return db.query("ZGUIDESCREENITEM",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                            + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ",
                    PoiSqlColumns.appendColumns(PoiSqlColumns.subjectTranslatedProjection, "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC",
                            "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY",
                            "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY",
                            "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER"),
                    "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END) "
                            + (limited ? " limit 2 " : " order by ZGUIDESCREENITEM.ZPOSITION asc "),
                    null,
                    null);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns the default sort key name for a subject: the subject's own default key when its
     * configuration has one, else the guide's default key; "popularityRank" when no row is found
     * or on error.
     */
    public static String getSortKey(Database db, int subjectId) {
        try {
            // The CASE in the zsortkey join picks the guide's default when the subject's default
            // config item id is missing (NULL, empty or below 1).
            try (Cursor c = db.rawQuery(" SELECT distinct zsortkey.zsortkey FROM ZSORTKEYCONFITEM  LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN zsubject ON zsubject.zidmtrip="
                    + subjectId
                    + " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1  LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END ",
                    null)) {

                // Only the first distinct key is used.
                if (c != null && c.moveToFirst()) {

                    return c.getString(0);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return "popularityRank";
    }

    /**
     * Returns a cursor of sort keys with translated name, key, ascending flag and a city-area
     * marker, or null when there are none or on error; a non-null cursor must be closed by the
     * caller.
     */
    public static Cursor getSortKeyCursor(Database db, int subjectId) {

        try {
            String langCode = AppPreferences.getLanguageCode(db.context);
            Cursor c;

            // Non-positive ids read the selected guide's keys. In every branch the 'cityArea.name'
            // key is kept only when has_cityarea is set, so area sorting is not offered without
            // POIs in city areas.
            if (subjectId <= 0) {
                c = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiSqlColumns.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage =  '"
                        + langCode
                        + "' where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        null);
            } else if (subjectId == 900001) {
                // For 900001, the id getAccommodationSubject names with R.string.Favorites, the
                // query matches the first branch but only favorite POIs count for has_cityarea.
                c = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiSqlColumns.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zfavorite=1 AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage = '"
                        + langCode
                        + "' where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        null);
            } else {
                // Other ids use the subject's own sort key configuration, falling back to the
                // guide's when the subject has none; the id is bound twice because the WHERE
                // clause's CASE tests it in both arms. Here 'cityArea.name' also requires the
                // city-area filter to be off.
                c = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + PoiSqlColumns.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey , (select zpoi.z_pk FROM zpoi"
                        + SqlFilters.cityAreaFilter("zpoi.zcityarea")
                        + " WHERE  city.zidmtrip=zpoi.zcity AND zpoi.ZSUBJECT=ZSUBJECT.zidmtrip AND zpoi.zcityarea>0 AND CITYAREA.zidmtrip >0 LIMIT 1 ) AS has_cityarea ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip and   case when zguide.ZHASCITYFILTER=1 then city.zismain=1 else  1==1 end  LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "
                        + SqlFilters.joinSortKey(langCode)
                        + " WHERE  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 AND ZGUIDE.ZHASCITYAREAFILTER !=1  AND ZSUBJECT.zidmtrip= ? ELSE ZSUBJECT.zidmtrip= ? END  order by ZCATEGORY_ZNAME",
                        new String[]{String.valueOf(subjectId), String.valueOf(subjectId)});
            }

            // An empty cursor is closed here and null returned, so a non-null result always has at
            // least one row.
            if (c != null && c.getCount() > 0) {
                return c;
            }
            CursorUtils.close(c);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return null;
    }

    /**
     * Returns sort keys for active subjects of a given type, using each subject's configuration or
     * the guide's as fallback; null when none or on error, otherwise an open cursor for the caller
     * to close.
     */
    public static Cursor getSortKeysOfType(Database db, String type) {
        try {
            // The type is passed as a bound argument, unlike most ids in this class.
            Cursor c = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                    + PoiSqlColumns.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                    + "ZCATEGORY_ZNAME,zsortkey.zsortkey ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1 "
                    + SqlFilters.subjectFilter("zsubject.zidmtrip")
                    + " LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "
                    + SqlFilters.joinSortKey(AppPreferences.getLanguageCode(db.context))
                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.zisactive=1  AND ZSUBJECT.ztype= ? order by ZCATEGORY_ZNAME",
                    new String[]{type});

            // Same empty-is-null rule as getSortKeyCursor.
            if (c != null && c.getCount() > 0) {
                return c;
            }
            CursorUtils.close(c);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return null;
    }

    /**
     * Sets ZISSELECTEDBYUSER on every subject row in the table, not only those of the selected
     * guide; no exception handling is done here.
     */
    public static void setAllSelectedByUser(boolean selectedByUser, Database database) {
        database.execSql(" update zsubject set ZISSELECTEDBYUSER=" + (selectedByUser ? 1 : 0));
    }

    /**
     * Updates a single subject by zidmtrip; an unknown id changes no rows.
     */
    public static void setSelectedByUser(boolean selectedByUser, int subjectId, Database database) {
        database.execSql("update zsubject set ZISSELECTEDBYUSER=" + (selectedByUser ? 1 : 0) + " where zidmtrip=" + subjectId);
    }

    /**
     * True when the selected guide's cities hold at least one active, visible POI of this subject;
     * errors give false.
     */
    public static boolean hasPoiForSubject(Database database, int subjectId) {
        try {
            boolean condition = false;
            try (Cursor subjectsCount = database.rawQuery(" SELECT ZPOI.z_pk FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE zguide.zisselected=1 AND zsubject.zidmtrip="
                    + subjectId
                    + " AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1",
                    null)) {

                // moveToFirst is true exactly when a row came back.
                if (subjectsCount != null) {
                    condition = subjectsCount.moveToFirst();
                }
            }
            return condition;
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
            return false;
        }
    }

    /**
     * Same effect as setAllSelectedByUser(true).
     */
    public static void selectAllByUser(Database database) {
        database.execSql("update zsubject set ZISSELECTEDBYUSER=1");
    }

    /**
     * Returns the id of the first active subject of the given type in the selected guide's
     * configuration, or -1 when none or on error; with several matches the row order decides which
     * one.
     */
    public static int getSubjectIdOfType(String type, Database database) {

        int id = -1;

        try (Cursor subjectsCursor = database.rawQuery(" SELECT zsubject.zidmtrip  FROM zsubject  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf WHERE  zguide.zisselected=1  AND zsubject.zisactive=1 AND zsubject.ztype=?",
                new String[]{type})) {

            if (subjectsCursor != null && subjectsCursor.moveToFirst()) {
                id = subjectsCursor.getInt(0);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return id;
    }

    /**
     * Loads the accommodation subject of the selected guide's configuration, or null when there is
     * none or on error.
     */
    public static GuideSubject getAccommodationSubject(Database db) {

        GuideSubject gs = null;

        try {
            try (Cursor cur = db.rawQuery("SELECT " + PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                    + ", zsubject.ZCOLOR, ZSUBJECT.ZSYMBOL,ZSUBJECT.zidmtrip FROM ZSUBJECT  left join zguide on zguide.zisselected=1 "
                    + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(db.context))
                    + SqlFilters.subjectFilter("zsubject.zidmtrip")
                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype=='accommodation' order by ztype desc",
                    null)) {
                // Only the first matching row is used.
                if (cur != null && cur.moveToFirst()) {
                    gs = new GuideSubject();
                    gs.symbol = cur.getString(2);
                    int subjectId = cur.getInt(3);
                    // Subject 900000 takes the app's main color resource with white, instead of
                    // its stored colors.
                    if (subjectId == 900000) {
                        gs.color = ContextCompat.getColor(db.context, R.color.mainColor);
                        gs.secondaryColor = Color.WHITE;
                    } else {
                        gs.color = CursorUtils.parseColor(cur.getString(1), 0);
                        gs.secondaryColor = CursorUtils.parseColor(cur.getString(2), 0);
                    }
                    gs.id = subjectId;
                    // Ids 900001 and 900000 take their names from string resources; other ids use
                    // the translated name from the query.
                    if (subjectId == 900001) {
                        gs.name = db.context.getString(R.string.Favorites);
                    } else if (subjectId == 900000) {
                        gs.name = db.context.getString(R.string.Accommodation);
                    } else {
                        gs.name = cur.getString(0);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return gs;
    }

    /**
     * Finds the most popular tour POI with a picture that relates to a POI of the given subject,
     * both in the selected guide's city; returns null for non-positive ids, no match or an error.
     */
    public static Object[] getSubjectPictureInfo(Database db, int subjectId) {

        if (subjectId <= 0) {
            return null;
        }

        // TAG_ID is computed from which of ancillaries 4 and 55 is active, and the tour POI must
        // carry that tag through either model-tag join; ordering by zpopularityrank descending
        // with LIMIT 1 keeps the top one.
        try (Cursor spotCur = db.rawQuery(" SELECT ZPOI.z_pk  ,ZPOI.zidmtrip  ,PICTUREMTRIP.zimagefilename  ,PICTURELOCAL.zimagefilename  , PICTURESHARE.zimagefilename ,  ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  as TAG_ID  FROM zsubject "
                + SqlFilters.subjectFilter("zsubject.zidmtrip")
                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZPOI on zpoi.zcity= city.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                + SqlFilters.modelTagPoiJoinFilter("zpoi.zidmtrip") + SqlFilters.modelTagPoiShareJoinFilter("zpoi.zidshare")
                + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour'  AND zsubject.zisactive=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND ( ifnull(PICTUREMTRIP.zimagefilename,'')!=''  OR ifnull(PICTURELOCAL.zimagefilename,'')!=''  OR ifnull(PICTURESHARE.zimagefilename,'')!='')  AND ZPOIRELATION.ztopoi not null AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject= "
                + subjectId
                + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) AND (modeltagpoimtrip.ztag =TAG_ID  OR modeltagpoishare.ztag =TAG_ID ) order by  ZPOI.zpopularityrank desc LIMIT 1 ",
                null)) {

            Object[] infos = null;

            if (spotCur != null && spotCur.moveToFirst()) {

                String mainPath = spotCur.getString(2);
                String localPath = spotCur.getString(3);
                String sharePath = spotCur.getString(4);

                infos = new Object[3];
                // Result layout: [0] Boolean, true when the POI's z_pk is positive; [1] picture
                // path; [2] the POI's zidmtrip as Integer. Callers rely on these positions and
                // types.
                infos[0] = spotCur.getInt(0) > 0;
                // Picture preference is main, then shared, then local; localPath is used when the
                // other two are empty, even if it is empty too.
                if (StringUtils.isEmpty(mainPath)) {
                    if (!StringUtils.isEmpty(sharePath)) {
                        infos[1] = sharePath;
                    } else {
                        infos[1] = localPath;
                    }
                } else {
                    infos[1] = mainPath;
                }
                infos[2] = spotCur.getInt(1);
            }

            // null when the cursor had no row.
            return infos;
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Returns display settings for a subject, reading them from the AppSettings cache when present
     * and otherwise computing and storing them; ids of 0 or below get a fresh, uncached default
     * object.
     */
    public static SubjectSettings getSubjectSettings(Database db, int subjectId) {

        new Tracer();
        SubjectSettings settings = new SubjectSettings();
        if (subjectId <= 0) {
            return settings;
        }

        // A cached entry is returned as is, so changes to the underlying rows are not seen until
        // that cache entry is replaced.
        SubjectSettings storedSettings = AppSettings.getInstance(db.context).subjects.get(subjectId);
        if (storedSettings != null) {
            return storedSettings;
        }

        // 900001 needs no query: it is always sortable and shows pictures, and is cached like the
        // rest.
        if (subjectId == 900001) {
            settings.id = subjectId;
            settings.sortable = true;
            settings.showPicture = true;
            return AppSettings.getInstance(db.context).store(settings);
        }

        String langCode = AppPreferences.getLanguageCode(db.context);

        // ZSORT_COUNT uses the subject's own sort key count when it is above 0, else the guide's;
        // a subject with no keys in a guide with 3 gets 3. ZCATEGORY_TAG adds distinct tags found
        // by POI id and by shared id. ZDESCRIPTION_PK is set only for a non-empty description in
        // the user's language.
        String query = " SELECT  ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP ,zsubject.zcolor AS ZA_MAINCOLOR,  ZSubject.ZSYMBOL AS ZSYMBOL,  ZSubject.ZTYPE AS ZTYPE,  ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, (select count( distinct zcategory.zidmtrip) FROM ZPOI  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=zpoi.ZCATEGORY  WHERE  city.zidmtrip=zpoi.zcity  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=ZSUBJECT.zidmtrip)  AS ZCATEGORY_COUNT , (select count(distinct modeltagparent.ztag)+count(distinct modeltagparentbyidshare.ztag) FROM ZPOI  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag modeltagparent ON modeltagparent.zmodelid=zpoi.zidmtrip  AND modeltagparent.zmodeltype='poi'  LEFT JOIN zmodeltag modeltagparentbyidshare ON modeltagparentbyidshare.ZMODELIDSHARE=zpoi.zidshare  AND modeltagparentbyidshare.zmodeltype='poi'  WHERE  city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=ZSUBJECT.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  ) AS ZCATEGORY_TAG , "
                + PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                + " AS ZSUBJECT_TRANSLATION , zsubject.zcolor AS ZA_MAINCOLOR , (  SELECT CASE WHEN SORTKEYCOUNT>0 THEN SORTKEYCOUNT ELSE (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT  FROM zguide  left join ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF  WHERE zguide.zisselected=1  ) END FROM (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT FROM ZSORTKEYCONFITEM  WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF ) ) AS ZSORT_COUNT , ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE,zdescription.z_pk AS ZDESCRIPTION_PK FROM zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip "
                + SqlFilters.translationJoin("ZSUBJECT.ZIDMTRIP", langCode) + SqlFilters.subjectFilter("zsubject.zidmtrip")
                + " left join zarticle on zarticle.zsubject=ZSUBJECT.ZIDMTRIP AND zarticle.zcity=city.zidmtrip  left join ZDESCRIPTION on zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage= '"
                + langCode + "' AND ifnull(zdescription.ZTEXTHTML, '') != ''  WHERE ZSUBJECT.zidmtrip=" + subjectId;

        // If the query fails or finds no row, the default settings are still stored and returned,
        // so that result is cached as well.
        try (Cursor cursor = db.rawQuery(query, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                settings.id = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                settings.categoryCount = Database.getInt(cursor, "ZCATEGORY_COUNT");
                settings.tagCount = Database.getInt(cursor, "ZCATEGORY_TAG");
                settings.type = Database.getString(cursor, "ZTYPE");
                settings.showPicture = Database.getInt(cursor, "ZSHOW_PICTURE") == 1;
                // Sorting is offered with more than one key, or when hasDefaultSortKey is true for
                // what was read so far.
                settings.sortable = Database.getInt(cursor, "ZSORT_COUNT") > 1 || settings.hasDefaultSortKey();
                settings.showRating = Database.getInt(cursor, "ZSHOW_RATING") == 1;
                settings.name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                // A NULL description pk reads as 0, meaning no description.
                settings.hasDescription = Database.getInt(cursor, "ZDESCRIPTION_PK") > 0;
                settings.symbol = Database.getString(cursor, "ZSYMBOL");
                settings.color = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
        }

        // The value returned by store is what callers receive, the same path as the 900001 case.
        return AppSettings.getInstance(db.context).store(settings);
    }

    /**
     * Equality compares ids only, so two subjects with the same id but different names or colors
     * are equal, which also governs contains and remove on lists of subjects.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GuideSubject)) {
            return false;
        } else {
            return this.id == ((GuideSubject) o).id;
        }
    }

    /**
     * Returns a WHERE fragment padded with spaces so it can be concatenated into other queries; it
     * assumes the query has joined zperiodtype under that name.
     */
    public static String getAccommodationPeriodFilter() {

        return " zperiodtype.zisaccommodation=1 ";
    }
}
