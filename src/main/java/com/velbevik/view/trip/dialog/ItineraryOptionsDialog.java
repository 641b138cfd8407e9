/*
 * Offers three itinerary actions as a translucent list dialog with id 90: load, save and share.
 * Each row pairs an icon string with a label and carries an id from 12111111 to 12111113, in that
 * order.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.BaseListDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ItineraryOptionsDialog extends BaseListDialogFragment {

	public static void show(FragmentManager fragmentManager) {
		dismissExisting(fragmentManager, ItineraryOptionsDialog.class.toString());

		ItineraryOptionsDialog d = new ItineraryOptionsDialog();
		d.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
		d.setArguments(new Bundle());

		d.show(fragmentManager, ItineraryOptionsDialog.class.toString());
	}

	@Override
	public final ArrayList<MapFilterItem> createItems() {

		// The rows are copied into a new ArrayList because Arrays.asList gives a fixed-size list
		// and the method must return an ArrayList.
		return new ArrayList<>(Arrays.asList(
			new MapFilterItem(12111111, getString(R.string.downloadIcon), getString(R.string.Load_an_itinerary)),
			new MapFilterItem(12111112, getString(R.string.saveIcon), getString(R.string.Save_your_itinerary)),
			new MapFilterItem(12111113, getString(R.string.shareIcon), getString(R.string.Share_your_itinerary))
		));
	}

	@Override
	public final int getDialogId() {
		return 90;
	}
}
