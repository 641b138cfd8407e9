/*
 * Browses the stored pictures of one category inside the photo screen it extends. The take-picture
 * button is hidden and the share icon is wired to share the current selection. loadCursor reads
 * the category from the arguments, and shareAlbum either hands the selection to ShareHelper or
 * shows a no-pictures message.
 */
package com.velbevik.view.fragment.note.album;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureDao;
import com.velbevik.guide.Picture;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poiphoto.PoiPhotoFragment;
import com.runawaytrips.guides.alicante.R;

public class AlbumBrowseFragment extends PoiPhotoFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the take-picture button that the base layout provides.
        view.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        view.findViewById(R.id.shareIV).setOnClickListener(new AlbumShareClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getContext();
        Analytics.trackScreen("BrowseCategoryAlbum");
    }

    @Override
    public final Cursor loadCursor() {
        // The category comes from the current_category_key argument, or -1 when absent. Arguments
        // must be set, as AlbumDialogFragment does.
        return Picture.getPicturesForCategory(this.getArguments().getInt("current_category_key", -1), DatabaseHelper.getInstance(this.getContext()));
    }

    /**
     * Checks that the selection holds pictures before sharing. The host activity is cast to
     * BaseMtripActivity without a check, so it must be one.
     */
    static void shareAlbum(AlbumBrowseFragment fragment) {
        if (PictureDao.hasPictures(fragment.getCurrentFilename(), fragment.getContext())) {
            IntentSender.send((BaseMtripActivity) fragment.getActivity(), fragment.getCurrentFilename());
            return;
        }
        Navigator.showMessage(fragment.getString(R.string.No_Pictures), (FragmentActivity) (BaseMtripActivity) fragment.getActivity());
    }
}
