/*
 * Checks travel documents against the server under Robolectric, using a small text file written
 * into the app's files as the picked document. One test uploads it through DocumentUploader and
 * takes its id from the last entry of the locally stored document list. It then fetches a download
 * link, compares the downloaded text with what was written, clears the user data and expects a
 * 401. The other test hands the file to the documents screen as a picker result and waits for its
 * row by file name.
 */
package com.velbevik.view.fragment.guide.documents;

import com.velbevik.view.travel.VoyageHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.view.ScreenText;

import com.velbevik.view.ServerStandIn;
import com.velbevik.api.DocumentApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.net.Downloader;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


/** A travel document uploaded to the server stand-in downloads again, for a signed-in traveller only. */
@RunWith(RobolectricTestRunner.class)
public class DocumentServerTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void anUploadedDocumentDownloadsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = boardingPass(context);
        VoyageHome.signIn();

        assertTrue(DocumentUploader.upload(Uri.fromFile(picked), context));
        // After the upload, the document list is read from the file FileStorage gives for these
        // arguments, and the newest document is taken as its last entry.
        JSONArray documents = ToastUtils.readJson(new File(FileStorage.getInstance(context).getFilePath(-1, false)), context);
        JSONObject uploaded = documents.getJSONObject(documents.length() - 1);
        // downloadDocument yields a link rather than the content; Downloader fetches it, and the
        // text must match what boardingPass wrote.
        ApiResponse<String> link = DocumentApi.downloadDocument(uploaded.getInt("id"), context);
        assertEquals(200, link.code);
        assertEquals("Boarding pass IB1234, seat 14C", Downloader.download(link.data, context));

        // without a valid token the server refuses the document
        AppPreferences.getInstance(context).clearUserData(context);
        assertEquals(401, DocumentApi.downloadDocument(uploaded.getInt("id"), context).code);
    }

    @Test
    public void anAddedDocumentIsListedUnderItsFilesName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = boardingPass(context);
        VoyageHome.signIn();
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        VoyageHome.menu(voyage, "Documents");
        // This screen's fragment is tagged with getName, not with the toString tag the other
        // screens use.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(DocumentListFragment.class.getName()) != null));
        DocumentListFragment list = (DocumentListFragment) voyage.getSupportFragmentManager().findFragmentByTag(DocumentListFragment.class.getName());
        // the picker hands the list the picked file
        list.onActivityResult(812, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        RecyclerView rows = list.getView().findViewById(R.id.recyclerViewList);
        // Three rows are expected once the picked file is added. Scrolling to position 2, the last
        // row, makes it laid out so its text can be found.
        assertTrue(ScreenText.await(() -> rows.getAdapter().getItemCount() == 3));
        rows.scrollToPosition(2);
        assertTrue(ScreenText.await(() -> ScreenText.shown(list.getView(), "boarding-pass.txt") != null));
    }

    /** The document a traveller picks: a boarding pass among the app's files. */
    private static File boardingPass(Context context) throws Exception {
        // The file is written afresh in each test, so the text compared after the download is
        // always this one.
        File picked = new File(context.getFilesDir(), "boarding-pass.txt");
        Files.write(picked.toPath(), "Boarding pass IB1234, seat 14C".getBytes(StandardCharsets.UTF_8));
        return picked;
    }
}
