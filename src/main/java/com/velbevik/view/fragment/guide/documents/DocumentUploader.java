/*
 * Fragment with no view that uploads the document behind a content URI. show adds it to a fragment
 * manager with the URI as an argument, and onCreate runs upload on a background task. The result
 * comes back to onUploaded on the callback side. On failure it shows a toast; on success it tells
 * a SourceListener parent to refresh. It then removes itself. upload copies the content to a cache
 * file, posts it as multipart data, and appends the returned document to the main voyage's JSON
 * list file.
 */
package com.velbevik.view.fragment.guide.documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.api.AuthHeader;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.io.http.FormField;
import com.velbevik.io.http.HeaderField;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads a picked file or photo as a travel document, without a screen of its own. On success the
 * server's document is added to the main voyage's local documents list (the file the list reads) and the host,
 * a SourceListener, is told to refresh.
 */
public class DocumentUploader extends Fragment {

    public interface SourceListener {
        void onRefresh();
    }

    public static void show(FragmentManager fragmentManager, Uri documentUri) {
        // A null URI adds nothing.
        if (documentUri == null) {
            return;
        }
        final DocumentUploader uploader = new DocumentUploader();
        final Bundle args = new Bundle();
        args.putParcelable("uri", documentUri);
        uploader.setArguments(args);
        // The fragment has no container and is found by its class name. Allowing state loss lets
        // it be added even after the host saved its state.
        fragmentManager.beginTransaction().add(uploader, DocumentUploader.class.getName()).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts an upload; an instance restored from saved state starts
        // none.
        if (savedInstanceState != null) {
            return;
        }
        final Uri uri = getArguments().getParcelable("uri");
        final Context context = getContext().getApplicationContext();
        TaskRunner.runAsync(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                return upload(uri, context);
            }

            @Override
            public void onResult(Boolean uploaded) {
                // A null result counts as a failure.
                onUploaded(uploaded != null && uploaded);
            }
        });
    }

    void onUploaded(boolean uploaded) {
        // If the fragment is no longer attached when the upload ends, no toast or refresh happens
        // and it is not removed here.
        if (!isAdded()) {
            return;
        }
        if (!uploaded) {
            ToastUtils.show(getString(R.string.Cannot_upload_your_document___Please_try_again), getContext());
        } else if (getParentFragment() instanceof SourceListener) {
            ((SourceListener) getParentFragment()).onRefresh();
        }
        // The fragment removes itself after either outcome.
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Returns true only when the server answered with a result and the list file was rewritten.
     * Any exception is logged and gives false. The temporary copy is deleted in every case.
     */
    static boolean upload(Uri uri, Context context) {
        File copy = null;
        try {
            final String mimeType = mimeType(uri, context);
            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The cache name is "upload_" plus the current milliseconds plus the MIME type's
            // extension, for example "upload_<millis>.pdf" for application/pdf, or no extension
            // when the type has none.
            copy = new File(FileStorage.getInstance(context).getCacheDir(),
                    "upload_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    // A provider that yields no stream ends the upload as a failure before
                    // anything is sent.
                    return false;
                }
                FileUtils.copyStreamToFile(in, copy.getPath(), false);
            }

            // The form field is named "document" and carries the picked file's display name and
            // MIME type.
            final MultipartBody.Part part = MultipartBody.Part.createFormData("document", displayName(uri, copy, context),
                    RequestBody.create(MediaType.parse(mimeType), copy));
            final ApiResponse<String> response = ApiClient.post(ApiEndpoints.baseUrl + "/documents", true,
                    new FormField(part), new HeaderField("Authorization", AuthHeader.create(context)), context);
            // Without a result the list file is left untouched.
            if (!ApiResponse.hasResult(response)) {
                return false;
            }

            JSONObject document = new JSONObject(response.data);
            // The answer may wrap the document under a "document" key; otherwise the whole object
            // is taken as the document.
            if (document.has("document")) {
                document = document.getJSONObject("document");
            }
            final File listFile = new File(FileStorage.getInstance(context).getFilePath(
                    VoyageQueries.getMainVoyageId(DatabaseHelper.getInstance(context)), false));
            // A missing list file starts a new array; otherwise the stored list is read and the
            // new document is appended at its end.
            final JSONArray documents = listFile.exists() ? ToastUtils.readJson(listFile, context) : new JSONArray();
            documents.put(document);
            listFile.getParentFile().mkdirs();
            // The JSON text goes through AppPreferences.getSecretString before being written over
            // the list file.
            FileUtils.writeFile(listFile.getAbsolutePath(), AppPreferences.getInstance(context).getSecretString(documents.toString()));
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }

    /** The picked document's name: its provider's display name, else the last segment of its path. */
    private static String displayName(Uri uri, File copy, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name is used when it returns one that is not empty.
            if (cursor != null && cursor.moveToFirst() && !StringUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        }
        // Otherwise the URI's last path segment is used, and the cache copy's name is the last
        // resort.
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : copy.getName();
    }

    /**
     * The order is the resolver's type, then the type for the URI's file extension, then
     * "application/octet-stream". For example, a URI with no resolver type ending in "photo.jpg"
     * gives "image/jpeg".
     */
    private static String mimeType(Uri uri, Context context) {
        final String type = context.getContentResolver().getType(uri);
        if (type != null) {
            return type;
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        final String guessed = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        return guessed != null ? guessed : "application/octet-stream";
    }
}
