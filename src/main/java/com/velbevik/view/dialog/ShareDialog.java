package com.velbevik.view.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.BaseListDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * How to share the shown picture, as a list dialog with id 1046: as a postcard (12111111) or as
 * the picture file (12111112). The choice goes to the host's onMenuAction.
 */
public class ShareDialog extends BaseListDialogFragment {

    public static void show(FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, ShareDialog.class.toString());
        ShareDialog dialog = new ShareDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, ShareDialog.class.toString());
    }

    @Override
    public final ArrayList<MapFilterItem> createItems() {
        return new ArrayList<>(Arrays.asList(
                new MapFilterItem(12111111, getString(R.string.postcardIcon), getString(R.string.Send_a_postcard)),
                new MapFilterItem(12111112, getString(R.string.shareIcon), getString(R.string.Share_the_picture))
        ));
    }

    @Override
    public final int getDialogId() {
        return 1046;
    }
}
