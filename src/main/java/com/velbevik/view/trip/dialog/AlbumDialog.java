/*
 * Shows a full-screen dialog that hosts one picture-browsing child fragment, chosen by the
 * dialog's arguments. Each static show method first dismisses any dialog already shown under the
 * class-name tag. It then stores a starting selection plus either a parcelable image list or a POI
 * id. onViewCreated passes the same bundle to an AlbumListFragment when the list key is present
 * and to an AlbumPoiFragment otherwise. Delete notices from the child reach this dialog through
 * DeleteCallback and are passed upward.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.album.list.AlbumListFragment;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class AlbumDialog extends BaseDialogFragment implements PictureFragment.DeleteCallback {

    public static void showAlbumList(int position, ArrayList<ImageFragment.ImageArgs> data, FragmentManager fm){
        dismissExisting(fm, AlbumDialog.class.toString());
        AlbumDialog dialogObject = new AlbumDialog();
        dialogObject.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args=new Bundle();

        args.putInt("current_selection", position);
        // The presence of "KY_DATA" is what later makes onViewCreated choose AlbumListFragment.
        args.putParcelableArrayList("KY_DATA", data);
        dialogObject.setArguments(args);
        dialogObject.show(fm, AlbumDialog.class.toString());
    }

    public static void showAlbumId(int position, int idPoi, FragmentManager fm){
        dismissExisting(fm, AlbumDialog.class.toString());
        AlbumDialog dialogObject = new AlbumDialog();
        dialogObject.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args=new Bundle();

        args.putInt("current_selection", position);
        // No "KY_DATA" entry is written here, so the child becomes AlbumPoiFragment, with the POI
        // id carried in the forwarded bundle.
        args.putInt("id_poi_key_of_br", idPoi);
        dialogObject.setArguments(args);
        dialogObject.show(fm, AlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        PictureFragment pictureFragment;
        if(getArguments().containsKey("KY_DATA")) {
            pictureFragment = new AlbumListFragment();
        }else{
            pictureFragment = new AlbumPoiFragment();
        }
        // The child gets this dialog's own bundle, so the selection index and data keys written by
        // the show methods reach it as they are.
        pictureFragment.setArguments(getArguments());
        t.add(R.id.fragment_container_album, pictureFragment);
        t.commit();
    }

    @Override
    public final void onDeleted() {
        // The parent fragment takes precedence over the activity; if neither implements the
        // callback, the notice is dropped.
        if(getParentFragment() instanceof PictureFragment.DeleteCallback){
            ((PictureFragment.DeleteCallback)getParentFragment()).onDeleted();
        }else if(getActivity() instanceof PictureFragment.DeleteCallback){
            ((PictureFragment.DeleteCallback)getActivity()).onDeleted();
        }
    }
}
