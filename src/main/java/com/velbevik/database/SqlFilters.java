package com.velbevik.database;

import android.database.DatabaseUtils;

/**
 * SQL fragments the queries splice in: LEFT JOINs that bring in a table under the alias the
 * projections name (CITY, CITYAREA, POITRANSLATION, ...), translation joins for the app language
 * and a few column expressions. Each fragment starts and ends with a space.
 */
public final class SqlFilters {

    private SqlFilters() {
    }

    /** The value as an SQL string literal. */
    public static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(value == null ? "" : value);
    }

    /** ZTRANSLATION under alias for rows of modelType whose idColumn equals column, in language. */
    private static String translation(String alias, String modelType, String idColumn, String column, String language) {
        return " LEFT JOIN ZTRANSLATION " + alias + " ON " + alias + ".ZMODELTYPE='" + modelType + "' AND "
                + alias + "." + idColumn + "=" + column + " AND " + alias + ".ZLANGUAGE=" + quote(language) + " ";
    }

    // Translations

    public static String joinPoiTranslation(String poiIdColumn, String language) {
        return translation("POITRANSLATION", "poi", "ZMODELID", poiIdColumn, language);
    }

    /** POI translation plus the three picture sources (by id, local id and share id) of ZPOI. */
    public static String poiTranslationJoin(String language) {
        return joinPoiTranslation("ZPOI.ZIDMTRIP", language)
                + " LEFT JOIN ZPICTURE PICTUREMTRIP ON ZPOI.ZPICTURE=PICTUREMTRIP.ZIDMTRIP "
                + " LEFT JOIN ZPICTURE PICTURELOCAL ON ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL "
                + " LEFT JOIN ZPICTURE PICTURESHARE ON ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE ";
    }

    /** Subject translation (SUBJECTTRANSLATION). */
    public static String translationJoin(String subjectIdColumn, String language) {
        return translation("SUBJECTTRANSLATION", "subject", "ZMODELID", subjectIdColumn, language);
    }

    public static String joinCategoryTranslation(String categoryIdColumn, String language) {
        return translation("CATEGORYTRANSLATION", "category", "ZMODELID", categoryIdColumn, language);
    }

    public static String articleCategoryTranslationJoin(String articleCategoryIdColumn, String language) {
        return translation("ARTICLECATEGORYTRANSLATION", "article_category", "ZMODELID", articleCategoryIdColumn, language);
    }

    public static String joinPeriodTypeTranslation(String language) {
        return translation("PERIODTYPETRANSLATION", "period_type", "ZMODELID", "ZPERIODTYPE.ZIDMTRIP", language);
    }

    public static String joinSortKey(String language) {
        return translation("SORTKEYTRANSLATION", "sort_key", "ZMODELID", "ZSORTKEY.ZIDMTRIP", language);
    }

    /** Guide tag translation by tag id (TAGTRANSLATION). */
    public static String joinTagTranslation(String tagIdColumn, String language) {
        return translation("TAGTRANSLATION", "tag", "ZMODELID", tagIdColumn, language);
    }

    /** Guide tag translation by the tag's share id (TAGTRANSLATIONIDSHARE). */
    public static String joinTagTranslationIdShare(String tagShareIdColumn, String language) {
        return translation("TAGTRANSLATIONIDSHARE", "tag", "ZMODELIDSHARE", tagShareIdColumn, language);
    }

    /** Travel tag (ZTAGTRAVEL) translation by share id, under TAGTRANSLATION. */
    public static String joinTagTravelTranslation(String tagShareIdColumn, String language) {
        return translation("TAGTRANSLATION", "tag_travel", "ZMODELIDSHARE", tagShareIdColumn, language);
    }

    /** Guide name translation (GUIDETRANSLATION). */
    public static String buildLanguageFilter(String guideIdColumn, String language) {
        return translation("GUIDETRANSLATION", "guide", "ZMODELID", guideIdColumn, language);
    }

    /** City name translation (CITYTRANSLATION) of the CITY alias. */
    public static String buildGuideFilter(String language) {
        return translation("CITYTRANSLATION", "city", "ZMODELID", "CITY.ZIDMTRIP", language);
    }

    public static String joinCityAreaTranslation(String cityAreaIdColumn, String language) {
        return translation("CITYAREATRANSLATION", "city_area", "ZMODELID", cityAreaIdColumn, language);
    }

    /** The article descriptions (ZDESCRIPTION) of ZARTICLE in language. */
    public static String languageFilter(String language) {
        return " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZARTICLE=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=" + quote(language) + " ";
    }

    // Regions

    public static String cityFilter(String cityIdColumn) {
        return " LEFT JOIN ZCITY CITY ON CITY.ZIDMTRIP=" + cityIdColumn + " ";
    }

    /** CITY with its name translation. */
    public static String buildAppFilter(String cityIdColumn, String language) {
        return cityFilter(cityIdColumn) + buildGuideFilter(language);
    }

    public static String cityAreaFilter(String cityAreaIdColumn) {
        return " LEFT JOIN ZCITY CITYAREA ON CITYAREA.ZIDMTRIP=" + cityAreaIdColumn + " ";
    }

    /** CITYAREA with its name translation. */
    public static String joinCityArea(String cityAreaIdColumn, String language) {
        return cityAreaFilter(cityAreaIdColumn) + joinCityAreaTranslation("CITYAREA.ZIDMTRIP", language);
    }

    // Subjects, visits, tags

    /** The subject's row in the guide's subject configuration (ZSUBJECTCONFITEM). */
    public static String subjectFilter(String subjectIdColumn) {
        return " LEFT JOIN ZSUBJECTCONFITEM ON " + subjectIdColumn + "=ZSUBJECTCONFITEM.ZSUBJECT ";
    }

    /** WHERE condition keeping one subject. */
    public static String subjectFilter(int subjectId, String subjectIdColumn) {
        return " AND " + subjectIdColumn + "=" + subjectId + " ";
    }

    /**
     * Visits of the day (dayNumber is an SQL expression) of the ZTRIP row, with their period type
     * and their POI: ZPOI by any of the visit's ids, and ZPOIshare / ZPOIidlocal by share id and
     * local id alone (the fallbacks of PoiSqlColumns.poiFieldCoalesce).
     */
    public static String joinDayVisits(String dayNumber) {
        return " LEFT JOIN ZVISIT ON ZVISIT.ZTRIP=ZTRIP.Z_PK AND ZVISIT.ZDAYNUMBER=" + dayNumber
                + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                + " LEFT JOIN ZPOI ON (ZVISIT.ZPOI>0 AND ZPOI.ZIDMTRIP=ZVISIT.ZPOI)"
                + " OR (ZVISIT.ZPOIIDSHARE>0 AND ZPOI.ZIDSHARE=ZVISIT.ZPOIIDSHARE)"
                + " OR (ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZPOI.ZIDLOCAL=ZVISIT.ZPOIIDLOCAL) "
                + " LEFT JOIN ZPOI ZPOIshare ON ZVISIT.ZPOIIDSHARE>0 AND ZPOIshare.ZIDSHARE=ZVISIT.ZPOIIDSHARE"
                + " LEFT JOIN ZPOI ZPOIidlocal ON ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZPOIidlocal.ZIDLOCAL=ZVISIT.ZPOIIDLOCAL ";
    }

    /** What a visited POI row shows: guide, category, subject, name, description and period order. */
    public static String joinPoiDetails(String language) {
        return " LEFT JOIN ZGUIDE ON ZGUIDE.ZISSELECTED=1 "
                + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + " LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT "
                + joinPoiTranslation("ZPOI.ZIDMTRIP", language)
                + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=" + quote(language)
                + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=ZGUIDE.ZPERIODTYPECONF"
                + " AND ZPERIODTYPECONFITEM.ZPERIODTYPE=ZVISIT.ZPERIODTYPE ";
    }

    public static String modelTagPoiJoinFilter(String poiIdColumn) {
        return " LEFT JOIN ZMODELTAG MODELTAGPOIMTRIP ON MODELTAGPOIMTRIP.ZMODELID=" + poiIdColumn
                + " AND MODELTAGPOIMTRIP.ZMODELTYPE='poi' ";
    }

    public static String modelTagPoiShareJoinFilter(String poiShareIdColumn) {
        return " LEFT JOIN ZMODELTAG MODELTAGPOISHARE ON MODELTAGPOISHARE.ZMODELIDSHARE=" + poiShareIdColumn
                + " AND MODELTAGPOISHARE.ZMODELTYPE='poi' ";
    }

    // Destinations

    /** Destination names (DESTINATIONTRANSLATION) and the airline check-in links (ZAIRLINECOMPANY). */
    public static String destinationTranslationJoins(String language) {
        return translation("DESTINATIONTRANSLATION", "Destination", "ZMODELID", "ZDESTINATIONS.ZGUIDEID", language)
                + " LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.Z_PK"
                + " AND ZAIRLINECOMPANY.ZLANGUAGE=" + quote(language) + " ";
    }

    /** Names of the destination's place: a guide POI by id, or a user POI by share id. */
    public static String destinationPoiTranslationJoins(String language) {
        return translation("DESTINATIONPOITRANSLATION", "poi", "ZMODELID", "ZDESTINATIONS.ZPOI_ID", language)
                + translation("DESTINATIONPOIUSERTRANSLATION", "poi", "ZMODELIDSHARE", "ZDESTINATIONS.ZUSER_POI", language);
    }

    /** Address line of the accommodation's POI; the city name in language stands in for a missing municipality. */
    public static String accommodationAddressColumn(String language) {
        return " trim(coalesce(nullif(zpoi.zaddress,''), trim(ifnull(zpoi.zstreet,'') || ' ' || ifnull(zpoi.zhouseno,''))) || ' ' || "
                + "ifnull(zpoi.zzip,'') || ' ' || coalesce(nullif(zpoi.zmunicipality,''), (select ZTRANSLATION.zname from ZTRANSLATION"
                + " where ZTRANSLATION.zmodeltype='city' and ZTRANSLATION.zmodelid=zpoi.zcity and ZTRANSLATION.zlanguage="
                + quote(language) + " limit 1), '')) ";
    }

    /** File name of a POI's picture: by picture id, then local id, then share id; '' when none. */
    public static String pictureColumn() {
        return " coalesce(nullif(PICTUREMTRIP.zimagefilename,''), nullif(PICTURELOCAL.zimagefilename,''), PICTURESHARE.zimagefilename, '') ";
    }
}
