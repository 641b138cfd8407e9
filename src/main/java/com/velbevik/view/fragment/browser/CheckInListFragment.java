/*
 * Configures the shared POI list for check-in entries: no map, a header labelled Done and a
 * footer, each with its own click listener, check-ins queried for the current trip, and GUIDE as
 * the add source. Its isContentReady closes search and persists the subject only when hasChanges
 * is set.
 */
package com.velbevik.view.fragment.browser;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.model.AddSource;
import com.velbevik.offline.source.CheckInDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.journal.album.list.dialog.AlbumFragment;
import com.velbevik.view.fragment.journal.album.list.dialog.AlbumLauncher;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;
import com.runawaytrips.guides.alicante.R;

/**
 * Displays a list of check in entries.
 * 
 */
public class CheckInListFragment extends PoiListFragment implements AlbumFragment.AlbumListener {

    @Override
    protected final boolean hasMapView()
    {
    	return false;
    }

    @Override
    final void setupHeader(View header)
    {
        // Get reference to header view and setup the new layout.
        if (header instanceof TextView)
        {
			final TextView headerText = (TextView)header;
			ViewUtils.applyTextStyle(headerText);
			headerText.setText(getString(R.string.Done));
        }
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(new CheckInHeaderListener(this));
    }

    @Override
    final void setupFooter(View footer)
    {
        footer.setVisibility(View.VISIBLE);
        footer.setOnClickListener(new CheckInFooterListener(this));
    }

	@Override
	public final void initDefaults()
	{
		super.initDefaults();
		// Set after super.initDefaults so GUIDE replaces any default chosen there.
		addSource = AddSource.GUIDE;
	}

	@Override
	public final PoiDataSource createDataSource()
	{
		return new CheckInDataSource(this.trip);
	}

	@Override
	final StickyListAdapter buildAdapter()
	{
		return new PoiListAdapter(1);
	}

	@Override
	public final void showFilterDialog()
	{
		Navigator.openFilterDialog(this.album, getChildFragmentManager(), (BaseMtripActivity)getActivity());
	}

	@Override
	public final void resetState()
	{
		super.resetState();
		// pageState may be null, so the visibility flag is cleared only when it exists.
		if (pageState != null)
			pageState.visible = false;
	}

	@Override
	public final void showJournal(int albumId, int journalId, String title)
	{
		// journalId and title are not used; the start date comes from the arguments, or -1 when
		// there are none.
		AlbumLauncher.open(albumId, getArguments() != null ? getArguments().getLong("startDate") : -1L, getChildFragmentManager());
	}

	@Override
	public final void onFilterChanged(String sortMode, boolean withFavorites)
	{
		// Instead of reloading in place, the check-ins screen is opened again.
		Navigator.openCheckIns(true, (Activity)getActivity());
	}

	@Override
	public final boolean isContentReady()
	{
		// Search is closed and its stored flag removed on every call, whatever is returned.
		setSearchOpen(false);
		activityDelegate.remove(getSearchOpenKey());
		
		this.reverseOrder = true;
		if (this.hasChanges)
		{
			// With pending changes the subject is saved and true returned; otherwise false.
			saveState(true);
			return true;
		}
		
		return false;
	}

	void closeScreen()
	{
		((BaseMtripActivity) getActivity()).hideProgress(145);
	}

	void openMap()
	{
		Navigator.openActivity(GuideBrowserMapCheckInActivity.class, true, getActivity());
	}

	/**
	 * Returns the string identifying the target activity class.
	 * @return The target activity class.
	 */
	@Override
	public final String getActivityClassName()
	{
		return GuideBrowserCheckInListActivity.class.getName();
	}
}
