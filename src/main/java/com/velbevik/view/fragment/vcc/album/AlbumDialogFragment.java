/*
 * Opens a full-screen, title-less dialog whose only content is a PictureFullScreenFragment placed
 * in the dialog's child container. The JSON string and the front/back flag go through this
 * dialog's arguments into the child, which reads them under the keys "blobData" and "isFront".
 */
package com.velbevik.view.fragment.vcc.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class AlbumDialogFragment extends BaseDialogFragment {

    public static void showAlbum(FragmentManager fm, String blobData, boolean isFront) {
        // An earlier album dialog is closed before a new one opens.
        dismissExisting(fm, AlbumDialogFragment.class.toString());

        AlbumDialogFragment  fgFullScreen = new AlbumDialogFragment();
        // The style has to be set before show so the full-screen theme is applied when the dialog
        // is created.
        fgFullScreen.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();

        args.putString("blobData", blobData);
        args.putBoolean("isFront", isFront);

        fgFullScreen.setArguments(args);
        fgFullScreen.show(fm, AlbumDialogFragment.class.toString());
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

        // The child fragment manager is used so that the picture fragment's parent is this dialog,
        // which lets it dismiss the dialog when closed.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        PictureFullScreenFragment fragment = new PictureFullScreenFragment();

        // The child receives this same Bundle, so both sides must use the same keys.
        fragment.setArguments(getArguments());

        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();

    }
}
