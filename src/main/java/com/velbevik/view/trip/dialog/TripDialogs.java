/*
 * Reuses the city-area dialog to list every guide subject, followed by a private-place row and a
 * favourites row. The dialog id comes from the "type" argument that showWithType stores. The
 * loader setup is emptied, so the list is built only from createItems.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Poi;
import com.velbevik.view.deeplink.CityAreaPresenter;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class TripDialogs extends CityAreaListDialog implements CityAreaPresenter.FilterHost {

	public static void showWithType(int dialogId, FragmentManager fragmentManager) {
		dismissExisting(fragmentManager, TripDialogs.class.toString());

		TripDialogs tciagDialogFrag = new TripDialogs();
		Bundle bundle = new Bundle();
		bundle.putInt("type", dialogId);
		tciagDialogFrag.setArguments(bundle);
		tciagDialogFrag.show(fragmentManager, TripDialogs.class.toString());
	}

	@Override
	public final ArrayList<MapFilterItem> createItems() {

		ArrayList<MapFilterItem> dataList = new ArrayList<MapFilterItem>();

		boolean hasFavorite = false;

		for (GuideSubject guideSubject : GuideSubject.getSubjects(DatabaseHelper.getInstance(getContext()))) {
			dataList.add(new MapFilterItem(true, guideSubject, true));
			// The flag stays set once any subject has a favourite.
			hasFavorite = hasFavorite || guideSubject.hasFavorite;
		}
		// The private-place and favourites rows take the ids 12111112 and 12111113, placed after
		// all subject rows.
		dataList.add(new MapFilterItem( 12111112, "=", getString(R.string.Private_Place) ));

		boolean filter1Checked = !hasFavorite && dataList.size() <= 1 ? Poi.hasFavorites(DatabaseHelper.getInstance(getContext())) : hasFavorite;

		// Favorite
		dataList.add(new MapFilterItem(12111113, "9", getString(R.string.Favorites), filter1Checked));

		return dataList;
	}

	@Override
	public final int getDialogId() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A bundle without "type" reads as 0, and that 0 is returned; only an explicit -1
			// falls back to the parent's 1041.
			int dialogId = bundle.getInt("type");
			if (dialogId != -1)
				return dialogId;
		}
		return super.getDialogId();
	}

	@Override
	public final void initLoader() {

	}
}
