/*
 * Builds the text pieces of SQLite queries over tables of points of interest, categories,
 * subjects, visits, trips and journal entries. Static arrays hold SELECT-list entries that rename
 * source columns to shared aliases such as ZA_ZNAME or ZVISIT_Z_PK, and several entries come from
 * the helper methods at the bottom, which emit coalesce and case expressions while the class
 * initializes. Callers pick an array, may extend it with a distance column through withDistance or
 * withOptionalDistance, flatten it with joinColumns, and finish the statement with a tail from
 * buildSortClause, buildSortClauseWithLocation or sortOrderForList. No entry carries a FROM
 * clause, so every query must join the tables and aliases, such as POITRANSLATION or PICTUREMTRIP,
 * that its chosen entries name.
 */
package com.velbevik.database;

import com.velbevik.guide.PictureColumns;
import com.velbevik.guide.Poi;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.util.CoordinateUtils;

/**
 * Only static members; the arrays are built once when the class initializes, in the order they are
 * written, and the helper methods they call only concatenate strings.
 */
public final class PoiSqlColumns {
    /**
     * Bare column names without table prefixes; the name ZIDMTRIP sits in both the first and the
     * last slot.
     */
    public static final String[] subjectColumns = new String[]{"ZIDMTRIP", "ZRATE", "ZSYMBOL", "ZLONGNAME", "ZNAME",
            "ZIDMTRIP"};
    /**
     * Alias names rather than SQL expressions. Many match aliases made by the projections below,
     * such as ZA_ZNAME, ZCATEGORY_ZNAME and ZVISIT_ZDAYNUMBER; others, such as
     * ZPOI_IS_SEPARATOR_VIEW or ZPICTURE_CURSOR, are produced by no projection in this class.
     */
    public static final String[] cursorColumns = new String[]{"_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE", "ZCATEGORY_ZNAME",
            "ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZVISIT_ORDER_IN_VIEW",
            "ZA_ZLATITUDE", "ZA_ZLONGITUDE", "ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP",
            "ZPOI_IS_STARTING_POINT", "ZPOI_IS_SEPARATOR_VIEW", "HAS_POI_ITEM",
            "ZCITYAREA_ZNAME", "ZSUBJECT_ZIDMTRIP", "ZSYMBOL", "ZA_ZMUNICIPALITY",
            "ZVISIT_ZSTART_TIME", "ZVISIT_ZEND_TIME", "ZTYPE", "ZDESCRIPTION_ZTEXTHTML", "ZVISIT_ZVISIT_DURATION",
            "ZCATEGORY_ZSYMBOL", "ZA_ZIDSHARE", "ZVISIT_ZCOMMENTS", "ZVISIT_ZRESERVATION_CODE",
            "ZVISIT_ZTYPE_OF_ROOM", "ZVISIT_ZTAGS", "ZA_ZPICTURE_IDMTRIP", "ZPICTURE_CURSOR",
            "ZPOI_RELATED_CURSOR", "ZVIS_ZPOSITION", "ZGUIDE_SKU", "ZVOYAGE_ZTRAVELTYPE",
            "ZA_REVIEWABLE", "ZVISIT_ZISOPTIONEL", "ZVISIT_ZBOOKING_URL", "ZDS_ZIDM", "ZDS_ZDEPARTURE_IATA",
            "ZVISIT_ZCREATORID", "ZVISIT_ZDATA"};
    /**
     * Its first entry starts with distinct, so once the entries are joined after SELECT the
     * statement reads SELECT DISTINCT and removes whole duplicate rows, not only repeated Z_PK
     * values; the parentheses around ZPOI.Z_PK do not narrow that, and the entry has to stay first
     * to be valid SQL. The other entries need ZPOI, ZCATEGORY, CATEGORYTRANSLATION,
     * POITRANSLATION, CITYAREA, CITYAREATRANSLATION, ZSUBJECT and ZSUBJECTCONFITEM present under
     * those names in the FROM clause.
     */
    public static final String[] poiBaseProjection = new String[]{
            "distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFilters.pictureColumn() + " AS ZA_ZPICTURE",
            PictureColumns.idmtripColumn() + " AS ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE"};
    /**
     * Each alias carries a ZDESCRIPTION_ prefix and only the ZDESCRIPTION table is referenced, so
     * this list can run against that table alone.
     */
    public static final String[] descriptionProjection = new String[]{"ZDESCRIPTION.Z_PK as ZDESCRIPTION_PK",
            "ZDESCRIPTION.ZARTICLE as ZDESCRIPTION_ZARTICLE", "ZDESCRIPTION.ZPOI as ZDESCRIPTION_ZPOI",
            "ZDESCRIPTION.ZLANGUAGE as ZDESCRIPTION_ZLANGUAGE", "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
            "ZDESCRIPTION.ZSUBJECT as ZDESCRIPTION_ZSUBJECT", "ZDESCRIPTION.ZEXTERNALLINK as ZDESCRIPTION_ZEXTERNALLINK"};
    /**
     * A short list for summary rows: coordinates, rating, duration, votes and the category. The
     * leading space before distinct does not matter in SQL, but the entry must still come first
     * for DISTINCT to be valid.
     */
    public static final String[] poiSummaryProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            categoryNameColumn(),
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"};
    /**
     * No DISTINCT here, so each joined ZVISIT or ZDESCRIPTION row yields its own output row for
     * the same POI. The alias ZA_ZCATEGORY_ZIDMTRIP is filled from ZPOI.ZCATEGORY in this list,
     * whereas poiBaseProjection fills the same alias from ZCATEGORY.ZIDMTRIP; code reading that
     * alias gets whichever value the chosen projection supplies. Names come from ZPOI.ZNAME and
     * CITYAREA.ZNAME directly, with no translation fallback.
     */
    public static final String[] poiDetailProjection = new String[]{"ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
            "ZPOI.ZMANUALLYDELETEDFROMTRIP as ZA_ZMANUALLYDELETEDFROMTRIP",
            "ZPOI.ZALREADYSUGGESTED as ZA_ZALREADYSUGGESTED", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING", "ZPOI.ZNAME as ZA_ZNAME",
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP", "ZPOI.ZSTREET as ZA_ZSTREET",
            "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER", "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZPOI.ZPHONE as ZA_ZPHONE", "ZPOI.ZCITY as ZA_ZCITY",
            "ZPOI.ZADDRESS as ZA_ZADDRESS", "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
            "ZPOI.ZFAX as ZA_ZFAX", "ZPOI.ZZIP as ZA_ZZIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
            "ZPOI.ZEMAIL as ZA_ZEMAIL", "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE", "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZPOI as ZVISIT_ZPOI", "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP", "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
            "ZPOI.ZCREATEDAT as ZA_ZCREATEDAT", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};
    /**
     * The mixed-case ZSubject prefix works because SQLite matches table names without regard to
     * case; the query must also join ZSUBJECTCONFITEM.
     */
    public static final String[] subjectProjection = new String[]{
            "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
            "ZSubject.ZCOLOR as ZA_MAINCOLOR",
            "ZSubject.ZSYMBOL as ZSYMBOL",
            "ZSubject.ZTYPE as ZTYPE",
            "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE"};

    /**
     * The six entries of subjectProjection followed by the translated subject name, seven in all.
     * It must stay below subjectProjection: a static initializer that names a later field by its
     * simple name does not compile.
     */
    public static final String[] subjectTranslatedProjection = appendColumns(subjectProjection, subjectTranslationColumn());

    /**
     * Eight entries: the six of subjectProjection, the translated name, then the subject id
     * expression again under the alias ZSUBJECT_ZIDMTRIP.
     */
    public static final String[] subjectProjectionWithIdmtrip = appendColumns(subjectProjection, subjectTranslationColumn(), "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP");

    /**
     * Combines the visit's placement (day, period, order within the period) with the visited POI's
     * ids, duration and position; categoryNameColumn needs ZCATEGORY and CATEGORYTRANSLATION in
     * the join alongside ZVISIT and ZPOI.
     */
    public static final String[] visitProjection = new String[]{
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
            "ZVISIT.ZPOI as ZVISIT_ZPOI",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"
    };

    /**
     * Like visitProjection but with the visit's creation time and ZPOI.ZIDMTRIP, and with the
     * untranslated ZCATEGORY.ZNAME, so CATEGORYTRANSLATION need not be joined.
     */
    public static final String[] visitJournalProjection = new String[]{
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZPOI as ZVISIT_ZPOI",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
            "ZVISIT.ZCREATEDAT as ZVISIT_ZCREATEDAT",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"};
    /**
     * Reads only ZTRIP, and each alias equals the column name, so code can address the result
     * columns by the same names as the table's own.
     */
    public static final String[] tripProjection = new String[]{
            "ZTRIP.Z_PK as Z_PK",
            "ZTRIP.ZCURRENTDAYNUMBER as ZCURRENTDAYNUMBER",
            "ZTRIP.ZENDDATE as ZENDDATE",
            "ZTRIP.ZSTARTDATE as ZSTARTDATE",
            "ZTRIP.ZNAME as ZNAME",
            "ZTRIP.ZSHOULDPUBLISH as ZSHOULDPUBLISH",
            "ZTRIP.ZSHOULDSHARE as ZSHOULDSHARE",
            "ZTRIP.ZSHAREINCLUDENOTES as ZSHAREINCLUDENOTES",
            "ZTRIP.ZSHAREINCLUDEPICTURES as ZSHAREINCLUDEPICTURES",
            "ZTRIP.ZISMAIN as ZISMAIN",
            "ZTRIP.ZWEBPAGE as ZWEBPAGE",
            "ZTRIP.ZUPDATEDAT as ZUPDATEDAT",
            "ZTRIP.ZSHAREDAT as ZSHAREDAT",
            "ZTRIP.ZCREATEDAT as ZCREATEDAT",
            "ZTRIP.ZCURRENTPERIOD as ZCURRENTPERIOD",
            "ZTRIP.ZIDSHARE as ZIDSHARE",
            "ZTRIP.ZISTEMPLATE as ZISTEMPLATE",
            " ZTRIP.ZISACTIVE as ZISACTIVE",
            "ZTRIP.ZDURATION as ZDURATION",
            "ZTRIP.ZIDLOCAL as ZIDLOCAL",
            "ZTRIP.ZGUIDE as ZGUIDE"};
    /**
     * The POI's row id together with its three identifiers (idmtrip, idshare and idlocal), enough
     * to match one POI across those id spaces.
     */
    public static final String[] poiShareIdsProjection = new String[]{"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"};
    /**
     * Two columns of ZDELETEDOBJECTS, the object's share id and its class, with prefixed aliases.
     */
    public static final String[] deletedObjectsProjection = new String[]{
            "ZDELETEDOBJECTS.ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID",
            "ZDELETEDOBJECTS.ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS"};
    /**
     * Like poiBaseProjection but using the untranslated CITYAREA.ZNAME and adding CITY.ZSKU, so
     * CITY and PICTUREMTRIP must be joined as well; ZA_HAS_YELP is always the empty string here.
     */
    public static final String[] poiListProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "CITY.ZSKU AS ZCITY_ZSKU",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            yelpPlaceholderColumn(),
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * No DISTINCT, so a POI visited several times yields a row per ZVISIT row, each carrying that
     * visit's start time, comments, reservation code, room type, Z_PK and creator.
     */
    public static final String[] poiVisitProjection = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZRATING as ZA_ZRATING",
            poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            Poi.extraProjectionColumn(),
            "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS",
            "ZVISIT.ZRESERVATION_CODE as ZVISIT_ZRESERVATION_CODE",
            "ZVISIT.ZTYPE_OF_ROOM as ZVISIT_ZTYPE_OF_ROOM",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            yelpPlaceholderColumn(),
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * Reads POI values from one of three joined copies of the POI table, ZPOI, ZPOIshare and
     * ZPOIidlocal. The _id uses coalesce and so takes the first non-null Z_PK, while
     * poiFieldCoalesce chooses by z_pk greater than zero; for example, with no ZPOI match (null
     * Z_PK) and ZPOIshare.Z_PK 7, _id is 7 and every field built with poiFieldCoalesce comes from
     * ZPOIshare. ZPERIODTYPE must be joined for the accommodation flag.
     */
    public static final String[] poiCoalescedProjection = new String[]{
            "coalesce(ZPOI.Z_PK,ZPOIshare.Z_PK,ZPOIidlocal.Z_PK) AS _id",
            poiFieldCoalesce("ZIDMTRIP") + " as ZA_ZIDMTRIP",
            poiFieldCoalesce("ZRATING") + " as ZA_ZRATING",
            poiFieldCoalesce("ZLATITUDE") + " as ZA_ZLATITUDE",
            poiFieldCoalesce("ZLONGITUDE") + " as ZA_ZLONGITUDE",
            poiFieldCoalesce("ZSUBJECT") + " as ZA_ZSUBJECT",
            poiFieldCoalesce("ZCATEGORY") + " as ZA_ZCATEGORY_ZIDMTRIP",
            poiFieldCoalesce("ZMUNICIPALITY") + " as ZA_ZMUNICIPALITY",
            poiFieldCoalesce("ZIDSHARE") + " as ZA_ZIDSHARE",
            poiNameAllSourcesColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE",
            "ZPERIODTYPE.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION",
            Poi.extraProjectionColumn(),
            "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
            "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            yelpPlaceholderColumn(),
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            " ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * Takes the picture file name straight from zpicture instead of SqlFilters.pictureColumn(), so
     * the query must join zpicture; ZVISIT supplies the period placement.
     */
    public static final String[] poiPictureProjection = new String[]{
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZRATING as ZA_ZRATING",
            poiNameColumn(),
            " zpicture.zimagefilename as ZA_ZPICTURE",
            categoryNameColumn(),
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
            "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};

    /**
     * ZA_ZUSEDINTRIP is derived from the joined visit rather than read from ZPOI: when no visit
     * row is joined, zvisit.z_pk is NULL, NULL > 0 is not true, and the case yields 0. ZSYMBOL
     * prefers the category's symbol, with NULLIF turning an empty one into NULL so the subject's
     * symbol is used instead. The current-period flag is 1 only when a visit exists and its day
     * and period equal the trip's current ones: with current day 3 and period 2, a visit on day 3
     * in period 1 gives 0.
     */
    public static final String[] poiUsageProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            " case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "CITY.ZSKU AS ZCITY_ZSKU",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            " case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD  then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
            yelpPlaceholderColumn(),
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};
    /**
     * Carries ZA_ZNAME and ZCITYAREA_ZNAME, the aliases the name and city-area sort clauses below
     * refer to, plus ranking, price range and municipality.
     */
    public static final String[] poiCityAreaProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZSUBJECT.ZTYPE as ZTYPE",
            poiNameColumn(),
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME"};
    /**
     * Entry for entry the same as poiUsageProjection; the two arrays are separate objects, so a
     * change to one is not reflected in the other.
     */
    public static final String[] poiUsageDayProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            " case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
            poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(),
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "CITY.ZSKU AS ZCITY_ZSKU",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            " case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD  then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
            yelpPlaceholderColumn(),
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};
    /**
     * Joins zpoipricecategory without aggregating, so DISTINCT removes only rows that match in
     * every column: a POI with two different prices comes back as two rows.
     */
    public static final String[] poiPriceProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
            "zpoipricecategory.zprice as ZA_ZPRICECAT",
            "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP"};

    /**
     * The POI fields of poiPriceProjection without the price category, booking id and picture id;
     * it names no CITYAREA, CATEGORYTRANSLATION or CITY column, so those tables need not be
     * joined.
     */
    public static final String[] poiRatedProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE"};

    /**
     * min() makes the query an aggregate: without a GROUP BY the whole result collapses to a
     * single row, so a grouping such as on ZPOI.Z_PK is needed for one row per POI. SQLite then
     * fills the plain columns, ZA_ZBOOKINGID among them, from the row that holds the lowest price.
     */
    public static final String[] poiMinPriceProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "CITY.ZSKU as ZCITY_ZSKU",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE as ZTYPE",
            "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
            "min(zpoipricecategory.zprice) as ZA_ZPRICECAT",
            "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            yelpPlaceholderColumn()};

    /**
     * Like poiListProjection, but ZSYMBOL falls back from an empty or missing category symbol to
     * the subject's symbol, ZTYPE is left out, and ZSHOW_PICTURE is added, so ZSUBJECTCONFITEM
     * must be joined.
     */
    public static final String[] poiCityProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", poiNameColumn(),
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "CITY.ZSKU AS ZCITY_ZSKU",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
            "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            yelpPlaceholderColumn()};

    /**
     * Two entries produce the alias _id, both from ZJOURNALENTRY.ZIDLOCAL; the distinct one must
     * stay first. The symbol case checks in order: picture gives '!', video gives a fixed
     * character, a note whose subject id is missing or below 1 gives 'Y', and anything else takes
     * the subject's symbol. ifnull maps a missing subject to -1, so a note with no joined subject
     * also lands on 'Y', while a note with subject id 5 takes that subject's symbol.
     */
    public static final String[] journalEntryProjection = new String[]{"distinct(ZJOURNALENTRY.ZIDLOCAL) as _id",
            "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
            "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
            "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
            " ZJOURNALENTRY.ZVIDEOFILENAME  as ZTRIPJOURNALENTRY_ZVIDEOFILENAME",
            "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
            "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
            "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
            "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
            "ZJOURNALENTRY.ZJOURNALIDSHARE as ZJOURNAL_ZIDSHARE",
            "ZJOURNALENTRY.ZJOURNALIDLOCAL as ZJOURNAL_IDLOCAL",
            "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
            "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
            "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
            "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
            "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
            "ZSUBJECT.ZIDMTRIP  as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
            "ZJOURNALENTRY.ZIDLOCAL as _id",
            "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
            "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
            "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
            "ZJOURNALENTRY.ZCREATORID as ZTRIPJOURNALENTRY_ZCREATORID",
            "ZJOURNALENTRY.ZCREATORNAME as ZTRIPJOURNALENTRY_ZCREATORNAME",
            "case when ZJOURNALENTRY.ZTYPE='picture' then '!'  " +
                    "else  " +
                        "case when ZJOURNALENTRY.ZTYPE='video' then '\u019a'  else " +
                            "case when ifnull(zsubject.zidmtrip,-1)<1 and ZJOURNALENTRY.ZTYPE='note' then 'Y'  " +
                                " else zsubject.zsymbol" +
                            " end " +
                         " end end as ZTRIPJOURNALENTRY_ZSBJSMB",
            "zsubject.zcolor as ZTRIPJOURNALENTRY_ZSBJMC",
            "ZJOURNALENTRY.ZURL as ZTRIPJOURNALENTRY_ZURL"};

    /**
     * Detail version with the row id, POI picture, POI name and sync flag. The name entry has no
     * AS: SQL accepts an alias written straight after an expression, so the closing parenthesis
     * followed by ZTRIPJOURNALENTRY_ZPOINAME still names the column. The symbol rule differs from
     * journalEntryProjection: the subject's symbol wins whenever it is non-null, and without one a
     * picture gets '!' and every other type, video included, gets 'Y'.
     */
    public static final String[] journalEntryDetailProjection = new String[]{"distinct(ZJOURNALENTRY.ZIDLOCAL) as _id",
            "ZJOURNALENTRY.rowid as _ROWID",
            "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
            "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
            " ZJOURNALENTRY.ZIMAGEFILENAME  as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
            " ZJOURNALENTRY.ZVIDEOFILENAME  as ZTRIPJOURNALENTRY_ZVIDEOFILENAME",
            " zpicture.zimagefilename  as ZTRIPJOURNALENTRY_ZIMAGEPOIFILENAME",
            " zpicture.zidmtrip as ZTRIPJOURNALENTRY_ZIMAGEIMTRIP",
            " ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
            coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname")
            + "ZTRIPJOURNALENTRY_ZPOINAME",
            "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
            "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
            "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
            "ZJOURNALENTRY.ZJOURNALIDSHARE as ZJOURNAL_ZIDSHARE",
            "ZJOURNALENTRY.ZJOURNALIDLOCAL as ZJOURNAL_IDLOCAL",
            "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
            "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
            "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
            "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
            "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
            "ZSUBJECT.ZIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
            "ZJOURNALENTRY.ZIDLOCAL as _id",
            "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
            "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
            "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
            "ZJOURNALENTRY.ZURL as ZTRIPJOURNALENTRY_ZURL",
            "ZJOURNALENTRY.ZCREATORNAME as ZTRIPJOURNALENTRY_ZCREATORNAME",
            "ZJOURNALENTRY.ZCREATORID as ZTRIPJOURNALENTRY_ZCREATORID",
            "ZJOURNALENTRY.ZISSYNC as ZTRIPJOURNALENTRY_ZISSYNC", "ZPOI.Z_PK as ZPOI_PK",
            "  coalesce(zsubject.zsymbol,  CASE WHEN ZJOURNALENTRY.ZTYPE = 'picture' THEN '!' else  'Y' end  )   " +
                    "as ZTRIPJOURNALENTRY_ZSBJSMB",
            "zsubject.zcolor as ZTRIPJOURNALENTRY_ZSBJMC"};

    /**
     * The trailing comma after subjectTranslationColumn() is allowed in a Java array initializer
     * and adds no element; that last entry needs SUBJECTTRANSLATION joined.
     */
    public static final String[] poiTranslatedProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", poiNameColumn(),
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
            SqlFilters.pictureColumn() + " as ZA_ZPICTURE",
            "ZPOI.ZCITYAREA as ZA_ZCITYAREA", "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            categoryNameColumn(), coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
            + " as ZCITYAREA_ZNAME", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE", "ZSUBJECT.ZTYPE as ZTYPE",
            " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
            subjectTranslationColumn(),};

    /**
     * Qualified columns without aliases, spanning zpicture, ZPOI and ZSUBJECT, so a query using
     * them must include all three under those names.
     */
    public static final String[] pictureFilterColumns = new String[]{"zpicture.zimagefilename", "ZPOI.ZHOMEPAGE",
            "ZPOI.zname", "zpicture.zidmtrip", "ZPOI.zidmtrip", "ZSUBJECT.ZNAME"};
    /**
     * Alias names only, like cursorColumns but shorter and adding ZA_HAS_YELP, ZVISIT_Z_PK and
     * ZVISIT_ZCREATORID; yelpPlaceholderColumn produces the first, and several projections that
     * join ZVISIT produce the other two.
     */
    public static final String[] poiHeaderColumns = new String[]{"_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE", "ZCATEGORY_ZNAME",
            "ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZVISIT_ORDER_IN_VIEW",
            "ZA_ZLATITUDE", "ZA_ZLONGITUDE", "ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP",
            "ZPOI_IS_STARTING_POINT", "ZPOI_IS_SEPARATOR_VIEW", "HAS_POI_ITEM",
            "ZCITYAREA_ZNAME", "ZSUBJECT_ZIDMTRIP", "ZSYMBOL", "ZA_HAS_YELP", "ZVISIT_Z_PK",
            "ZVISIT_ZCREATORID", "ZA_ZMUNICIPALITY"};

    /**
     * The smallest POI list: id, resolved name, subject type and city-area name.
     */
    public static final String[] poiTitleProjection = new String[]{
            " distinct ZPOI.Z_PK as _id",
            poiNameColumn(),
            "ZSUBJECT.ZTYPE as ZTYPE",
            coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME"};

    /**
     * Resolves the name across the translation, the base row and the two alternate POI rows.
     * Traced, it yields "   coalesce(
     * POITRANSLATION.ZNAME,ZPOI.ZNAME,ZPOIshare.ZNAME,ZPOIidlocal.ZNAME,'', '') as ZA_ZNAME"; the
     * passed "''" and the one coalesceVarargs always adds mean the value is never NULL.
     */
    public static String poiNameAllSourcesColumn() {
        return coalesceVarargs("POITRANSLATION.ZNAME", "ZPOI.ZNAME", "ZPOIshare.ZNAME", "ZPOIidlocal.ZNAME", "''") + " as ZA_ZNAME";
    }

    /**
     * Every column, first included, is followed by a comma, and the closing empty-string literal
     * then takes the place after the last comma, so the list never ends on a dangling one. With no
     * extra columns the result is "   coalesce( A, '')". Because '' comes last, the expression
     * yields the empty string rather than NULL when every column is NULL.
     */
    public static String coalesceVarargs(String first, String... columns) {
        StringBuilder sb = new StringBuilder("   coalesce( " + first + ",");
        for (String column : columns) {
            sb.append(column).append(",");
        }
        sb.append(" '')");
        return sb.toString();
    }

    /**
     * A POI with no translation row but a ZNAME yields ZPOI.ZNAME; with neither, the column holds
     * '' rather than NULL.
     */
    public static String poiNameColumn() {
        return coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " as ZA_ZNAME";
    }

    /**
     * The appended empty-string literal makes the result non-NULL; leading spaces are harmless
     * inside a SELECT list. Output for ("A", "B") is "   coalesce( A,B, '')".
     */
    public static String coalesceTwo(String one, String two) {
        return "   coalesce( " + one + "," + two + ", '')";
    }

    /**
     * Same shape as coalesceTwo with a third fallback before the empty string.
     */
    public static String coalesceThree(String one, String two, String three) {
        return "   coalesce( " + one + "," + two + "," + three + ", '')";
    }

    /**
     * LIKE without wildcards compares the whole string, and SQLite's LIKE ignores ASCII case by
     * default, so 'not classified' also matches. The test reads the untranslated ZCATEGORY.zname:
     * a category stored under that name gives '' even when a translation exists, while any other
     * category gives its translation, else its own name, else ''.
     */
    public static String categoryNameColumn() {
        return "case when ZCATEGORY.zname like 'Not classified'"
                + " then '' else (" + coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + ") end as ZCATEGORY_ZNAME";
    }

    /**
     * Translated subject name, falling back to ZSUBJECT.ZNAME and then to ''; needs
     * SUBJECTTRANSLATION joined.
     */
    public static String subjectTranslationColumn() {
        return coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME") + " as ZSUBJECT_TRANSLATION";
    }

    /**
     * A null position returns the very array passed in, not a copy; otherwise the position's
     * latitude and longitude go to withDistance.
     */
    public static String[] withOptionalDistance(org.mapsforge.a.a.a_2 focus, String[] baseColumns) {
        if (focus == null) {
            return baseColumns;
        }
        return withDistance(focus.getLatitude(), focus.getLongitude(), baseColumns);
    }

    /**
     * Coordinates that CoordinateUtils.isValidCoordinate rejects return baseColumns itself; valid
     * ones give a new array one longer, whose last entry is the distance expression from
     * ToastUtils aliased ZA_ZDISTANCE. Code reading ZA_ZDISTANCE has to allow for the column being
     * absent.
     */
    public static String[] withDistance(double lat, double lng, String[] baseColumns) {
        if (!CoordinateUtils.isValidCoordinate(lat, lng)) {
            return baseColumns;
        }
        return appendColumns(baseColumns, ToastUtils.distanceExpression(lat, lng) + " as ZA_ZDISTANCE");
    }

    /**
     * Builds a new array of base.length + columns.length slots: the extras go to the positions
     * after base, then base is copied to the front; the two ranges do not overlap, so the order of
     * the steps does not matter. A base of 6 with one extra gives 7 entries, the extra at index 6.
     * Only references are copied, and a null base throws NullPointerException at the first line.
     */
    public static String[] appendColumns(String[] base, String... columns) {
        String[] merged = new String[base.length + columns.length];
        for (int index = 0; index < columns.length; index++) {
            merged[base.length + index] = columns[index];
        }
        System.arraycopy(base, 0, merged, 0, base.length);
        return merged;
    }

    /**
     * Puts a comma between entries and none after the last: ["a","b","c"] gives "a,b,c", one entry
     * gives it alone and an empty array gives "". Entries are not trimmed or checked, so a
     * distinct entry is valid SQL only when it is first in the array.
     */
    public static String joinColumns(String[] columns) {
        StringBuilder projectionBuilder = new StringBuilder();
        int counter = 0;
        int size = columns.length;
        for (String column : columns) {
            projectionBuilder.append(column);
            if (counter != size - 1) {
                projectionBuilder.append(",");
            }
            counter++;
        }
        return projectionBuilder.toString();
    }

    /**
     * Same as buildSortClauseWithLocation with no position and distance sorting off, so "distance"
     * orders by name only.
     */
    public static String buildSortClause(String sortBy, String municipality) {
        return buildSortClauseWithLocation(sortBy, null, false, municipality);
    }

    public static String buildSortClauseWithLocation(String sortBy,
                                                     org.mapsforge.a.a.a_2 currentPosition,
                                                     boolean sortByDistance,
                                                     String municipality) {
        // Only the distance template contains %s; it is filled either with the distance expression
        // plus " desc ," or with "", the latter leaving " order by   ZA_ZNAME COLLATE NOCASE  ,
        // ZA_ZNAME COLLATE NOCASE " followed by one more space.
        if ("distance".equalsIgnoreCase(sortBy)) {
            // The distance term is used only when sortByDistance is set, currentPosition is
            // non-null and its h() returns true; the null check comes first, so a missing position
            // never reaches that call.
            String sortClause = String.format(sortOrderFor(sortBy, municipality),
                    sortByDistance && currentPosition != null && currentPosition.h()
                            ? ToastUtils.distanceExpression(currentPosition.getLatitude(), currentPosition.getLongitude()) + " desc ,"
                            : "");
            return sortClause + " ";
        }
        // Every other template is returned as sortOrderFor built it; none contains %s, so no
        // second formatting is needed.
        return sortOrderFor(sortBy, municipality);
    }

    /**
     * Matches sortBy case-insensitively against a fixed list; a null or unknown value falls
     * through to the featured-then-popularity ordering at the end. "name" and "subject.name" give
     * the same clause, as do "trip_dates" and "ac_date", and both popularity and price sort
     * descending here.
     */
    private static String sortOrderFor(String sortBy, String municipality) {
        // Orders by translated area name, featured POIs first within an area, then translated POI
        // name, each text key compared without case via COLLATE NOCASE.
        if ("cityArea.name".equalsIgnoreCase(sortBy)) {
            return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ,ZPOI.ZFEATURED desc, coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
        }
        if ("distance".equalsIgnoreCase(sortBy)) {
            // Returned with its %s unfilled; callers must pass it through String.format before
            // use.
            return " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
        }
        if ("municipality".equalsIgnoreCase(sortBy)) {
            // Rows with no municipality sort as if they had the given one: with municipality 'B',
            // a NULL municipality sorts among the 'B' rows. The value goes through
            // StringUtils.escapeForSql before being placed between the quotes.
            return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ,'%s') COLLATE NOCASE asc ", StringUtils.escapeForSql(municipality));
        }
        if ("name".equalsIgnoreCase(sortBy)) {
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        }
        if ("popularityRank".equalsIgnoreCase(sortBy)) {
            return String.format(" order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
        }
        if ("price".equalsIgnoreCase(sortBy)) {
            return String.format(" order by ZPOI.ZPRICERANGE %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
        }
        if ("subject.name".equalsIgnoreCase(sortBy)) {
            return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        }
        if ("trip_dates".equalsIgnoreCase(sortBy)) {
            return " order by ZA_ZNAME COLLATE NOCASE ";
        }
        if ("ac_date".equalsIgnoreCase(sortBy)) {
            return " order by ZA_ZNAME COLLATE NOCASE ";
        }
        // Starts with group by, so it yields one row per municipality and has to be the only
        // grouping in the statement, placed after any WHERE.
        if ("municipality_header".equalsIgnoreCase(sortBy)) {
            return " group by ZPOI.ZMUNICIPALITY "
                    + " order by ZPOI.ZMUNICIPALITY  COLLATE NOCASE asc ";
        }
        // Groups on the alias ZCITYAREA_ZNAME, which only works if the chosen projection defines
        // it, as poiCityAreaProjection and poiTitleProjection do.
        if ("cityArea.name_header".equalsIgnoreCase(sortBy)) {
            return " group by ZCITYAREA_ZNAME "
                    + " order by ZCITYAREA_ZNAME COLLATE NOCASE " + " asc ";
        }
        // Featured first, then higher ZPOPULARITYRANK values first, then name.
        return String.format(" order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
    }

    /**
     * Gives the same clauses as sortOrderFor, except that ascOrder picks asc or desc for
     * popularityRank, price and the default; every other branch ignores it.
     */
    public static String sortOrderForList(String sortBy, String municipality, boolean ascOrder) {
        if ("distance".equalsIgnoreCase(sortBy)) {
            // The %s is filled with "", so a list sorted by "distance" is ordered by name alone;
            // no position is consulted here.
            String sortClause = String.format(sortOrderFor(sortBy, municipality), "");
            return sortClause + " ";
        }
        if ("cityArea.name".equalsIgnoreCase(sortBy)) {
            return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ,ZPOI.ZFEATURED desc, coalesce( "
                    + "POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
        } else if ("distance".equalsIgnoreCase(sortBy)) {
            String sortClause = " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
            return sortClause;
        } else if ("municipality".equalsIgnoreCase(sortBy)) {
            return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ,'%s') COLLATE NOCASE asc ",
                    StringUtils.escapeForSql(municipality));
        } else if ("name".equalsIgnoreCase(sortBy)) {
            String sortClause = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
            return sortClause;
        } else if ("popularityRank".equalsIgnoreCase(sortBy)) {
            // With ascOrder true this reads " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK
            // asc  , ZA_ZNAME COLLATE NOCASE asc ".
            return String.format(" order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ",
                    (ascOrder ? " asc " : " desc "));
        } else if ("price".equalsIgnoreCase(sortBy)) {
            // With ascOrder false this reads " order by ZPOI.ZPRICERANGE  desc  , ZA_ZNAME COLLATE
            // NOCASE asc ".
            return String.format(" order by ZPOI.ZPRICERANGE %s , ZA_ZNAME COLLATE NOCASE asc ",
                    (ascOrder ? " asc " : " desc "));
        } else if ("subject.name".equalsIgnoreCase(sortBy)) {
            String sortClause = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
            return sortClause;
        } else if ("trip_dates".equalsIgnoreCase(sortBy)) {
            return " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("ac_date".equalsIgnoreCase(sortBy)) {
            return " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("municipality_header".equalsIgnoreCase(sortBy)) {
            return " group by ZPOI.ZMUNICIPALITY "
                    + " order by ZPOI.ZMUNICIPALITY  COLLATE NOCASE asc ";
        } else if ("cityArea.name_header".equalsIgnoreCase(sortBy)) {
            return " group by ZCITYAREA_ZNAME "
                    + " order by ZCITYAREA_ZNAME COLLATE NOCASE " + " asc ";
        } else {
            // A null or unknown sortBy lands here, with the popularity direction taken from
            // ascOrder.
            return String.format(" order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ",
                    (ascOrder ? " asc " : " desc "));
        }
    }

    // Takes the field from ZPOI, else from the row matched by share id, else from the row matched by local id.
    public static String poiFieldCoalesce(String field) {
        // The field is pasted in unquoted, so it must be a bare column name that all three POI
        // tables share. A missing joined row has a NULL z_pk, and NULL > 0 is not true, so the
        // case moves on: poiFieldCoalesce("ZRATING") yields zpoi.ZRATING when ZPOI matched, else
        // ZPOIshare.ZRATING when that matched, else ZPOIidlocal.ZRATING, which is NULL if nothing
        // matched.
        return " case when ZPOI.z_pk>0 then zpoi." + field + " else " + " " +
                "case when ZPOIshare.z_pk>0 then ZPOIshare." + field + " else  ZPOIidlocal." + field + " end  end ";
    }

    /**
     * A constant empty string, so every projection that includes it has a ZA_HAS_YELP column, as
     * poiHeaderColumns lists, without reading any table.
     */
    public static String yelpPlaceholderColumn() {
        return " '' as ZA_HAS_YELP";
    }

    public static String hasLocationColumn() {
        // Chooses the source row the same way as poiFieldCoalesce and yields 1 when latitude or
        // longitude is non-zero, 0 when both are exactly 0.0: latitude 0.0 with longitude 10.5
        // counts as located, (0.0, 0.0) does not. If no row matched, the comparisons on NULL give
        // NULL.
        return " case when ZPOI.z_pk>0 then (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) else " +
                " case when ZPOIshare.z_pk>0 then (ZPOIshare.zlatitude !=0.0 OR ZPOIshare.zlongitude !=0.0) else " +
                " (ZPOIidlocal.zlatitude !=0.0 OR ZPOIidlocal.zlongitude !=0.0)  end  end ";
    }
}
