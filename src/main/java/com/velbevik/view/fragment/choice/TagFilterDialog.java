/*
 * Shows the tag filters of a subject, of a pass tour, or of POIs related to one POI, and writes
 * each change straight into the ztag table before telling the host through onTagsChanged.
 * TagLoader runs the tag query off the main thread with copies of the dialog's flags. Range rows
 * with the two negative ids keep their bounds in AppPreferences rather than the database. A "display
 * all" button, wired in onViewCreated, resets the selection through DisplayAllClickListener.
 */
package com.velbevik.view.fragment.choice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.guide.TagQueryHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class TagFilterDialog extends BaseTagFragment {
    /**
     * Selects the pass-tour query in TagLoader when no POI id is set.
     */
    boolean passTour;
    /**
     * POI whose related POIs supply the tags; show passes -1, and only positive values switch
     * TagLoader to that query.
     */
    int poiForSkipTheLine;

    /**
     * Passing -1 as POI id keeps the loader on the pass-tour or subject query.
     */
    public static void show(int subjectId, boolean isPassTour, int tagId, FragmentManager manager) {
        showWithSkipLine(subjectId, isPassTour, tagId, -1, manager);
    }
    public static void showWithSkipLine(int subjectId, boolean isPassTour, int tagId, int    poiForSkipTheLine, FragmentManager manager) {
        BaseDialogFragment.dismissExisting(manager, TagFilterDialog.class.toString());
        TagFilterDialog dialog = new TagFilterDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("KY_CURRENT_SUBJECT", subjectId);
        bundle.putBoolean("is_pass_tour", isPassTour);
        bundle.putInt("tag_id_mtrip", tagId);
        bundle.putInt("poi_for_skip_the_line", poiForSkipTheLine);
        dialog.setArguments(bundle);
        dialog.show(manager, TagFilterDialog.class.toString());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Without arguments both fields keep their defaults, false and 0, which selects the
        // subject query.
        if (bundle != null) {
            passTour = bundle.getBoolean("is_pass_tour");
            poiForSkipTheLine = bundle.getInt("poi_for_skip_the_line");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v = view.findViewById(R.id.displayAllBtn);
        v.setOnClickListener(new DisplayAllClickListener(this));
    }

    @Override
    protected final void onRangeChanged(TagItem item, int firstVale, int lastValue) {
        AppPreferences settings = AppPreferences.getInstance(getContext());
        // Ids -100 and -101 each own a pair of settings keys holding the chosen minimum and
        // maximum; any other id stores nothing, yet the host is still told.
        if(item.id==-100){
            settings.putLong("CURR_MIN_NOF", firstVale);
            settings.putLong("CURR_MAX_NOF", lastValue);
        }else  if(item.id==-101 ){
            settings.putLong("CURR_MIN_SQ", firstVale);
            settings.putLong("CURR_MAX_SQ", lastValue);
        }

        TagFragmentHost selectionListener = findHost();
        // With no host the stored bounds remain but no refresh is requested.
        if (selectionListener == null) {
            return;
        }
        selectionListener.onTagsChanged();

    }

    @Override
    protected final void onItemToggled(TagItem tag) {
        TagFragmentHost selectionListener = findHost();
        if(tag!=null) {
            // The new state is the opposite of what the row shows; only the database row is
            // written, and the TagItem object itself is left unchanged.
            boolean isChecked = !tag.checked;
            int idMtBb = tag.id;
            Database database = DatabaseHelper.getInstance(getContext());
            try {
                ContentValues values = new ContentValues();
                values.put("ZISSELECTED", isChecked ? 1 : 0);
                // The tag is matched by its zidmtrip id, the same id the loader reads from column
                // 1; a failed update is logged and the host is still notified.
                database.update("ztag", "zidmtrip=" +
                        String.valueOf(idMtBb), values);

            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }
        }
        if(selectionListener!=null){
            selectionListener.onTagsChanged();
        }

    }

    /**
     * Static and given everything through its constructor, so a running load holds no reference to
     * the dialog.
     */
    static final class TagLoader extends AsyncTaskLoader {
        private final boolean passTourFlag;
        private final int subjectId, poiId;

        public TagLoader(boolean passTourFlag, int subjectId, int poiId, Context context) {
            super(context);
            this.passTourFlag = passTourFlag;
            this.subjectId = subjectId;
            this.poiId = poiId;
        }

        @Override
        public final Object loadInBackground() {
            return queryTags();
        }

        /**
         * Picks one of three queries: related POIs when poiId is positive, TagQueryHelper's
         * category query when the pass-tour flag is set, otherwise the subject's own POIs. All
         * three cursors are read by the same positions: 0 the display name, 1 the tag id, 2 the
         * selected flag stored as 1.
         */
        private ArrayList<TagItem> queryTags() {
            new Tracer();
            ArrayList<TagItem> result = new ArrayList<>();
            Cursor cursorReal = null;
            try {
                Database database = DatabaseHelper.getInstance(getContext());
                if (poiId > 0) {
                    String languageCode = AppPreferences.getLanguageCode(database.context);
                    // The name falls back from the shared-id translation to the direct translation
                    // to the raw tag name. Tags come from active, visible POIs that a relation row
                    // links to poiId, in selected guides and active subjects, whose zmodeltag row
                    // has ztag 202, and must appear in the guide's tag configuration.
                    String sql = " SELECT " + PoiSqlColumns.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + PoiSqlColumns.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")") + " AS ZCATEGORYTRANSLATION_zname , " +
                            "TAGTO.zidmtrip , " +
                            "TAGTO.ZISSELECTED "
                            + "FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                            + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                            + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  "
                            + "left join zpoi on zpoi.zcity=city.zidmtrip  "
                            + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "

                            + " LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  "
                            + "ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'   "

                            + "LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip  AND MODELTAGTO.zmodeltype='poi'  "
                            + "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare  AND MODELTAGTOIDSHARE.zmodeltype='poi'  "

                            + "left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  "
                            + "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag>0 AND MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag>0 AND MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "

                            + SqlFilters.joinTagTranslation("MODELTAGTO.ztag", languageCode)
                            + SqlFilters.joinTagTranslationIdShare("MODELTAGTOIDSHARE.ztag", languageCode)


                            + " WHERE  "
                            + "zguide.zisselected=1 "
                            + " AND ZTAGCONFITEM.ztag >0 "
                            + " AND zsubject.zisactive = 1 "
                            + " AND TAGTO.zidmtrip>0 "
                            + " AND zpoi.zsubject=zsubject.zidmtrip "
                            + " AND ZPOI.ZISACTIVE=1 "
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND ZPOIRELATION.ztopoi =" + String.valueOf(poiId)
                            + " AND zmodeltag.ztag =202 "
                            + "GROUP BY MODELTAGTO.ztag, MODELTAGTOIDSHARE.ztag "
                            + " order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc";
                    // Grouping by the direct and shared tag pair yields one row per pair, ordered
                    // by name ignoring case.
                    cursorReal = database.rawQuery(sql, (String[]) null);

                } else if (passTourFlag) {
                    cursorReal = TagQueryHelper.queryCategoryTags(subjectId, database);
                } else {
                    int finalResult = subjectId;
                    String languageCode = AppPreferences.getLanguageCode(database.context);
                    // Same name fallback, for active, visible POIs of subjectId in selected
                    // guides; a tag counts when attached directly or through the shared id with a
                    // matching configuration item. Grouping by the direct tag when positive, else
                    // the shared one, folds both paths into one row per tag.
                    String sql = " SELECT " + PoiSqlColumns.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + PoiSqlColumns.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")") + " AS ZCATEGORYTRANSLATION_zname , " +
                            "TAGTO.zidmtrip , TAGTO.ZISSELECTED " +
                            "FROM zsubject  " +
                            "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  " +
                            "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  " +
                            "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  " +
                            "left join zpoi on zpoi.zcity=city.zidmtrip  " +

                            "LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  " +

                            "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "

                            + "left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and " +
                            " ZTAGCONFITEM.ztag= MODELTAGTO.ztag  "

                            + " left join ZTAGCONFITEM ZTAGCONFITEMSHARE on ZTAGCONFITEMSHARE.ztagconf=zguide.ztagconf and " +
                            "  ZTAGCONFITEMSHARE.ztag= MODELTAGTOIDSHARE.ztag   "

                            +
                            " LEFT JOIN  ztag TAGTO ON MODELTAGTO.ztag>0 and MODELTAGTO.ztag = TAGTO.zidmtrip OR  " +
                            " MODELTAGTOIDSHARE.ztag >0 and MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip "


                            + SqlFilters.joinTagTranslation("MODELTAGTO.ztag", languageCode)
                            + SqlFilters.joinTagTranslationIdShare("MODELTAGTOIDSHARE.ztag", languageCode)

                            + " WHERE zguide.zisselected=1 "
                            + " and   "
                            + " ( "
                            + "ZTAGCONFITEM.ztag > 0 or "
                            + " ZTAGCONFITEMSHARE.ztag > 0 "
                            + ") "
                            + "   "
                            + " and TAGTO.zidmtrip>0 "
                            + " AND zsubject.zidmtrip=" + String.valueOf(finalResult) + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  " +
                            "AND ifnull(zpoi.ZHIDDEN,0) !=1  " +
                            "AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag>0) " +
                            "GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  " +
                            "order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc";
                    cursorReal = database.rawQuery(sql, (String[]) null);
                }
                while (cursorReal != null && cursorReal.moveToNext()) {
                    int tagId = cursorReal.getInt(1);
                    String name = cursorReal.getString(0);
                    boolean selected = cursorReal.getInt(2) ==1;

                    TagItem itemm  = new TagItem(
                            name,
                            tagId, selected) ;

                    // Duplicates, as judged by TagItem's equals, are skipped so a tag reached
                    // through two joins is listed once.
                    if(!result.contains(itemm)) {
                        result.add(itemm);
                    }

                }
            } catch (Exception ex) {
                // On failure the tags read so far are still returned, and the cursor is closed
                // either way.
                ErrorLogger.log(ex, false);
            } finally {
                if (cursorReal != null) {
                    cursorReal.close();
                }
            }
            return result;
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

    }

    /**
     * Loader id and args are ignored; each new loader copies the current pass-tour flag, subject
     * id and POI id.
     */
    @Override
    public final Loader<ArrayList<TagItem>> onCreateLoader(int id, Bundle args) {
        return new TagLoader(passTour, subjectId, poiForSkipTheLine, getContext());
    }

}
