/*
 * List dialog offering two entries, Load and Save, that reports 899 as its request code to the
 * base list dialog. showAlert removes any existing instance before showing a new one with empty
 * arguments.
 */
package com.velbevik.view.fragment.choice;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseListDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class AlertDialogFragment extends BaseListDialogFragment {

    public static void showAlert(FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, AlertDialogFragment.class.toString());
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        alertDialogFragment.setArguments(new Bundle());
        alertDialogFragment.show(fragmentManager, AlertDialogFragment.class.toString());
    }

    @Override
    public final ArrayList<MapFilterItem> createItems() {
        // The ids 12111111 and 12111112 are what distinguish the Load entry from the Save entry.
        return StringUtils.toList(new MapFilterItem[]{
                new MapFilterItem(12111111, "\u00ca", getString(R.string.Load)),
                new MapFilterItem(12111112, "Á", getString(R.string.Save)),
        });
    }

    @Override
    public final int getDialogId() {
        return 899;
    }
}
