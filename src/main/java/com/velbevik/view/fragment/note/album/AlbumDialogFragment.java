/*
 * A dialog shell that hosts an AlbumBrowseFragment (or, for a place, its PoiPhotoFragment) in its
 * album container and hands it the dialog's own arguments.
 */
package com.velbevik.view.fragment.note.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.poiphoto.PoiPhotoFragment;
import com.runawaytrips.guides.alicante.R;

public class AlbumDialogFragment extends BaseDialogFragment {

    /** The photos of the place with this row key (ZPOI.Z_PK), to which the user adds his own. */
    public static void showPoiPhotos(int poiId, FragmentManager fm) {
        dismissExisting(fm, AlbumDialogFragment.class.toString());
        AlbumDialogFragment dialog = new AlbumDialogFragment();
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        dialog.setArguments(args);
        dialog.show(fm, AlbumDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        // A place's photos (ID_POI_KEY) take the photo screen itself, a category its browser.
        PoiPhotoFragment fragment = getArguments().containsKey("ID_POI_KEY") ? new PoiPhotoFragment() : new AlbumBrowseFragment();
        // Passes on the same Bundle, so the category key set by whoever opened the dialog reaches
        // the browser's loadCursor.
        fragment.setArguments(this.getArguments());
        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();
    }
}
