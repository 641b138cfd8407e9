package com.velbevik.view.more;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.detail.PoiListFragment;

/**
 * The places of the guide whose name holds the searched text (the "mess" extra), nearest first: the
 * screen PoiListFragment.getSubjectClass names for mode 9100. Nothing opens it (mode 9100's opener,
 * PoiDialogFragment.showSearchPoiDialog, has no caller).
 */
public class MoreSearchPoiListActivity extends BaseGuideBrowserListActivity {

    @Override
    protected final Fragment createFragment() {
        Bundle args = new Bundle();
        args.putInt("mode_poi_dialog", 9100);
        args.putString("mess", getIntent().getStringExtra("mess"));
        PoiListFragment fragment = new PoiListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final String getTrackingName() {
        return "More-search-poi";
    }
}
