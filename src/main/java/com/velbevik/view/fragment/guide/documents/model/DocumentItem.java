package com.velbevik.view.fragment.guide.documents.model;

import android.net.Uri;

/**
 * A travel document of the document list: its server id, name and description, where it is
 * downloaded from (presigned url) and cached (baseDir + "/" + cacheKey), who created it, and its
 * place in the stored JSON list (storageId selects the list file, position the entry in it).
 */
public class DocumentItem {
    public final int id;
    /** File type, the url's extension in lower case ("pdf", "jpg"...), or "" when it has none. */
    public String type;
    public String name;
    public String description;
    public String cacheKey;
    public String baseDir;
    public String url;
    public int storageId;
    public int position;
    public int creatorId;

    public DocumentItem(int id) {
        this.id = id;
    }

    public static String parseType(String url) {
        if (url == null) {
            return "";
        }
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot >= 0 && dot < path.length() - 1 ? path.substring(dot + 1).toLowerCase() : "";
    }
}
