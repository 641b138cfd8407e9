/*
 * Shows a translucent list dialog of guide subject header items read from the database. Once the
 * view exists, it builds a CityAreaPresenter over the filter button. Activity results go to that
 * presenter, together with whichever host should receive them. Subclasses keep the show and
 * arguments pattern and override the items, dialog id and loader setup.
 */
package com.velbevik.view.trip.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.view.deeplink.CityAreaPresenter;
import com.velbevik.view.fragment.base.BaseListDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class CityAreaListDialog extends BaseListDialogFragment implements CityAreaPresenter.FilterHost {

	/**
	 * Created in onViewCreated, so it is null until the view exists, and results that arrive
	 * earlier are ignored.
	 */
	private CityAreaPresenter filter;

	public static void show(FragmentManager fragmentManager) {
		// Removing any earlier instance under the same tag keeps at most one of these dialogs on
		// screen.
		dismissExisting(fragmentManager, CityAreaListDialog.class.toString());

		CityAreaListDialog d = new CityAreaListDialog();
		d.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
		d.setArguments(new Bundle());

		d.show(fragmentManager, CityAreaListDialog.class.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (filter == null)
			return;

		// The host is the parent fragment if it qualifies, then the activity, and otherwise this
		// dialog itself.
		if (getParentFragment() instanceof CityAreaPresenter.FilterHost) {
			this.filter.handleActivityResult(requestCode, resultCode, data, (CityAreaPresenter.FilterHost) getParentFragment());
		} else if (getActivity() instanceof CityAreaPresenter.FilterHost) {
			this.filter.handleActivityResult(requestCode, resultCode, data, (CityAreaPresenter.FilterHost) getActivity());
		} else {
			this.filter.handleActivityResult(requestCode, resultCode, data, this);
		}
	}

	@Override
	public void initLoader() {
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public ArrayList<MapFilterItem> createItems() {
		return GuideSubject.getHeaderItems(DatabaseHelper.getInstance(getContext()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The presenter gets this dialog as its host and the flag from usesFilter, which is false
		// here.
		this.filter = new CityAreaPresenter(view.findViewById(R.id.filterBtnLL), DatabaseHelper.getInstance(getContext()), this.usesFilter(), this );
	}

	@Override
	public final boolean usesFilter() {
		return false;
	}

	@Override
	public final int getLayoutRes() {
		return R.layout.list_view_v3_city_area;
	}

	@Override
	public int getDialogId() {
		// TripDialogs falls back to this id when its "type" argument is -1.
		return 1041;
	}
}
