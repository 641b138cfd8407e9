/*
 * Top-level trip screen: it embeds a TripPagerFragment as a child, owns a banner that switches
 * between normal and edit layouts, and routes menu, login and click actions. The action ids
 * 12111111, 12111112 and 12111113 lead to trip editing, the itinerary launcher and itinerary
 * download. Each is gated on connectivity and login, and opens login selection under request 54
 * when the user is signed out. The child calls back through TripPagerHost: setEditMode flips the
 * banners, and onDataRefresh reloads the active trip to update the map icon. Background tasks load
 * the trip off the main thread and recheck activity and view state before touching views.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.velbevik.view.fragment.base.download.DownloadDialogLauncher;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.sync.ItineraryLauncher;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.dialog.ItineraryOptionsDialog;
import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows the trip days together with the top banner actions
 */
public class TripFragment extends BaseMtripFragment implements
    View.OnClickListener,
	BaseMtripFragment.BackNavigationHandler,
	ConfirmListener,
	LoginSelectionFragment.LoginResultListener,
	ItineraryLauncher.ItineraryListener,
	TripPagerFragment.TripPagerHost
{
	/**
	 * Bound in onViewCreated and cleared in onDestroy; setEditMode keeps exactly one of the two
	 * banner layouts visible.
	 */
	private View topBannerLayout;
	private View topBannerEditLayout;
	View mapIconView;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				// Both request codes open a route from the returned intent to the stored end poi.
				case 304:
				case 645:
				{
					PoiQueries.openRoute(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
					break;
				}

				// Request 30 asks the pager child found under this tag to reload its trip; if no
				// fragment is found under the tag, nothing happens.
				case 30:
				{
					final FragmentManager fm = getChildFragmentManager();
					final Fragment activeFragment = fm.findFragmentByTag(TripPagerFragment.class.toString());

					if (activeFragment instanceof TripPagerFragment)
						((TripPagerFragment) activeFragment).reload();

					break;
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleared so that background callbacks finishing after destruction see null and skip their
		// view updates.
		this.mapIconView = null;
		this.topBannerEditLayout = null;
		this.topBannerLayout = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tag passed here, the class's toString, is the one onClick uses to find the pager
        // child.
        if (fragmentManager.findFragmentByTag(TripPagerFragment.class.toString()) == null)
            transaction.add(R.id.container_fragment_trip, new TripPagerFragment(),
                    TripPagerFragment.class.toString());
        transaction.commit();

		topBannerLayout = view.findViewById(R.id.topBannerLL);
		topBannerEditLayout = view.findViewById(R.id.topBannerEditLL);

		// The journal icon opens the journal; the map icon's visibility is set later from the
		// active trip.
		view.findViewById(R.id.journalIconTV).setOnClickListener(this);
		mapIconView = view.findViewById(R.id.mapIcon1);
		mapIconView.setOnClickListener(this);

		view.findViewById(R.id.onlineBtn).setOnClickListener(this);
		view.findViewById(R.id.doneBtn).setOnClickListener(this);

		getClass().getName();
		new Tracer();

		// Runs last because its result writes to mapIconView, which must be bound by then.
		decideButtonVisibility();
	}

	@Override
	public final void onMenuAction(int requestCode, int itemId)
	{
		// Request 90 carries the menu choices; any other item id under it is ignored.
		if (requestCode == 90)
		{
			switch (itemId)
			{
				case 12111111:
					handleUserEditTrip(itemId);
					return;

				case 12111112:
					handleUserEditJournal(itemId);
					return;

				case 12111113:
					handleUserDownloadItinerary(itemId);
					return;

				default:
					return;
			}
		}

		// Outside request 90, only the 1045 and 12111112 pair does anything: the fragment is
		// refreshed.
		if (requestCode == 1045 && itemId == 12111112)
			Navigator.refresh(this);
	}

	@Override
	public final boolean isContentReady()
	{
		// isContentReady and canNavigateBack always report false for this screen.
		return false;
	}

	@Override
	public final boolean canNavigateBack()
	{
		return false;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Edit mode
			case R.id.doneBtn:
			{
				// The banner is reset first, then the pager child if it is attached under the
				// class-name tag. The child's setEditMode calls back into this one and reloads its
				// pages in normal mode.
				setEditMode(false);
				final TripPagerFragment fragment = (TripPagerFragment) getChildFragmentManager().findFragmentByTag(TripPagerFragment.class.toString());

				if (fragment != null)
					fragment.setEditMode(false);

				break;
			}

			// Open the map
			case R.id.mapIcon1:
			case R.id.mapBtn:
				// Both map controls open the trip map.
				Navigator.openActivity(TripMapActivity.class, true, getActivity());
				break;

			// Show online itinerary options
			case R.id.onlineBtn:
				ItineraryOptionsDialog.show(getChildFragmentManager());
				break;

			case R.id.journalIconTV:
				TaskRunner.runAsync(new BackgroundTask()
				{
					@Override
					public Object compute() throws Exception
					{
						return calculateJournalDate();
					}

					private Long calculateJournalDate()
					{
						try
						{
							// Get the start days
							Calendar dateGmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							final Trip activeTrip = Trip.loadActiveTrip(DatabaseHelper.getInstance(getContext()), false);
							// The date starts at the trip's start in GMT, and from day 2 on,
							// currentDay - 1 days are added. For example, currentDay 3 gives the
							// start plus 2 days, while day 1 keeps the start date.
							dateGmt.setTimeInMillis(activeTrip.getStartDays());

							// Adjust for the current date
							if (activeTrip.currentDay >= 2)
								dateGmt.add(Calendar.DATE, activeTrip.currentDay - 1);

							return dateGmt.getTimeInMillis();
						}
						catch (Exception ex)
						{
							ErrorLogger.log(ex, false);
						}

						// Failures are logged and reported as -1 rather than null.
						return -1L;
					}

					@Override
					public void onResult(Object result)
					{
						final Long journalDate = (Long) result;

						// Only a live activity and a non-null result are checked; the computed
						// date is not passed to the dialog.
						if (!isActivityGone() && journalDate != null)
							JournalDialogLauncher.show(getChildFragmentManager());
					}
				});

				break;
		}
	}

	@Override
	public final void onConfirm()
	{
		// Confirming opens the download dialog directly, without the login or connectivity checks
		// of the menu path.
		DownloadDialogLauncher.show(getChildFragmentManager());
	}

	@Override
	public final void onLoginResult(int requestCode, int actionId)
	{
		// Resumes the same three actions as onMenuAction when login selection reports back;
		// requestCode is not consulted.
		switch (actionId)
		{
			case 12111111:
                handleUserEditTrip(actionId);
                break;

			case 12111112:
                handleUserEditJournal(actionId);
                break;

			case 12111113:
                handleUserDownloadItinerary(actionId);
                break;
		}
	}

	@Override
	public final void setEditMode(boolean enabled)
	{
		// Requires onViewCreated to have bound both banners.
		if (enabled)
		{
			topBannerLayout.setVisibility(View.GONE);
			topBannerEditLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			topBannerLayout.setVisibility(View.VISIBLE);
			topBannerEditLayout.setVisibility(View.GONE);
		}
	}

    /**
     * The user triggered the trip edit action
     *
     * @param actionId The selected option, passed on to the login selection
     */
    private void handleUserEditTrip(int actionId)
    {
        // Nothing happens without a connection. A signed-in user is sent through
        // Navigator.startWithIntent with the activity's own intent; otherwise login selection
        // opens with request 54 and this action id.
        if (checkInternetConnection())
        {
            checkAppContext();

            // Check if the user is logged in
            if (AppPreferences.isLoggedIn(getContext()))
                Navigator.startWithIntent(getActivity().getIntent(), getActivity());
            else
                LoginSelectionDialog.showLoginSelection(54, actionId, getChildFragmentManager());
        }
    }

	/**
	 * The user clicked the journal option
	 *
	 * @param actionId The selected option, passed on to the login selection
	 */
	private void handleUserEditJournal(int actionId)
	{
		if (checkInternetConnection())
		{
			// Signed-in users go to the itinerary launcher and others to login selection, as in
			// handleUserEditTrip.
			if (AppPreferences.isLoggedIn(getContext()))
				ItineraryLauncher.launch(getSafeFragmentManager());
			else
				LoginSelectionDialog.showLoginSelection(54, actionId, getChildFragmentManager());
		}
	}

	/**
	 * Handles the user download itinerary action
	 *
	 * @param actionId The selected option, passed on to the login selection
	 */
	private void handleUserDownloadItinerary(int actionId)
	{
		// Login is checked before connectivity here, unlike in the other two handlers.
		if (AppPreferences.isLoggedIn(getContext()))
		{
			// A shared trip (shareId above zero) goes straight to the download dialog even when
			// offline; a private trip needs a connection to open the itinerary launcher.
			final Trip trip = Trip.getActiveTrip(DatabaseHelper.getInstance(getContext()));

			// A shared itinerary gets the download dialog
			if (trip.shareId > 0)
				DownloadDialogLauncher.show(getChildFragmentManager());
			else if (checkInternetConnection())
				ItineraryLauncher.launch(getSafeFragmentManager());
		}
		else
		{
			// Signed-out users need a connection before login selection opens.
			if (checkInternetConnection())
				LoginSelectionDialog.showLoginSelection(54, actionId, getChildFragmentManager());
		}
	}

	/**
	 * Updates the map button visibility from the active trip
	 */
	@Override
	public void onDataRefresh()
	{
		// Called by the pager child after each saved day change. The reload may finish after the
		// view is gone, hence the checks on activity, view and mapIconView.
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

				if (trip != null && !isActivityGone() && getView() != null && mapIconView != null)
					mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Decide the map and online button visibility from the active trip
	 */
	private void decideButtonVisibility()
	{
		TaskRunner.runAsync(new BackgroundTask()
		{
			@Override
			public Object compute() throws Exception
			{
				try
				{
					// A failed load is logged and returns null, which leaves the buttons as
					// inflated.
					return Trip.getActiveTrip(DatabaseHelper.getInstance(getContext()));
				}
				catch (Exception ex)
				{
					ErrorLogger.log(ex, false);
					return null;
				}
			}

			@Override
			public void onResult(Object results)
			{
				super.onResult(results);

				final Trip trip = (Trip) results;

				if (trip != null && !isActivityGone())
				{
					final View view = getView();

					if (view != null)
					{
						if (mapIconView != null)
							mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE : View.GONE);

						// Templates have no online options
						if (trip.isTemplate)
						{
							view.findViewById(R.id.onlineBtn).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}
}
