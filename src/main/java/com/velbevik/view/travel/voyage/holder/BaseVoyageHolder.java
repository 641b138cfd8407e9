package com.velbevik.view.travel.voyage.holder;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;

/**
 * Row of the voyage list that may lead to guides: it keeps the row's guide skus, its guide and map
 * lists ("_#_"-joined entries of "---###---"-joined fields: sku, name, id, picture, status) and the
 * download status of its guide data (10 downloaded, 2 downloading, otherwise not downloaded), which
 * the download broadcasts keep up to date. Taps go to onHolderClick.
 */
public abstract class BaseVoyageHolder<L extends BaseVoyageHolder.Listener> extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * Told of taps on the rows; the voyage screen implements it.
     */
    public interface Listener {
        void onClickItem(View view, VoyageItemHolder holder);

        /**
         * A row offering a booking; ancillaryId is -1 when it offers none.
         */
        void onClickBookableItem(View view, VoyageItemHolder holder, int ancillaryId);

        void onWeatherClick(org.mapsforge.a.a.a_2 position);
    }

    protected final L listener;

    public String[] guideSkus;
    public String guideMapList;
    public int idm;
    public int downloadStatus;

    private boolean restricted;

    protected BaseVoyageHolder(View itemView, L listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Binds the row's guide state; rows that show more override it.
     */
    public void bindCursor(Cursor cursor, int viewType, DateFormat format) {
        String skuList = Database.getString(cursor, "ZDS_GUIDE_SKU_LIST");
        guideMapList = Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");
        bindGuides(StringUtils.isBlank(skuList) ? null : skuList.split("_#_"), viewType,
                Database.getInt(cursor, "ZDS_ZIDM"), null, Database.getInt(cursor, "ZDS_ZDOWNLOADSTATUS"));
    }

    /**
     * Rows of the no-guide and ghost-city types (142, 148, 14222), and rows without a real guide
     * sku, are restricted: they lead to no guide. A download intent, when given, is applied at
     * once.
     */
    protected final void bindGuides(String[] skus, int viewType, int idm, Intent intent, int downloadStatus) {
        this.guideSkus = skus;
        this.idm = idm;
        this.downloadStatus = downloadStatus;
        restricted = viewType == 142 || viewType == 148 || viewType == 14222 || findGuide() == null;
        if (intent != null) {
            updateState(intent);
        }
    }

    /**
     * The first sku of the row that names a real guide, or null.
     */
    private String findGuide() {
        if (guideSkus == null) {
            return null;
        }
        for (String sku : guideSkus) {
            if (!StringUtils.isBlank(sku) && !GuideQueries.isNoGuideSelected(sku) && !GuideQueries.isGhostCity(sku)) {
                return sku;
            }
        }
        return null;
    }

    public final boolean isRestricted() {
        return restricted;
    }

    /**
     * The row's guide can be opened or fetched: it has one and no download of it is running.
     */
    public final boolean isDownloadable() {
        return !restricted && downloadStatus != 2;
    }

    /**
     * The fields of the first map entry that carries a picture, for rows without one of their own;
     * null when there is none.
     */
    protected final String[] findPictureGuide() {
        if (StringUtils.isBlank(guideMapList)) {
            return null;
        }
        for (String entry : guideMapList.split("_#_")) {
            String[] parts = entry.split("---###---");
            if (parts.length > 3 && !StringUtils.isBlank(parts[0]) && !GuideQueries.isGhostCity(parts[0])
                    && !StringUtils.isBlank(parts[3]) && !"-1".equals(parts[3])) {
                return parts;
            }
        }
        return null;
    }

    /**
     * A download broadcast (fbMode, and the guide in BCD_DL_HACK_FOR_CHINESE_CARACTER) about one
     * of the row's guides: started or in progress (122, 124) marks it downloading, done (125)
     * downloaded, failed or stopped (121, 130, 131) not downloaded.
     */
    public void updateState(Intent intent) {
        if (intent == null || guideSkus == null) {
            return;
        }
        String guide = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
        boolean ours = false;
        for (String sku : guideSkus) {
            if (!StringUtils.isBlank(sku) && sku.equalsIgnoreCase(guide)) {
                ours = true;
                break;
            }
        }
        if (!ours) {
            return;
        }
        switch (intent.getIntExtra("fbMode", -1)) {
            case 122:
            case 124:
                downloadStatus = 2;
                break;
            case 125:
                downloadStatus = 10;
                break;
            case 121:
            case 130:
            case 131:
                downloadStatus = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        onHolderClick(view);
    }

    public abstract void onHolderClick(View view);
}
