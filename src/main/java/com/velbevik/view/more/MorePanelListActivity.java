package com.velbevik.view.more;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.setting.MorePanelFragment;

/**
 * The More panel as a screen (sync, settings, help, about and legal rows). The settings dialog
 * reopens it with clear-top after a language change; the screen is then built again so the panel
 * shows the new language.
 */
public class MorePanelListActivity extends BaseGuideBrowserListActivity {

    @Override
    protected final Fragment createFragment() {
        return new MorePanelFragment();
    }

    @Override
    protected final String getTrackingName() {
        return "More";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recreate();
    }
}
