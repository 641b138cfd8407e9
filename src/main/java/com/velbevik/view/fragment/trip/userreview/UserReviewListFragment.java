/*
 * Shows the places still awaiting a review from the user, as a pull-to-refresh list that a
 * background loader reads from the local database. Creating the view starts the load and, when
 * online, requests a sync. A local broadcast whose fbMode is 455 stops the spinner and restarts
 * the loader, so the list reflects the synced data. Each load result gets a new adapter, and
 * tapping a row opens ReviewDialogs for that row's id as a child dialog. The receiver is
 * registered only between onResume and onPause.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.UserReview;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class UserReviewListFragment extends BaseMtripFragment 
	implements LoaderCallbacks<ArrayList<UserReview>>
{
	/**
	 * Binds each review's name to one row; it wraps the loader's result list and never changes it.
	 */
	final class ReviewListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final ArrayList<UserReview> reviews;

		private ReviewListAdapter(
			final ArrayList<UserReview> reviews)
		{
			this.reviews = reviews;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(
			final ViewGroup parent,
			final int type)
		{
			final Context context = parent.getContext();
			final LayoutInflater inflater =
				(LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			final View listItemView = 
				inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
	
			return new ReviewItemHolder(listItemView);
		}
		
		@Override
		public final void onBindViewHolder(
			final RecyclerView.ViewHolder holder,
			final int position)
		{
			ReviewItemHolder reviewItemHolder =
				(ReviewItemHolder)holder;

			// getReview returns null for positions out of range, which gives an empty title and a
			// holder whose clicks are ignored.
			final UserReview item = getReview(position);
			reviewItemHolder.review = item;
			reviewItemHolder.titleView.setText(
				(item != null) ? item.name : "");
		}

		@Override
		public final int getItemViewType(final int position)
		{
			// There is only one row layout, so every position reports the same type.
			return 1;
		}

		@Override
		public final long getItemId(
			final int position)
		{
			UserReview item = getReview(position);
			// Item ids come from the review id, or -1 when no review exists at the position.
			return (item != null) ? item.id : -1L;
		}

		@Override
		public final int getItemCount()
		{
			return ((reviews != null) ? reviews.size() : 0);
		}

		private UserReview getReview(
			final int index)
		{
			return ((index >= 0) && (reviews != null) && (index < reviews.size())) ?
				reviews.get(index) : null;
		}
	}

	final class ReviewItemHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener
	{
		/**
		 * Set on each bind, so a click opens the review of the row currently shown, not the row
		 * the holder was first created for.
		 */
		public UserReview review;
		public final TextView titleView;
		
		public ReviewItemHolder(
			final View view)
		{
			super(view);

			view.setOnClickListener(this);
			titleView = view.findViewById(R.id.itemBtn1);
		}

		@Override
		public final void onClick(final View clickedView)
		{
			if ((review == null)) 
			{
				return;
			}

			// The id is the _id column read by the list loader, and it becomes the place id that
			// ReviewDialogs queries; the dialog is a child of this fragment.
			ReviewDialogs.showDialog(review.id, getChildFragmentManager());
		}
	}
	
	private SwipeRefreshLayout refreshLayout;
	private StickyListHeadersRecyclerGridView reviewList;
	
	/**
	 * Local broadcasts with this action reach refreshReceiver while it is registered.
	 */
	private final IntentFilter reviewFilter = new IntentFilter(
		"ba5.com.example.guides.alicante");
	
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public final void onReceive(
	    	final Context context, 
	    	final Intent intent) 
	    {
	    	if (isActivityGone())
	    	{
	    		return;
	    	}
	    	
	    	final int aoutatId = 
	    		intent.getIntExtra(
	    			"fbMode", -1);

			// Only broadcasts carrying fbMode 455 (the value this file and ReviewDialogs pass to
			// requestSync) stop the spinner and reload the list from the database.
			if ((aoutatId == 455))
	    	{
	    		if (refreshLayout != null)
	    		{
	    			refreshLayout.setRefreshing(
	    				false);
	    		}
	    				
	    		getLoaderManager().restartLoader(
					0, 
					null, 
					UserReviewListFragment.this);
	    	}
	    }
	};

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container, 
		final Bundle savedInstanceState)
	{
		return inflater.inflate(
			R.layout.user_review_activity_fragment, 
			container, 
			false);
	}

	@Override
	public void onViewCreated(
		final View view, 
		final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
        view.findViewById(
			R.id.backBtn).setOnClickListener(
				new BackListener(this));

        refreshLayout = view.findViewById(
        	R.id.swiperefresh);

        refreshLayout.setColorSchemeResources(
        	R.color.mainColor,
        	R.color.mainColor_pressed);
        
        // The pull distance is 128 dp converted to pixels, for example 256 px at a density of 2.
        refreshLayout.setDistanceToTriggerSync(
        	(int)CursorUtils.dpToPx(
        		128, 
        		getResources().getDisplayMetrics()));
        
        refreshLayout.setOnRefreshListener(
        	new RefreshListener(this));

        reviewList = view.findViewById(
        	R.id.recyclerViewList);

		UtilsRecyclerView.setup(
			reviewList, 
			true, 
			1,
			getContext());
		
		try
		{
			final Context context = getContext();
			// The spinner started here is cleared by onLoadFinished or by a 455 broadcast; without
			// a connection no sync is requested and only local data is shown.
			getLoaderManager().initLoader(
				0,
				null,
				this);
			refreshLayout.setRefreshing(
				true);

			if (CursorUtils.isOnline(context))
			{
				RatingHelper.requestSync(
					context, 
					455);
			}
		}
		catch (final Exception e)
		{
			ErrorLogger.log(e, false);
		}
	}

	@Override
	public void onActivityCreated(
		final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		getContext();
		Analytics.trackScreen(
			"User review fm");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
    	// Paired with the unregister in onPause, so broadcasts sent while the fragment is paused
    	// are not received.
    	LocalBroadcastManager.getInstance(
    		getContext()).registerReceiver(
    			refreshReceiver, reviewFilter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
    	
		LocalBroadcastManager.getInstance(
			getContext()).unregisterReceiver(
				refreshReceiver);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
					
		getLoaderManager().destroyLoader(
			0);
			
		if (reviewList != null) 
		{
			// onLoadFinished and onLoaderReset check the list for null, so clearing it here makes
			// late callbacks do nothing.
			reviewList.release();
			reviewList = null;
		}
			
		refreshLayout = null;
	}

	@Override
	public final Loader<ArrayList<UserReview>> onCreateLoader(
		final int aoutatId, 
		final Bundle args)
	{
		final Context context = getContext();

		return new AsyncTaskLoader<ArrayList<UserReview>>(
			context)
		{
			@Override
			public final ArrayList<UserReview> loadInBackground()
			{
				final ArrayList<UserReview> reviews = new ArrayList<>();
				// Each row becomes a UserReview with only id and name. On an exception the rows
				// read so far are still returned, and try-with-resources closes the cursor.
				try (Cursor cursor = PoiQueries.getUnreviewedPoiList(
						DatabaseHelper.getInstance(UserReviewListFragment.this.getContext())))
				{
					while ((cursor != null) && cursor.moveToNext()) 
					{
						final UserReview review = new UserReview();
						review.id =
							Database.getInt(
								cursor, "_id");
					
						review.name =
							Database.getString(
								cursor, "ZA_ZNAME_TRADUCTION");

						reviews.add(
							review);
					}
				}
				catch (final Exception e)
				{
					ErrorLogger.log(e, false);
				}
					
				return reviews;
			}

			@Override
			public final void onStartLoading()
			{
				super.onStartLoading();

				// Each start forces a new query, because AsyncTaskLoader does not load on its own.
				forceLoad();
			}
		};
	}

	@Override
	public final void onLoaderReset(
		final Loader<ArrayList<UserReview>> loader)
	{
		// Drops the adapter so the old result list is no longer referenced.
		if (!isActivityGone() && (reviewList != null)) 
		{
			reviewList.setAdapter(
				null);
		}
	}
	
	@Override
	public final void onLoadFinished(
		final Loader<ArrayList<UserReview>> loader, 
		final ArrayList<UserReview> result)
	{
		if (isActivityGone() || (reviewList == null) || (refreshLayout == null))
		{
			return;
		}
		
		// A null result gives an empty list, because the adapter counts a null list as zero items.
		refreshLayout.setRefreshing(false);

		reviewList.setAdapter(
			new ReviewListAdapter(
				result));
	}

	// Closes the hosting dialog, or the hosting activity when there is none
	static void onBackClicked(
		final UserReviewListFragment fragment)
	{
		if (fragment.getParentFragment() instanceof DialogFragment)
		{
			((DialogFragment)fragment.getParentFragment()).dismiss();
			return;
		}

		((BaseMtripActivity)fragment.getActivity()).closeScreen();
	}

	/**
	 * Requests the same 455 sync as onViewCreated; the spinner is stopped by refreshReceiver when
	 * a broadcast with fbMode 455 arrives.
	 */
	static void onRefresh(
		final UserReviewListFragment fragment)
	{
		RatingHelper.requestSync(
			fragment.getContext(), 
			455);
	}
}
