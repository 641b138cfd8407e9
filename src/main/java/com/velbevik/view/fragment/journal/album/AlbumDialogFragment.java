package com.velbevik.view.fragment.journal.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.dao.services.RatingHelper;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.journal.album.gallery.callback.AlbumCallbacks;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.runawaytrips.guides.alicante.R;

public class AlbumDialogFragment extends BaseDialogFragment implements PictureFragment.DeleteCallback, AlbumCallbacks.Listener {

    public static void show(String localId, FragmentManager manager) {
        dismissExisting(manager, AlbumDialogFragment.class.toString());

        AlbumDialogFragment frag = new AlbumDialogFragment();
        frag.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("KY_JEIDLOCAL1", localId);
        frag.setArguments(bundle);
        frag.show(manager, AlbumDialogFragment.class.toString());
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
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment fragment = createContentFragment();
        fragment.setArguments(getArguments());
        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();
    }

    protected androidx.fragment.app.Fragment createContentFragment() {
        return new JournalAlbumFragment();
    }

    @Override
    public void onPhotoSelected(String fileName, boolean locate) {
        if (getParentFragment() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getParentFragment()).onPhotoSelected(fileName, locate);
            return;
        }
        if (getActivity() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getActivity()).onPhotoSelected(fileName, locate);
        }
    }

    @Override
    public void onDeleted() {
        RatingHelper.requestRating(getContext());
        if (getParentFragment() instanceof PictureFragment.DeleteCallback) {
            ((PictureFragment.DeleteCallback) getParentFragment()).onDeleted();
            return;
        }
        if (getActivity() instanceof PictureFragment.DeleteCallback) {
            ((PictureFragment.DeleteCallback) getActivity()).onDeleted();
        }
    }
}
