package com.velbevik.view.more;

import androidx.fragment.app.Fragment;

import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

/**
 * The help items as a screen, opened from the More panel's help row.
 */
public class HelpListActivity extends BaseGuideBrowserListActivity {

    @Override
    protected final Fragment createFragment() {
        return new MorePanelHelpFragment();
    }

    @Override
    protected final String getTrackingName() {
        return "Help";
    }
}
