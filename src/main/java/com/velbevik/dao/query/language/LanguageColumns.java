package com.velbevik.dao.query.language;

/**
 * Result columns of GuideQueries.isGuideComplete that tell whether a guide's content is there in
 * one language. They are written for its query: ZGUIDE joined to its city (ZCITY), and a language
 * code given as an SQL expression such as LANGUAGE.ZCODE.
 */
public final class LanguageColumns {

    private LanguageColumns() {
    }

    /**
     * A column, named HAS_LANGUAGE_index, that is 1 when the guide has its content in the language
     * languageCode: with checkPoi, descriptions of the city's POIs; with checkCategory,
     * translations of the categories of its subject configuration. With neither it is 1.
     */
    public static String buildCheckColumn(String languageCode, boolean checkPoi, int index, boolean checkCategory) {
        String poi = checkPoi
                ? " exists ( select 1 from ZDESCRIPTION left join ZPOI on ZPOI.ZIDMTRIP=ZDESCRIPTION.ZPOI "
                + " where ZPOI.ZCITY=ZCITY.ZIDMTRIP and ZDESCRIPTION.ZLANGUAGE=" + languageCode + " ) "
                : " 1 ";
        String category = checkCategory
                ? " exists ( select 1 from ZSUBJECTCONFCATEGORYITEM left join ZTRANSLATION "
                + " on ZTRANSLATION.ZMODELTYPE='category' and ZTRANSLATION.ZMODELID=ZSUBJECTCONFCATEGORYITEM.ZCATEGORY "
                + " where ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF and ZTRANSLATION.ZLANGUAGE=" + languageCode + " ) "
                : " 1 ";
        return " ( case when " + poi + " and " + category + " then 1 else 0 end ) as HAS_LANGUAGE_" + index + " ";
    }
}
