package com.velbevik.view.fragment.journal.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.dao.services.RatingHelper;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.runawaytrips.guides.alicante.R;

public class AlbumVideoDialogFragment extends AlbumDialogFragment {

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
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment fragment = createContentFragment();
        fragment.setArguments(getArguments());
        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();
    }

    @Override
    protected final androidx.fragment.app.Fragment createContentFragment() {
        return new AlbumVideoFragment();
    }

    @Override
    public final void onDeleted() {
        RatingHelper.requestRating(getContext());
        if (getParentFragment() instanceof PictureFragment.DeleteCallback) {
            ((PictureFragment.DeleteCallback) getParentFragment()).onDeleted();
            return;
        }
        if (getActivity() instanceof PictureFragment.DeleteCallback) {
            ((PictureFragment.DeleteCallback) getActivity()).onDeleted();
        }
    }

    @Override
    public final void onPhotoSelected(String fileName, boolean locate) {
    }
}
