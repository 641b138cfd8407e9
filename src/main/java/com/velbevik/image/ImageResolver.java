package com.velbevik.image;

import android.content.Context;
import android.database.Cursor;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.format.FormatLocales;
import com.velbevik.guide.GuideItem;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Where an image the app keeps locally can be downloaded from, and the guide list.
 */
public final class ImageResolver {

    /** The update server: the system property app.update.url when a run sets it, else the app's own host. */
    private static final String UPDATE_URL = System.getProperty("app.update.url", "https://update.guides.example/");

    private ImageResolver() {
    }

    /**
     * The URL of the image named by path (a local path or a bare file name) in the given folder of
     * the update server. A URL is returned unchanged and an empty path gives an empty string.
     */
    public static String resolve(String path, String folder, Context context) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UPDATE_URL + folder + "/" + FormatLocales.graphicPath(new File(path).getName());
    }

    /**
     * The guide list from the guide database (the app's own row aside): the main guide under its own header, then the other
     * guides under theirs. A guide is free when its type is "free", and purchased when bought,
     * unlocked or already downloaded. Its state is 10 while the download service installs it, 4
     * when it can be opened or downloaded, and 2 (locked) otherwise.
     */
    public static ArrayList<GuideItem> resolveGuides(boolean restore, String mainSku, Context context) throws JSONException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ArrayList<GuideItem> main = new ArrayList<>(), others = new ArrayList<>();
        boolean downloading = DownloadService.isRunning(context);
        AppSession.init(context);
        try (Cursor cursor = db.rawQuery("SELECT zsku, zname, zguidetype, zidmtrip FROM zguide WHERE zguidetype != 'app' ORDER BY z_pk", null)) {
            while (cursor != null && cursor.moveToNext()) {
                String sku = cursor.getString(0);
                JSONObject titles = new JSONObject().put("en", cursor.getString(1));
                try (Cursor translations = db.rawQuery("SELECT zlanguage, zname FROM ztranslation WHERE zmodeltype = 'guide' AND zmodelid = ?",
                        new String[]{cursor.getString(3)})) {
                    while (translations != null && translations.moveToNext()) {
                        titles.put(translations.getString(0), translations.getString(1));
                    }
                }
                GuideItem guide = new GuideItem(sku, new JSONObject().put("titles", titles).put("free", "free".equals(cursor.getString(2))));
                guide.downloaded = AppPreferences.isDownloaded(sku, context);
                guide.purchased = AppPreferences.isPurchased(sku, context) || AppPreferences.isUnlocked(sku, context) || guide.downloaded;
                guide.type = downloading && sku.equals(AppSession.guideId) ? 10 : guide.isAvailable() ? 4 : 2;
                (sku.equals(mainSku) ? main : others).add(guide);
            }
        }
        ArrayList<GuideItem> guides = new ArrayList<>();
        addSection(guides, context.getString(R.string.Guide), main);
        addSection(guides, context.getString(R.string.Other_destinations), others);
        return guides;
    }

    private static void addSection(ArrayList<GuideItem> guides, String title, ArrayList<GuideItem> items) {
        if (items.isEmpty()) {
            return;
        }
        GuideItem header = new GuideItem();
        header.header = true;
        header.name = title;
        guides.add(header);
        guides.addAll(items);
    }
}
