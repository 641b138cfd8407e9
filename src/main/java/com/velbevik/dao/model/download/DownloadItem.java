package com.velbevik.dao.model.download;

/**
 * One picture archive of a guide to download: its URL and the id of the subject whose POI
 * pictures it holds.
 */
public class DownloadItem {
    public final String url;
    public final int id;

    public DownloadItem(String url, int id) {
        this.url = url;
        this.id = id;
    }
}
