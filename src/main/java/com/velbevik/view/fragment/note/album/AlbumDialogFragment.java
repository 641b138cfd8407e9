/*
 * A dialog shell that hosts an AlbumBrowseFragment in its album container and hands it the
 * dialog's own arguments.
 */
package com.velbevik.view.fragment.note.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment2;
import com.runawaytrips.guides.alicante.R;

public class AlbumDialogFragment extends BaseDialogFragment2 {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        AlbumBrowseFragment fragment = new AlbumBrowseFragment();
        // Passes on the same Bundle, so the category key set by whoever opened the dialog reaches
        // the browser's loadCursor.
        fragment.setArguments(this.getArguments());
        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();
    }
}
