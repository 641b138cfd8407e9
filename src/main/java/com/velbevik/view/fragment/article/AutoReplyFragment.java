package com.velbevik.view.fragment.article;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.InfoItem;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

import java.util.ArrayList;

/**
 * The help list showing the articles of one category (AR_KEY) in the guide whose key is AR_KEY2,
 * e.g. the ground transport (41) of "cdg_airport".
 */
public class AutoReplyFragment extends MorePanelHelpFragment {

    @Override
    protected ArrayList<InfoItem> loadItems() {
        return InfoItem.queryByTypeAndKey(getArguments().getInt("AR_KEY"), getArguments().getString("AR_KEY2"),
                DatabaseHelper.getInstance(getContext()));
    }
}
