package com.velbevik.view.travel.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.velbevik.Navigator;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.net.Downloader;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.guide.documents.model.DocumentItem;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;

/**
 * A voyage's documents: the lists the voyage sync keeps (its own documents and its trip
 * information documents), and a document file fetched and opened in the app that views its type.
 */
public final class DocumentBuilder {

    private DocumentBuilder() {
    }

    /**
     * The file that keeps a voyage's list of documents, or of trip information documents.
     */
    public static String build(int voyageId, boolean tripInformation, Context context) {
        return FileStorage.getInstance(context).getFilePath(voyageId, tripInformation);
    }

    /**
     * Keeps the documents list (as the sync received it) in the file made by build.
     */
    public static void save(JSONArray documents, String path, Context context) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            FileUtils.writeFile(path, documents != null ? documents.toString() : "[]");
        } catch (IOException e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Makes the document's local file, downloading url into destinationFile unless it is there
     * already. Runs on the calling thread. Returns null when there is no file and nothing to fetch,
     * or the download fails.
     */
    public static Callback buildDocument(int id, String url, String destinationFile, Context context) {
        File file = new File(destinationFile);
        if (!file.exists() || file.length() == 0) {
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            file.getParentFile().mkdirs();
            Downloader.download(url, destinationFile, context);
        }
        return file.exists() && file.length() > 0 ? new Callback(file, DocumentItem.parseType(url)) : null;
    }

    /**
     * A document file ready to open.
     */
    public static final class Callback {
        private final File file;
        private final String extension;

        Callback(File file, String extension) {
            this.file = file;
            this.extension = extension;
        }

        /**
         * Opens the file in the app that views its type; without one, an error message is shown.
         * The position in a list and the menu action that asked are not needed to open it.
         */
        public void open(BaseMtripActivity activity, int position, TripAction action) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Uri uri = CursorUtils.getUriForFile(activity, file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, StringUtils.isEmpty(mimeType) ? "*/*" : mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ErrorLogger.log(e, false);
                Navigator.showMessage(activity.getString(R.string.An_error_has_occured__please_try_later), activity);
            }
        }
    }
}
