/*
 * show packs the photos and starting position into the arguments, dismisses any viewer already
 * shown under the same tag, and opens a full-screen dialog. onCreateView builds a black ViewPager
 * in code and gives it an id. onViewCreated attaches a state pager adapter on the child fragment
 * manager that makes one ImageFragment per photo.
 */
package com.velbevik.view.trip.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Full-screen pager over a list of photos, opened on the one at the given position.
 */
public class PhotoViewerDialog extends BaseDialogFragment {

    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PAGER_ID = "pager_id";

    /**
     * A pager built in code has no id, but the state adapter needs one to place and restore its
     * page fragments. The id is therefore generated once and carried through onSaveInstanceState.
     */
    private int pagerId = View.NO_ID;

    public static void show(int position, ArrayList<ImageFragment.ImageArgs> photos, FragmentManager fragmentManager) {
        String tag = PhotoViewerDialog.class.toString();
        // Only one viewer is kept under this tag at a time.
        dismissExisting(fragmentManager, tag);
        PhotoViewerDialog dialog = new PhotoViewerDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(KEY_PHOTOS, photos);
        arguments.putInt(KEY_POSITION, position);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(inflater.getContext());
        // Reusing the saved id lets restored page fragments find their container again.
        pagerId = savedInstanceState == null ? View.NO_ID : savedInstanceState.getInt(KEY_PAGER_ID, View.NO_ID);
        if (pagerId == View.NO_ID) {
            pagerId = View.generateViewId();
        }
        pager.setId(pagerId);
        pager.setBackgroundColor(Color.BLACK);
        return pager;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGER_ID, pagerId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ArrayList<ImageFragment.ImageArgs> photos = getArguments().getParcelableArrayList(KEY_PHOTOS);
        ViewPager pager = (ViewPager) view;
        // Only the visible page is resumed, and its neighbours stay merely started.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(photos.get(position));
            }

            @Override
            public int getCount() {
                // Missing photo arguments give an empty pager instead of a crash.
                return photos == null ? 0 : photos.size();
            }
        });
        // The starting page is applied only on first creation, because after recreation the pager
        // restores the page the user was on.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getArguments().getInt(KEY_POSITION));
        }
    }
}
