/*
 * Reads and updates point-of-interest categories of the currently selected guide
 * (zguide.zisselected) in the app's SQLite store, building SQL by string concatenation with ids
 * written straight into the text in most queries, while hasTagCounts binds its subject id instead.
 * Read helpers share one pattern: run a query, look only at the first row where a yes/no or single
 * value is wanted, log any failure through ErrorLogger, and fall back to an empty string, null,
 * false or true depending on the method. Methods returning a Cursor hand it to the caller, who
 * must close it. Selection changes take two steps: toggleCategory reads isSubjectFullySelected and
 * selectAllCategories reads hasUnselectedCategoryWithPois, then each writes the opposite
 * ZISSELECTED flag in bulk.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.util.DateUtils;

/**
 * Instances carry query settings whose defaults come from the field initialisers; only categoryId,
 * name and mode take part in equals.
 */
public final class CategoryQuery{
	public int categoryId;

	public CategoryQuery(){
	}

	public int mode = -2;

	public String name;
	public double offset = 0;
	public double scale = 1.0;
	public double radius = 30;
	public int limit = 100;
	public double ratio;
	public double heightFactor;

	/**
	 * Two queries are equal when categoryId and mode match and name matches ignoring case, e.g. id
	 * 7, mode -2, "Cafe" equals id 7, mode -2, "CAFE". Any other argument, null included, goes to
	 * Object.equals, which compares identity and so is false for anything that is not a
	 * CategoryQuery.
	 */
	@Override
	public final boolean equals(final Object categoryQuery){
		if(categoryQuery instanceof CategoryQuery){
			final CategoryQuery query = (CategoryQuery)categoryQuery;
			return categoryId==query.categoryId&&name.equalsIgnoreCase(query.name)&&mode==query.mode;
		}else{
			return super.equals(categoryQuery);
		}
	}

	/**
	 * Looks up the base ZNAME of the category whose zidmtrip equals categoryId and returns the
	 * first row's value; no row, a null cursor or any thrown error all yield "". The
	 * try-with-resources closes the cursor before the value is returned.
	 */
	public static String getCategoryName(final int categoryId,final Database db){
		try{
			final String query = " ZCATEGORY.zidmtrip=" + categoryId;
			try(Cursor cursor = db.query("ZCATEGORY",
					new String[]{"ZCATEGORY.ZNAME"},
					query,
					null)){
				if(null!=cursor){
					if(cursor.moveToFirst()){
						return cursor.getString(0);
					}
				}
			}
		}catch(final Throwable e){
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * Returns a cursor of categories that have a displayable POI in the given subject, with _id
	 * and ZCATEGORY_ZIDMTRIP both holding the category id and ZCATEGORY_ZNAME built by
	 * PoiSqlColumns.coalesceTwo from the translated and base names. The caller owns and must close
	 * the cursor; null means the query threw.
	 */
	public static Cursor queryPois(final int subjectId,final Database db){
		try{
			final String language = AppPreferences.getLanguageCode(db.context);
			String szTableName="ZPOI";
			String szJoinQuery=" left join zguide on zguide.zisselected=1 "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY",language)+
					" LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip"+
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip"+
					SqlFilters.poiTranslationJoin(language)+
					" LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   "+
					SqlFilters.cityFilter("ZPOI.zcity")+
					SqlFilters.cityAreaFilter("ZPOI.ZCITYAREA");

			final String[] getColumns = new String[]{
					 "zcategory.zidmtrip AS _id",
					 "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
					 PoiSqlColumns.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname")+" AS ZCATEGORY_ZNAME"
			 };


			// A POI passes when it lies in a city of the selected guide or has no city (zcity
			// below 1 or null), is active, is not hidden (a null ZHIDDEN counts as 0), has an
			// operation-hours end date of today or later or none, belongs to subjectId through its
			// category, and has a non-empty picture file name from one of four sources. The city,
			// cityarea and picture aliases other than ZPICTUREDEFAULT are not joined in the
			// literal text above, so they come from the SqlFilters fragments.
			String szSelection =
			 "  (zguide.zidmtrip = city.zguide" +
			   "  or  zpoi.zcity<1 "+
					 " or zpoi.zcity is null ) "+
			   "   AND ZPOI.ZISACTIVE=1"+
			   " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
					 " AND (ZOPERATIONHOURS.zendDate >="+DateUtils.todayStartSeconds()+" "+
					 "OR ZOPERATIONHOURS.zendDate is null) "+
					 "AND zsubject.zidmtrip=" + subjectId +
					 " AND "+ PoiSqlColumns.coalesceVarargs("PICTUREMTRIP.zimagefilename","PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename")+
			 " != '' "+
			 " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else " +
			 " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ";

			final Cursor cursor = db.query(szTableName,
					szJoinQuery,
					getColumns,
					szSelection,

					null,
					null,
					true);
			return cursor;
		}catch(final Throwable e){
			ErrorLogger.log(e, false);
		}
		return null;
	}

	public static String emptyClause(final boolean b) {
		String emptyClause = "";
		return emptyClause;
	}

	/**
	 * Returns true only when more than one distinct active, visible POI of this subject and
	 * category, still operating today, exists in the selected guide's cities: a count of 2 gives
	 * true, 1 or 0 gives false, as do a null cursor and an error. The subject is matched on
	 * ZPOI.zsubject directly, not through the category as in queryPois.
	 */
	public static boolean hasMultipleSubjectPois(final int subjectId,final int categoryId,final Database db){
		try{
			// Counts distinct POIs, so one POI with two operation-hours rows still counts as one.
			String query = " SELECT count(distinct ZPOI.zidmtrip) FROM zguide "+
					" left join zcity city on city.zguide=zguide.zidmtrip "+
					" left join zpoi on zpoi.zcity=city.zidmtrip "+
					SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", AppPreferences.getLanguageCode(db.context))+
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip"+
					" WHERE "+
							" zguide.zisselected=1 "+
							" AND ZPOI.ZISACTIVE=1"+
							" AND ZPOI.zsubject="+subjectId+" "+
							"AND ZPOI.ZCATEGORY ="+categoryId+" "+
							"AND ifnull(zpoi.ZHIDDEN,0) !=1  "+
					"AND (ZOPERATIONHOURS.zendDate >="+DateUtils.todayStartSeconds()+" OR ZOPERATIONHOURS.zendDate is null)";
			try(
			Cursor cursor =
					db.rawQuery(query, (String[]) null);){
				if(null!=cursor){
					if(cursor.moveToFirst()){
						if(1<cursor.getInt(0)){
							return true;
						}
					}
				}
			}
		}catch(final Throwable e){
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * Counts distinct category ids among the subject's POIs, so two POIs in one category give 1
	 * and false; count(distinct) skips null categories. The CASE clause keeps only main city areas
	 * or cities when the guide enables those filters, and every row when neither flag is 1.
	 */
	public static boolean hasMultipleCategoryPois(final int subjectId,final Database db){
		try{
			final String query = " SELECT count(distinct(ZPOI.zcategory)) FROM zguide "+
					" left join zcity city on city.zguide=zguide.zidmtrip "+
					" left join zpoi on zpoi.zcity=city.zidmtrip "+
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+
					SqlFilters.joinCityArea("ZPOI.ZCITYAREA",AppPreferences.getLanguageCode(db.context))+
						" WHERE zguide.zisselected=1"+
						" AND ZPOI.ZISACTIVE=1"+
						" AND zpoi.zsubject="+subjectId+
						" AND ifnull(zpoi.ZHIDDEN,0) !=1"+
						" AND (ZOPERATIONHOURS.zendDate >="+DateUtils.todayStartSeconds()+" "+
						"OR ZOPERATIONHOURS.zendDate is null)"+
						" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  " +
						"CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END " +
						" END) ";
			try(
			Cursor categoriessC =
				 db.rawQuery(query,(String[]) null);){
				if(null!=categoriessC){
					if(categoriessC.moveToFirst()){
						if(1<categoriessC.getInt(0)){
							return true;
						}
					}
				}
			}
		}catch(final Throwable e){
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * Returns {row count, category name, category id} from a single aggregate row, or null on a
	 * null cursor or error. Without GROUP BY the whole match collapses to one row, so the count is
	 * of joined rows with a non-null category id, not of distinct POIs or categories, and name and
	 * id come from one matched row that SQLite does not specify. When nothing matches, the row
	 * still exists with count 0 and null name and id columns.
	 */
	public static Object[] getCategoryStats(final int subjectId,final Database db){
		// The WHERE clause tests zguide.zisselected as a truth value, so any nonzero flag passes,
		// not only 1.
		try{
			final String query = " SELECT count( zcategory.zidmtrip ),ZCATEGORY.ZNAME,ZCATEGORY.zidmtrip FROM zguide "+
					" left join zcity city on city.zguide=zguide.zidmtrip "+
					" left join zpoi on zpoi.zcity=city.zidmtrip "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+
					SqlFilters.joinCityArea("ZPOI.ZCITYAREA",AppPreferences.getLanguageCode(db.context))+
					" WHERE  zguide.zisselected "+
					" AND ZPOI.ZISACTIVE=1"+
					" AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
					" AND (ZOPERATIONHOURS.zendDate >="+DateUtils.todayStartSeconds()+" "+
					"OR ZOPERATIONHOURS.zendDate is null)"+
					" AND ZPOI.zsubject="+subjectId+
					" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  " +
					"CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END " +
					" END) ";
			try(
			Cursor categoriessC =
				 db.rawQuery(query, (String[]) null);){
				if(null!=categoriessC){
					if(categoriessC.moveToFirst()){
						return new Object[]{categoriessC.getInt(0),categoriessC.getString(1),categoriessC.getInt(2)};
					}
				}
			}
		}catch(final Throwable e){
			ErrorLogger.log(e, false);
		}
		return null;
	}

	/**
	 * Builds a nested SQL CASE that picks one of three clauses from the guide's flags:
	 * buildCityAreaCase("a","b","c") yields CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN a ELSE
	 * CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN b ELSE c END END. The area flag wins when both are
	 * 1, and the enclosing query must have ZGUIDE in scope.
	 */
	public static String buildCityAreaCase(String trueClause, String falseClause, String noFilterClause) {
		return " CASE" +
				" WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
				" THEN "+
					trueClause +
				" ELSE CASE" +
				" WHEN  ZGUIDE.ZHASCITYFILTER ==1  THEN "+
					falseClause +
					" ELSE "+
					noFilterClause+
					" END " +
				" END ";
	}

	/**
	 * Returns true when the first city row of the selected guide has more than one distinct tag or
	 * more than one distinct category among the subject's active, visible POIs. Each count is a
	 * correlated scalar sub-select on city.zidmtrip chosen by buildCityAreaCase; the area variants
	 * also require the POI to sit in a child area of that city.
	 */
	public static boolean hasTagCounts(Database db,int subject) {
			Cursor res=null;
			try{
				final String emptyClause = emptyClause(false);
				// Tags are matched to a POI either through its own id or through its zidshare, and
				// the second operand of the tag test passes for any nonzero tag.
				String tagCountSelectDefault=buildCityAreaCase(
						" (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  " +
								"LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  " +
								"LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "+
								"left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  "+
								"WHERE  " +
								"zpoi.zcity=city.zidmtrip " +
								"AND zpoi.zcityarea=cityarea.zidmtrip " +
								"AND zpoi.zsubject= ? " +
								" AND zpoi.ZISACTIVE=1 " +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
								" AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  " +
								")",
						" (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  " +
								"LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  " +
								"LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "+
								"WHERE " +
								" zpoi.zcity=city.zidmtrip " +
								" AND zpoi.zsubject= ? " +
								" AND zpoi.ZISACTIVE=1 " +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
								emptyClause+
								" AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  " +
								")",
						" (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  " +
								"LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  " +
								"LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "+
								"WHERE  " +
								"zpoi.zcity=city.zidmtrip  " +
								"AND zpoi.zsubject= ? " +
								" AND zpoi.ZISACTIVE=1 " +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
								emptyClause+
								" AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  " +
								")");


				tagCountSelectDefault+=" as tagcount_default ";


				String tagCountSelect=buildCityAreaCase(
						" (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  " +
								"left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  "+
								"where " +
								" zpoi.zcity=city.zidmtrip  " +
								"AND cityarea.zidmtrip=zpoi.zcityarea " +
								" AND zpoi.ZISACTIVE=1" +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
										" AND zpoi.zsubject= ? " +emptyClause+
								" ) ",
						" (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  " +
								"where " +
								" zpoi.zcity=city.zidmtrip " +
								" AND zpoi.ZISACTIVE=1" +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
								" AND zpoi.zsubject= ?  ) ",
						" (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  " +
								"where " +
								" zpoi.zcity=city.zidmtrip " +
								" AND zpoi.ZISACTIVE=1" +
								" AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
								" AND zpoi.zsubject= ? "+emptyClause+" ) ");
				tagCountSelect+=" as tagcount ";

				// Both CASE expressions are evaluated per city row of the selected guide, but only
				// the first row is read below.
				String query = " SELECT"+tagCountSelectDefault+" ,"+tagCountSelect+"" +
						" FROM zguide " +
						" left join zcity city on city.zguide=zguide.zidmtrip " +
						" where zguide.zisselected=1";
				// one bound value per "?" in the six sub-selects
				res=db.rawQuery(query,
						new String[]{
								String.valueOf(subject),
								String.valueOf(subject),
								String.valueOf(subject),
								String.valueOf(subject),
								String.valueOf(subject),
								String.valueOf(subject),
						});
				// Column 0 is the tag count and column 1 the category count, following their order
				// in the SELECT list; either above 1 is enough, so counts 1 and 0 give false while
				// 2 and 0 give true.
				if(res!=null&&res.moveToFirst()){
					int tagcount=res.getInt(1);
					int tagcountdefault=res.getInt(0);
					if(tagcount>1||tagcountdefault>1){
						return true;
					}
				}
			}catch(Exception e){
				ErrorLogger.log(e, false);
			}finally{
				// Runs on every path, including the early return true, so the cursor is handed to
				// CursorUtils.close each time.
				CursorUtils.close(res);
			}
			return false;
	}

	/**
	 * Returns a cursor of the subject's categories that have an active, visible POI in the
	 * selected guide's cities, ordered by display name, with ZCATEGORY_ZISSELECTED and
	 * ZSUBJECT_ZIDMTRIP alongside id and name. When the city-area filter is on, only rows whose
	 * city has a main child area pass. The caller closes the cursor; null means an error.
	 */
	public static Cursor queryCategoriesForSubject(int subjectId,final Database db){
		Cursor categoriessC=null;
		try{
			final String language = AppPreferences.getLanguageCode(db.context);

			categoriessC = db.query("zsubject",
					 " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"+
							 " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"+
							 " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
							 " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
							 " left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip "+
							" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
							SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY",language),

							new String[]{
									"zcategory.zidmtrip AS _id",
									"zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
							PoiSqlColumns.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname")+" AS ZCATEGORY_ZNAME",
									" zcategory.ZISSELECTED as ZCATEGORY_ZISSELECTED",
									" zcategory.zsubject as ZSUBJECT_ZIDMTRIP",
							},
					"zguide.zisselected=1 "+
							" AND ZPOI.ZISACTIVE=1"+
							" AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
							" AND "+buildCityAreaCase("cityarea.zismain=1","1=1","1=1")+
							SqlFilters.subjectFilter(subjectId,"zsubject.zidmtrip"),
					null,
					"ZCATEGORY_ZNAME asc ",
					true);
			// An empty first result is closed and replaced by a query over zcategory itself, each
			// category once through GROUP BY, ids above 0, with no POI state tested in its WHERE
			// clause. This fallback has no ZCATEGORY_ZISSELECTED column. A null first cursor is
			// returned as is.
			if(null!=categoriessC&&0>=categoriessC.getCount()){
				CursorUtils.close(categoriessC);
				categoriessC=db.rawQuery(
						"SELECT zcategory.zidmtrip AS _id "+
								" , zcategory.zidmtrip as ZCATEGORY_ZIDMTRIP"+
								" , "+ PoiSqlColumns.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname")+" AS ZCATEGORY_ZNAME"+
								" , zcategory.zsubject as ZSUBJECT_ZIDMTRIP"+
								" FROM zcategory"+
								" left join zguide on zguide.zisselected=1 "+
								" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
								" left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
								" left join zpoi on zpoi.zcity=city.zidmtrip "+
								" LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip "+
								SqlFilters.subjectFilter("zsubject.zidmtrip")+
							SqlFilters.joinCategoryTranslation("zcategory.zidmtrip",language)+
							" WHERE zcategory.zidmtrip>0 " +
							" AND "+buildCityAreaCase("cityarea.zismain=1","1=1","1=1")+
							SqlFilters.subjectFilter(subjectId,"zsubject.zidmtrip")+
							" group by zcategory.zidmtrip "+
							" order by ZCATEGORY_ZNAME asc ",
						(String[])null);

			}
		}catch(Throwable e){
			ErrorLogger.log(e, false);
			return null;
		}
		return categoriessC;
	}

	/**
	 * Returns true when the selected guide's subject configuration lists a category flagged
	 * ZIS_IN_GENIUS that has an active, visible POI in one of the guide's cities. The scalar
	 * sub-select yields a z_pk or NULL, and NULL > 0 is not true, so categories without such a POI
	 * drop out; LIMIT 1 stops at the first hit.
	 */
	public static boolean hasGeniusCategories(final Database db) {

		try {
			try (Cursor categoriessC = db.rawQuery(
					 " SELECT " +
									 " zcategory.zidmtrip " +
									 " FROM zguide " +
									 " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF " +
									 " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZSUBJECTCONFCATEGORYITEM.zcategory " +
									 " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
									 " WHERE " +
									 " zguide.zisselected=1 " +
									 " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 " +
									 " AND ( select ZPOI.z_pk FROM ZPOI" +
									 " WHERE zpoi.zcity=city.zidmtrip" +
									 " AND ZPOI.ZCATEGORY =ZCATEGORY.ZIDMTRIP" +
									 " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1" +
									 " LIMIT 1) >0 " +
									 " limit 1 ",

							 (String[]) null);){
			  if (null != categoriessC) {
				  if (categoriessC.moveToFirst()) {
					  // A category id of 0 or below, or a null id, still counts as no genius
					  // category.
					  if (0 < categoriessC.getInt(0)) {
						  return true;
					  }
				  }
			  }
		  }
	  } catch (Exception e) {
			ErrorLogger.log(e, false);
	  }
		return false;
	}

	/**
	 * Returns the same genius categories as hasGeniusCategories as a cursor of ZCATEGORY_ZNAME,
	 * _id and ZCATEGORY_ZIDMTRIP sorted by name; the caller closes it, and null means the query
	 * threw.
	 */
	public static Cursor queryGeniusCategories(final Database db) {

		try {
				Cursor categoriessC = db.rawQuery(
								" SELECT" +
										" ( " + PoiSqlColumns.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) AS ZCATEGORY_ZNAME ," +
									 "zcategory.zidmtrip AS _id ," +
									 "zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP " +
									 " FROM zguide " +
									 " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF " +
									 " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZSUBJECTCONFCATEGORYITEM.zcategory " +
									 " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
									 SqlFilters.joinCategoryTranslation("zcategory.zidmtrip", AppPreferences.getLanguageCode(db.context)) +
									 " WHERE " +
									 " zguide.zisselected=1 " +
									 " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 " +
									 " AND ( select ZPOI.z_pk FROM ZPOI" +
									 " WHERE zpoi.zcity=city.zidmtrip " +
									 "AND ZPOI.ZCATEGORY =ZCATEGORY.ZIDMTRIP " +
									 "AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1" +
									 " LIMIT 1) >0 " +
									" ORDER BY ZCATEGORY_ZNAME asc ",

							 (String[]) null);
			  return categoriessC;
		  } catch (Exception e) {
			ErrorLogger.log(e, false);
	  }
		return null;
   }

   /**
    * Writes selectId into ZISSELECTED of every category of the subject whose flag differs, so rows
    * already holding the value are not rewritten; a subjectId of 0 or below changes nothing.
    * Errors are logged and dropped, so callers cannot tell a failed write from a successful one.
    */
   public static void updateSubjectSelection(final int subjectId,// subjectId > 0
											 final int selectId,
											 final Database db) {
		if (subjectId <= 0)
			return;
		try {
			final ContentValues values = new ContentValues();
			values.put("ZISSELECTED", selectId);
			db.update("zcategory", "zsubject=" + subjectId + " and ZISSELECTED!=" + selectId, values);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	/**
	 * Sets one category's ZISSELECTED to 1 or 0 by its zidmtrip; an id matching no row updates
	 * nothing, and errors are only logged.
	 */
	public static void setCategorySelected(boolean selected,
										   int categoryId, Database db) {
		try {
			final ContentValues values = new ContentValues();
			values.put("ZISSELECTED", selected ? 1 : 0);
			db.update("zcategory", "zidmtrip=" + categoryId,
					values);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	/**
	 * Flips the whole subject: if any category is unselected all become selected, otherwise all
	 * become unselected. For example, subject 5 with flags 1,0,1 is not fully selected, so
	 * selectId is 1 and the result is 1,1,1; calling again writes 0,0,0.
	 */
	public static void toggleCategory(int sucjectId,Database db){
		updateSubjectSelection(sucjectId,!isSubjectFullySelected(sucjectId,db)?1:0,db );
	}

	/**
	 * Returns false only when the query finds a category of the subject with ZISSELECTED other
	 * than 1 and a positive id. A subjectId of 0 or below, a null cursor, no such row or an error
	 * all give true; a NULL flag fails the != 1 test in SQL, so such rows are not found.
	 */
	public static boolean isSubjectFullySelected(int subjectId ,Database mTripDatabase) {
		if (subjectId <= 0){
			return true;
		}
		try {
			Cursor query = mTripDatabase
					.rawQuery(
							"select ZCATEGORY.zidmtrip from ZCATEGORY "
									+
									" where " +
									" ZISSELECTED!=1 " +
									" and zsubject="+subjectId +
									" limit 1", (String[])null);
			if (query != null) {
				try {
					return !query.moveToFirst()||0>=query.getInt(0);
				}finally {
					query.close();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return true;
	}

	/**
	 * Applies one flag to every category of the subjects configured for the selected guide: 1 when
	 * hasUnselectedCategoryWithPois reports an unselected category with POIs, otherwise 0, so
	 * repeated calls alternate between all selected and all cleared. Only rows whose flag differs
	 * are updated.
	 */
	public static void selectAllCategories(Database db) {
		int selected = !hasUnselectedCategoryWithPois(db)?1:0;
		try {


			final ContentValues values = new ContentValues();
			values.put("ZISSELECTED", selected);
			// The ztrip and period-type joins in this sub-select do not narrow the subject list,
			// since its WHERE clause tests only ZGUIDE.ZISSELECTED; GROUP BY leaves each subject
			// id once.
			db.update("zcategory", " ZISSELECTED!=" + selected
					+(" and zsubject in (" +
					"  SELECT " +
					"          zsubject.zidmtrip    " +
					"FROM zguide " +
					"        LEFT JOIN " +
					"        ztrip ON ztrip.zismain = 1 " +
					"        LEFT JOIN " +
					"        ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF = ZGUIDE.ZSUBJECTCONF " +
					"        LEFT JOIN " +
					"        zsubject ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
					"        LEFT JOIN " +
					"        ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT = zsubject.zidmtrip " +
					"        LEFT JOIN " +
					"        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZPERIODTYPESUBJECT.ZPERIODTYpe" +
					"   " +
					"WHERE " +
					" ZGUIDE.ZISSELECTED = 1 " +
					"  group by zsubject.zidmtrip )"),
					values);

		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	// Returns false when an unselected category with active POIs exists for the current period, true otherwise.
	public static boolean hasUnselectedCategoryWithPois(Database mTripDatabase){
		// Only subjects linked to the main trip's current period pass, and the scalar sub-select
		// looks for any active, visible POI of the category's subject in the guide's cities, not
		// of the category itself, while also requiring the subject to be active. A null cursor or
		// an error also gives true.
		try{
			try (Cursor query = mTripDatabase.rawQuery(
					" SELECT " +
							"         ZSUBJECT.zidmtrip  " +
						" FROM zguide " +
							"       LEFT JOIN " +
							"       ztrip ON ztrip.zismain = 1 " +
							"       LEFT JOIN " +
							"       ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF = ZGUIDE.ZSUBJECTCONF " +
							"       LEFT JOIN " +
							"       zsubject ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
							"       LEFT JOIN " +
							"       ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT = zsubject.zidmtrip " +
							"       LEFT JOIN " +
							"       ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZPERIODTYPESUBJECT.ZPERIODTYpe " +
							"   left join ZCATEGORY on ZCATEGORY .zsubject=zsubject.zidmtrip "+
							" WHERE ZGUIDE.ZISSELECTED = 1" +
							" and ZCATEGORY.ZISSELECTED!=1 " +
							"    AND" +
							"   ZPERIODTYPE.zidmtrip = ztrip.zcurrentperiod" +
							"       AND" +
							"   (" +
							"            SELECT zpoi.z_pk" +
							"              FROM zpoi" +
							"                   LEFT JOIN" +
							"                   zcity ON zcity.zidmtrip = zpoi.zcity" +
							"             WHERE zsubject.zisactive = 1 AND" +
							"                    zcity.zguide = zguide.zidmtrip AND" +
							"                    ZPOI.zsubject = zsubject.zidmtrip AND" +
							"                    ZPOI.zisactive = 1 AND" +
							"                    ifnull(zpoi.ZHIDDEN, 0) != 1" +
							"             LIMIT 1" +
							"        ) >" +
							"      0   "
					,(String[])null)){
				if (null != query) {
					if (query.moveToFirst()) {
						if(0<query.getInt(0)){
							return false;
						}}}
			}
		}catch(Exception e){
			ErrorLogger.log(e, false);
		}
		return true;

	}


}
