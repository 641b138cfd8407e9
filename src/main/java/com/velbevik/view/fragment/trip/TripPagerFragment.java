/*
 * Hosts the day-by-day trip pager: it loads the active trip in the background, builds one
 * TripListFragment page per trip day, and keeps a CalendarFragment child in step with the pager.
 * Swipes settle through TripPageChangeListener and menu actions go through the handle methods.
 * Both end in saveCurrentPage, which writes the one-based day number to the database and then
 * tells the TripPagerHost to refresh, trying the parent fragment before the activity. tripData is
 * shared between the background loads and the UI callbacks, and the views and tasks are released
 * in onDestroy.
 */
package com.velbevik.view.fragment.trip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.view.component.calendar.CalendarFragment;
import com.velbevik.view.component.calendar.CalendarPageTask;
import com.velbevik.view.deeplink.CalendarHost;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.concurrent.Future;

/**
 * The container fragment for the trip days
 */
public class TripPagerFragment extends BaseMtripFragment implements
		CalendarHost.CalendarHostListener,
		TripController
{
	/**
	 * The active trip, written by background tasks and read on the UI side; its currentDay is
	 * one-based, while pager indexes are zero-based.
	 */
	private Trip tripData;
	/**
	 * Cached result of isMapModeEnabled; null means it has not been loaded yet.
	 */
	private Boolean mapModeEnabled;
	private TripPagerAdapter pagerAdapter;
	private ViewGroup topBannerContainer;
	private CalendarFragment calendarFragment;
	private ViewPager viewPager;
	/**
	 * The latest day-saving task, cancelled before a new one starts and again in onDestroy.
	 */
	private Future<?> loadTask = null;

	@Override
	public final void onDayChanged(int currentDay)
	{
	}

	/**
	 * Moves the pager to the given page and saves it
	 */
	@Override
	public final void handleEditorAction(int itemId)
	{
		// The item id is used directly as the zero-based page index.
		if (isActivityGone())
			return;

		if (viewPager != null)
			viewPager.setCurrentItem(itemId);

		saveCurrentPage();
	}

	/**
	 * Moves the pager to the given page and saves it
	 */
	@Override
	public final void handleJournalAction(int itemId)
	{
		if (isActivityGone())
			return;

		if (viewPager != null)
			viewPager.setCurrentItem(itemId);

		saveCurrentPage();
	}

	/**
	 * Moves the pager to the given page and saves it
	 */
	@Override
	public final void handleDownloadAction(int itemId)
	{
		if (isActivityGone())
			return;

		if (viewPager != null)
			viewPager.setCurrentItem(itemId);

		saveCurrentPage();
	}

	/**
	 * Start a background task to save the currently active day info
	 */
	void saveCurrentPage()
	{
		if (isActivityGone())
			return;

		// Stop any existing tasks
		if (loadTask != null)
			loadTask.cancel(true);

		// Page index 0 is day 1, so index 4 is stored as day 5. viewPager must already have
		// been set by onViewCreated; nothing is saved until loadTripData has set tripData.
		final Trip trip = tripData;
		if (trip == null)
			return;
		final int day = viewPager.getCurrentItem() + 1;
		trip.currentDay = day;
		loadTask = TaskRunner.submit(new BackgroundTask()
		{
			@Override
			public Object compute() throws Exception
			{
				Trip.setDayNumber(DatabaseHelper.getInstance(getContext()), day, trip.pk, trip.shareId);

				return null;
			}

			@Override
			public void onResult(Object results)
			{
				// The host may be the parent fragment or the activity; the parent is tried first.
				if (getParentFragment() instanceof TripPagerHost)
				{
					((TripPagerHost) getParentFragment()).onDataRefresh();
				}
				else if (getActivity() instanceof TripPagerHost)
				{
					((TripPagerHost) getActivity()).onDataRefresh();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_activity_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getContext();

		Analytics.trackScreen("Trip");
		// The stored map-mode flag is reset to false each time the view is created.
		activityDelegate.putBoolean("IS_MAP_MODE", false);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setPageMargin(10);
		viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
		topBannerContainer = (ViewGroup) view.findViewById(R.id.topBannerLL);
		final FragmentManager fragmentManager = getChildFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		// A calendar child restored by the fragment manager is reused instead of creating a second
		// one.
		calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(CalendarFragment.class.toString());

		if (calendarFragment == null)
			calendarFragment = new CalendarFragment();

		if (!calendarFragment.isAdded())
			transaction.add(R.id.trip_date_fragment_container, calendarFragment,
					CalendarFragment.class.toString());
		else
			transaction.show(calendarFragment);

		transaction.commit();
		fragmentManager.executePendingTransactions();

		// The first load after view creation uses normal mode and reloads the active trip.
		loadTripData(false, true);
	}

	/**
	 * Loads the trip data in the background
	 *
	 * @param mapMode If we are showing the map
	 * @param reload Passed on when loading the active trip
	 */
	private void loadTripData(final boolean mapMode, final boolean reload)
	{
		// Get the trip data and set the selected page
		TaskRunner.runAsync(new BackgroundTask()
		{
			@Override
			public Object compute() throws Exception
			{
				tripData = Trip.loadActiveTrip(DatabaseHelper.getInstance(getContext()), reload);
				// The result is the page count: a template's duration in days, otherwise the
				// trip's total days cast to int.
				return tripData.isTemplate ? tripData.getDurationDays() : (int) tripData.getTotalDays();
			}

			@Override
			public void onResult(Object results)
			{
				final Integer totalDays = (Integer) results;

				if (!isActivityGone() && totalDays != null)
				{
					// A new adapter is built on every load, so the page count and map mode always
					// match the latest call.
					pagerAdapter = new TripPagerAdapter(totalDays, mapMode, getChildFragmentManager());
					viewPager.setAdapter(pagerAdapter);

					// Set the date fragment
					if (calendarFragment == null)
                        calendarFragment = (CalendarFragment) TripPagerFragment.this.getChildFragmentManager().findFragmentByTag(CalendarFragment.class.toString());

					// The calendar gets the zero-based page of the saved day, e.g. currentDay 3
					// selects page 2.
					TaskRunner.runAsync(new CalendarPageTask(calendarFragment, viewPager, tripData.currentDay - 1));

					if (!isActivityGone())
					{
						// A fresh listener is created on each load.
						final ViewPager.SimpleOnPageChangeListener pageChangeListener = new TripPageChangeListener(TripPagerFragment.this);
						viewPager.removeOnPageChangeListener(pageChangeListener);
						viewPager.addOnPageChangeListener(pageChangeListener);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (topBannerContainer != null)
		{
			topBannerContainer.removeAllViews();
			topBannerContainer = null;
		}

		calendarFragment = null;
		tripData = null;
		pagerAdapter = null;
		loadTask = TaskRunner.cancel(loadTask);

		if (viewPager != null)
		{
			viewPager.setAdapter(null);
			viewPager = null;
		}

		mapModeEnabled = null;
	}

	@Override
	public final void reload()
	{
		// Skipped once the view is gone. Unlike loadTripData, this keeps the adapter and its page
		// count from the last load, unless the trip's day count changed.
		if (!isActivityGone() && viewPager != null)
		{
			TaskRunner.runAsync(new BackgroundTask()
			{
				@Override
				public Object compute() throws Exception
				{
					return Trip.loadActiveTrip(DatabaseHelper.getInstance(getContext()), false);
				}

				@Override
				public void onResult(Object results)
				{
					final Trip trip = (Trip) results;
					if (viewPager == null)
						return;
					tripData = trip;

					// Rebuild the pages and keep the current one
					final int currentItem = viewPager.getCurrentItem();
					final TripPagerAdapter adapter = pagerAdapter;

					// The planner may have changed the trip's days: the pages and the calendar are built again
					if (adapter != null && adapter.getCount() != (trip.isTemplate ? trip.getDurationDays() : (int) trip.getTotalDays()))
					{
						loadTripData(adapter.mapMode, false);
						return;
					}

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						// The index read before the adapter call is restored afterwards, which
						// keeps the user on the same day.
						viewPager.setCurrentItem(currentItem);
					}
				}
			});
		}
	}

	@Override
	public final void saveSelectedTab()
	{
		if (isActivityGone())
			return;

		//set tab
		if (viewPager != null)
			activityDelegate.putInt("SELECTED_TAB_INDEX", viewPager.getCurrentItem());
	}

	@Override
	public final void onDataCleared()
	{
	}

	@Override
	public final Trip getCurrentTrip()
	{
		return tripData;
	}

	@Override
	public final void setEditMode(boolean enabled)
	{
		// The host banner is switched first. The pages then reload with mapMode and reload both
		// equal to enabled, so edit mode builds map-mode pages.
		if (getParentFragment() instanceof TripPagerHost)
			((TripPagerHost) getParentFragment()).setEditMode(enabled);
		else if (getActivity() instanceof TripPagerHost)
			((TripPagerHost) getActivity()).setEditMode(enabled);

		loadTripData(enabled, enabled);
	}

	@Override
	public final void reloadTripData()
	{
		// Loads synchronously on the calling thread, unlike the other loads, which go through
		// TaskRunner.
		tripData = Trip.loadActiveTrip(DatabaseHelper.getInstance(getContext()), false);
	}

	@Override
	public final boolean isMapModeEnabled()
	{
		// Load the setting if we haven't yet
		if (mapModeEnabled == null)
		{
			// Computed from the database on the first call and cached until onDestroy clears it.
			mapModeEnabled = VoyageQueries.shouldPromptBooking(true, DatabaseHelper.getInstance(getContext()));
		}

		return mapModeEnabled;
	}

	/**
	 * Pager adapter with one page per trip day
	 */
	public final static class TripPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
	{
		/**
		 * Fixed for the adapter's lifetime; a different day count needs a new adapter, which
		 * loadTripData builds.
		 */
		private int pageCount = 0;
		private final boolean mapMode;

		public TripPagerAdapter(int pageCount, boolean mapMode, FragmentManager fm)
		{
			super(fm);
			this.pageCount = pageCount;
			this.mapMode = mapMode;
		}

		@Override
		public final int getCount()
		{
			return pageCount;
		}

		@Override
		public final Fragment getItem(int position)
		{
			// Each page is a TripListFragment for its zero-based position, sharing the adapter's
			// map mode.
			return TripListFragment.newInstance(position, mapMode);
		}

		@Override
		public final int getItemPosition(Object object)
		{
			// POSITION_NONE: the pages are recreated on every data change
			return -2;
		}
	}

	/**
	 * Interface implemented by the host of the trip pager
	 */
	public interface TripPagerHost
	{
		/**
		 * Switches the host between edit and normal mode
		 *
		 * @param editMode The edit mode enabled
		 */
		void setEditMode(boolean editMode);

		/**
		 * Called once the current day has been saved
		 */
		void onDataRefresh();
	}
}
