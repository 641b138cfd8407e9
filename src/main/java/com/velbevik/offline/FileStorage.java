package com.velbevik.offline;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files. Under the app's files directory: the unpacked guide data
 * (data/pictures, data/graphics, data/map, data/raw), the guides' own folders, route files,
 * images (guide covers, agency logos) and the user's files (journal media, expense receipts).
 * Downloaded images that can be fetched again go to the cache directory. The guide database
 * lives in the app's databases directory.
 */
public final class FileStorage {
    private static FileStorage instance;

    private final String rootPath;
    private final String cachePath;
    public final String databaseDir;
    public final String guidesDir;
    public final String userDirectoryPath;
    /**
     * The user's own files: journal pictures and videos, stored by bare file name in the images
     * folder, where the journal's rows and viewer load them from.
     */
    public final String journalDir;

    private FileStorage(Context context) {
        rootPath = context.getFilesDir().getPath();
        cachePath = context.getCacheDir().getPath();
        databaseDir = context.getDatabasePath(databaseName(context)).getParent();
        guidesDir = rootPath + "/guides";
        userDirectoryPath = rootPath + "/user";
        journalDir = rootPath + "/images";
    }

    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** File name of the guide database, in the databases directory and under assets/data. */
    public static String databaseName(Context context) {
        String packageName = context.getPackageName();
        return "guide_" + packageName.substring(packageName.lastIndexOf('.') + 1) + ".sqlite";
    }

    /** Base of the local html pages and articles. */
    public String getRootPath() {
        return rootPath;
    }

    /** A user file: absolute paths stay as they are, bare names live in the user's directory. */
    public String getFilePath(String fileName) {
        if (fileName == null || fileName.startsWith(File.separator)) {
            return fileName;
        }
        return journalDir + "/" + fileName;
    }

    /**
     * The file that keeps a voyage's (storageId's) list of documents, or of trip information
     * documents.
     */
    public String getFilePath(int storageId, boolean tripInformation) {
        return rootPath + "/documents/" + (tripInformation ? "trip_information_" : "documents_") + storageId + ".json";
    }

    // Guide data

    public String picturesDir() {
        return rootPath + "/data/pictures";
    }

    public String graphicsDir() {
        return rootPath + "/data/graphics";
    }

    public String mapDir() {
        return rootPath + "/data/map";
    }

    public String getMapFilePath(String mapFileName) {
        return mapDir() + "/" + mapFileName + ".map";
    }

    /** Where the raw route archives of a city are unpacked from. */
    public String rawDir(String citySku) {
        return rootPath + "/data/raw/" + citySku;
    }

    /** Unpacked routes of a guide (route database r_db and files). */
    public String routeDir(String sku) {
        return rootPath + "/routes/" + sku;
    }

    /** A guide's own folder (street and metro data, tracks, trip routes). */
    public String getFolderPath(String guideCode) {
        return guidesDir + "/" + guideCode.toLowerCase();
    }

    /** GPS track of a subject's tour in a guide. */
    public String getTrackFilePath(String guideName, int version, int subjectId) {
        return getFolderPath(guideName) + "/track_" + subjectId + "_" + version + ".gpx";
    }

    /** KML route of one day of a trip. */
    public String getRouteFilePath(String guide, int tripShareId, int dayNumber) {
        return getFolderPath(guide) + "/trip_" + tripShareId + "_" + dayNumber + ".kml";
    }

    // Images

    /** Guide cover images and agency logos. */
    public String getImagesFolderPath() {
        return rootPath + "/images";
    }

    /** Name of a guide's cover image (also its path under the graphics URL). */
    public String getImagePath(String key) {
        return key + "_thb@2x.png";
    }

    /** Receipts of a voyage's expenses, per user. */
    public String getPictureDir(int voyageId, int userId) {
        return userDirectoryPath + "/expenses/" + voyageId + "/" + userId;
    }

    public String getExpenseImagePath(int voyageId, int userId, String receiptName) {
        return getPictureDir(voyageId, userId) + "/" + receiptName;
    }

    // Cache

    public String getCacheDir() {
        return cachePath;
    }

    /** Cache file for a key such as "<guide>_weather_<language>". */
    public String cacheFile(String key) {
        return cachePath + "/" + key;
    }

    public String getPhotoCacheDir() {
        return cachePath + "/photos";
    }

    public String getGuideCacheDir() {
        return cachePath + "/guides";
    }

    /** Static map images. */
    public String getMapDir() {
        return cachePath + "/maps";
    }

    public String getMapCacheKey(String id) {
        return "map_" + id;
    }
}
