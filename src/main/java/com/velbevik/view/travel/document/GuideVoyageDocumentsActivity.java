package com.velbevik.view.travel.document;

import android.widget.ImageView;

import com.velbevik.offline.FileStorage;
import com.velbevik.view.component.ImageLoader;

/**
 * The voyage's documents are listed by fragment/guide/documents/DocumentListFragment (a full-screen
 * dialog, opened by the mtrip://guide_documents link); the app calls this class only for its
 * image helper, the picture viewer's. Document files are kept under the app's root directory by their key (as the document list
 * caches them), and an image document is shown from there.
 */
public final class GuideVoyageDocumentsActivity {

    private GuideVoyageDocumentsActivity() {
    }

    /** Shows the image document stored under key; the view is cleared first, so a missing one leaves it empty. */
    public static void openDocument(ImageView view, String key) {
        if (view == null) return;
        ImageLoader.clearImage(view);
        ImageLoader.loadImageAt(key, null, view, FileStorage.getInstance(view.getContext()).getRootPath());
    }
}
