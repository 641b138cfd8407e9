/*
 * Shows either the coming or the past trips in a swipe-to-refresh list backed by a database
 * cursor. Once its views exist the fragment starts loader 0. Each finished load hands the cursor
 * to TripListAdapter, restores the saved scroll position once, settles the refresh spinner and
 * notifies the parent fragment, or failing that the activity, through TripListParentCallback.
 * Pull-to-refresh and deletes ask the parent or activity to reload through
 * TripListRefreshCallback, while a dialog cancel restarts the local loader. TripListAdapter picks
 * one of three row layouts and binds each row from fixed cursor column positions.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.offline.FileStorage;
import com.velbevik.image.ImageResolver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Loader callbacks feed the list, and the delete-dialog and travel-dialog callbacks trigger
 * reloads; every loader call here uses id 0, so the ids in initLoader, restartLoader and
 * destroyLoader must stay equal.
 */
public class TripListFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor>, TravelDeleteDialog.OnTripDeletedListener, TravelDialogCallback {

	/**
	 * Created on the first finished load and reused afterwards, so later loads only swap its
	 * cursor; it is null until then and again after onDestroy.
	 */
	private TripListAdapter adapter;


	/**
	 * True for the coming-trips list and false for past trips; it selects the query, the
	 * empty-list text, the row types, the summary and the scroll-state key.
	 */
	private boolean isComingTrips;

	/**
	 * Read from AppPreferences.getAccountShareId; rows whose column 7 equals it show the more-settings
	 * button, and values of zero or less match no row.
	 */
	private int highlightedTripId;

	/**
	 * Medium-length date format in the app's locale, shared by every row for the from and to
	 * dates.
	 */
	private DateFormat dateFormat;

	/**
	 * Package-private so TripListRefreshListener can stop scrolling; nulled in onDestroy, and the
	 * loader callbacks check it before touching views.
	 */
	StickyListHeadersRecyclerGridView listView;


	/**
	 * Package-private so TripListRefreshListener can switch the spinner on; nulled in onDestroy.
	 */
	SwipeRefreshLayout refreshLayout;

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Loads can finish after the views or the activity are gone, so nothing is bound unless
		// both views still exist.
		if (!isActivityGone() && refreshLayout != null && listView != null) {
			// The first cursor creates the adapter and attaches it; later cursors replace the old
			// one through changeCursor.
			if (adapter == null) {
				adapter = new TripListAdapter(cursor);
				listView.setAdapter(adapter);
			} else {
				adapter.changeCursor(cursor);
			}

			// The position saved in onPause is applied once, only to a non-empty list, and its key
			// is then removed so later reloads keep the user's current scroll position.
			final int currentPosition = TripPreferences.getInt(getScrollStateKey(), 0);
			if (currentPosition > 0 && cursor != null && cursor.getCount() > 0) {
				listView.setSelection(currentPosition);
				TripPreferences.remove(getScrollStateKey());
			}

			// The parent fragment is asked first and the activity second; if either reports it
			// should keep refreshing, the spinner stays on and scrolling is stopped, otherwise the
			// spinner is switched off.
			if (getParentFragment() instanceof TripListRefreshCallback) {
				TripListRefreshCallback fragment = (TripListRefreshCallback) getParentFragment();
				if (fragment.shouldKeepRefreshing()) {
					listView.stopScroll();
				} else {
					refreshLayout.setRefreshing(false);
				}
			} else if (getActivity() instanceof TripListRefreshCallback) {
				TripListRefreshCallback fragment = (TripListRefreshCallback) getActivity();
				if (fragment.shouldKeepRefreshing()) {
					listView.stopScroll();
				} else {
					refreshLayout.setRefreshing(false);
				}
			} else {
				refreshLayout.setRefreshing(false);
			}

			// The load notice is sent after the spinner state is settled, to the parent fragment
			// if it implements TripListParentCallback, else to the activity.
			if (getParentFragment() instanceof TripListParentCallback) {
				((TripListParentCallback) getParentFragment()).onTripsLoaded();
			} else if (getActivity() instanceof TripListParentCallback) {
				((TripListParentCallback) getActivity()).onTripsLoaded();
			}
		}
	}

	/**
	 * coming selects the coming-trips list; both flags are stored in the arguments that onCreate
	 * reads.
	 */
	public static TripListFragment newInstance(boolean coming, boolean refreshCurrent) {
		TripListFragment fragment = new TripListFragment();

		Bundle args = new Bundle();
		args.putBoolean("facebook-session", coming); // used also as key for saved scroll state
		args.putBoolean("EXECUTE_FETCH_OPERATION", refreshCurrent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once per fragment with the locale from AppPreferences rather than the device
		// default.
		dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
				AppPreferences.getLocale(getContext()));

		Bundle args = getArguments();

		// Missing arguments or a missing flag fall back to the past-trips list.
		isComingTrips = args != null && args.getBoolean("facebook-session", false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroys loader 0 so no further callbacks arrive; listView is then released and the
		// remaining fields are nulled, which the null checks in the callbacks rely on.
		final LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(0);

		if (listView != null) {
			listView.release();
			listView = null;
		}

		dateFormat = null;
		refreshLayout = null;
		adapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_load_travel_past_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshLayout = view.findViewById(R.id.swiperefresh);

		// The spinner shows from view creation until the first onLoadFinished turns it off.
		refreshLayout.setRefreshing(true);

		refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);

		refreshLayout.setDistanceToTriggerSync(TripPreferences.refreshTriggerDistance);

		refreshLayout.setOnRefreshListener(new TripListRefreshListener(this));

		listView = view.findViewById(R.id.recyclerViewList);

		TextView tripTextStatusTV = view.findViewById(R.id.tripTextStatusTV);
		// The empty view is shown by the list when the cursor has no rows, with text chosen by
		// list type.
		tripTextStatusTV.setText(getString(isComingTrips ? R.string.You_have_no_coming_trips : R.string.No_past_trips));
		listView.setEmptyView(view.findViewById(R.id.emptyView));

		UtilsRecyclerView.setup(listView, false, 34, getContext());

		// A recreated view gets the adapter that survived with the fragment.
		if (adapter != null) {
			listView.setAdapter(adapter);
		}

		// Compared later against cursor column 7 to decide which rows show the more-settings
		// button.
		highlightedTripId = AppPreferences.getAccountShareId(getContext());

		refreshLayout.setRefreshing(true);
		final LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses an existing loader 0 and delivers its data again, for example after
		// the view is recreated, instead of always re-querying.
		loaderManager.initLoader(0, null, this);

	}

	@Override
	public void onPause() {
		super.onPause();

		if (listView != null) {
			// Saves the current position under a key that depends on the list type, so the coming
			// and past lists keep separate scroll positions.
			TripPreferences.putInt(getScrollStateKey(), listView.getFirstVisiblePosition());
		}
	}

	private String getScrollStateKey() {
		// Yields one key ending in "true" and one ending in "false", one per list type.
		return "KY_KEY_SCROLL_STATE_LTPF2" + isComingTrips;
	}

	/**
	 * Used by pull-to-refresh and by deletes; the parent fragment is tried first, and if neither
	 * it nor the activity implements TripListRefreshCallback nothing is reloaded.
	 */
	final void requestParentReload() {
		if (getParentFragment() instanceof TripListRefreshCallback) {
			((TripListRefreshCallback) getParentFragment()).restartLoader();
		} else if (getActivity() instanceof TripListRefreshCallback) {
			((TripListRefreshCallback) getActivity()).restartLoader();
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AbstractCursorLoader(getActivity()) {
			@Override
			public final Object loadInBackground() {
				return CursorUtils.prepare(VoyageQueries.queryCurrentVoyages(isComingTrips, DatabaseHelper.getInstance(TripListFragment.this.getContext())));
			}
		};
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// On reset the adapter drops its cursor and the parent or activity is told through
		// onTripsReset, again only while the views exist.
		if (!isActivityGone() && refreshLayout != null && listView != null) {
			adapter.changeCursor(null);

			if (getParentFragment() instanceof TripListParentCallback) {
				((TripListParentCallback) getParentFragment()).onTripsReset();
			} else if (getActivity() instanceof TripListParentCallback) {
				((TripListParentCallback) getActivity()).onTripsReset();
			}
		}
	}

	@Override
	public final String getSummary() {
		if (isComingTrips) {
			return "COMING_TRIP";
		}
		return "PAST_TRIP";
	}

	@Override
	public final void onTripDeleted() {
		refreshLayout.setRefreshing(true);
		requestParentReload();
	}

	@Override
	public final void onCancel() {
		final LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(0, null, this);
	}

	/**
	 * Binds cursor rows to three holder types; rows are recycled, so every bind sets each
	 * visibility, text and color explicitly rather than relying on the holder's previous state.
	 */
	final class TripListAdapter extends StickyListAdapter {

		/**
		 * Only 1, 2 and 3 are returned by getItemViewType; onCreateViewHolder builds a travel
		 * holder for any value other than 1 or 2.
		 */
		private final int viewTypeHighlight = 1;
		private final int viewTypeComing = 2;
		private final int viewTypeTravel = 3;
		private final int spareTypeFour = 4;
		private final int spareTypeFive = 5;
		private final int spareTypeSix = 6;
		private final int spareTypeSeven = 7;
		private final int spareTypeEight = 8;
		private final int spareTypeNine = 9;

		TripListAdapter(Cursor cursor) {
			super(cursor);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == viewTypeHighlight) {
				return new HighlightTripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_coming_trip_highlight, parent, false));
			} else if (viewType == viewTypeComing) {
				return new ComingTripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_coming_trip, parent, false));
			} else {
				return new TravelTripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_travel, parent, false));
			}
		}

		@Override
		public final int getItemViewType(int position) {
			if (isComingTrips) {
				return position == 0 ? viewTypeHighlight : viewTypeComing;
			}
			return viewTypeTravel;
		}

		@Override
		public final void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
			// The type is derived again from the position, and the cast below relies on
			// HighlightTripViewHolder extending ComingTripViewHolder, which lets types 1 and 2
			// share one branch.
			final int viewType = getItemViewType(position);

			if (viewType == viewTypeHighlight || viewType == viewTypeComing) {
				final ComingTripViewHolder comingHolder = (ComingTripViewHolder) holder;
				Context context = outerFragment().getContext();

				// Columns used here: 1 title, 2 from date, 3 to date, 4 trip id, 5 download base,
				// 6 local image path, 7 compared with highlightedTripId, 8 access flag, 9 status
				// text.
				comingHolder.titleView.setText(StringUtils.toPlainText(cursor.getString(1)));

				comingHolder.bindCursor(cursor, context);

				int textColor;
				// The row is greyed unless column 8 equals 1 or AppSession.isPremium is true.
				if (cursor.getInt(8) != 1 && !AppSession.isPremium(context)) {
					textColor = ContextCompat.getColor(context, R.color.lightGreyColor);
				} else {
					textColor = ContextCompat.getColor(context, R.color.MainTxtWhiteColor);
				}

				comingHolder.titleView.setTextColor(textColor);
				comingHolder.dateView.setTextColor(textColor);

				long fromDate = cursor.getLong(2);
				long toDate = cursor.getLong(3);
				// A date counts as set only when it is positive: both set gives "from - to", one
				// set shows that date alone, and neither hides the view; VISIBLE is restored first
				// because the holder may have been hidden by an earlier row.
				comingHolder.dateView.setVisibility(View.VISIBLE);
				if (fromDate > 0 && toDate > 0) {
					comingHolder.dateView.setText(String.format("%s - %s",
							outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(fromDate, true))),
							outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(toDate, true)))));
				} else if (fromDate > 0) {
					comingHolder.dateView.setText(outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(fromDate, true))));
				} else if (toDate > 0) {
					comingHolder.dateView.setText(outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(toDate, true))));
				} else {
					comingHolder.dateView.setVisibility(View.GONE);
				}

				// Hidden by default and shown only for a future start in the coming list; the
				// check for null also covers layouts without pendingDaysTV.
				if (comingHolder.pendingDaysView != null && outerFragment().isComingTrips) {
					comingHolder.pendingDaysView.setVisibility(View.GONE);
					if (fromDate > 0) {

						long daysInMillis = TimeUnit.DAYS.toMillis(1);

						// A day is subtracted from the shifted current time before comparing. A
						// start 2.5 days ahead gives 3.5 days remaining and shows 3; a start 12
						// hours ahead gives 1 day and 12 hours and shows 1; a start 12 hours past
						// gives half a day, which rounds down to 0 and keeps the view hidden.
						long remaining = fromDate - (DateUtils.shiftByOffset(System.currentTimeMillis(), false) - daysInMillis);
						if (remaining > 0) {

							int displayDays = (int) (remaining / 86400000L);

							if (displayDays > 0) {
								comingHolder.pendingDaysView.setVisibility(View.VISIBLE);
								comingHolder.pendingDaysView.setText(context.getString(R.string.in_STRING_days, String.valueOf(displayDays)));
							}
						}
					}
				}

				comingHolder.tripId = cursor.getInt(4);

				TravelTextStyler.bindText(comingHolder.statusView, cursor.getString(9));

				// The more-settings button, which opens the delete dialog, appears only on rows
				// whose column 7 equals a positive highlightedTripId.
				if (outerFragment().highlightedTripId > 0 && cursor.getInt(7) == outerFragment().highlightedTripId) {
					comingHolder.moreButton.setVisibility(View.VISIBLE);
				} else {
					comingHolder.moreButton.setVisibility(View.GONE);
				}

			} else {
				final TravelTripViewHolder travelHolder = (TravelTripViewHolder) holder;
				final Context context = outerFragment().getContext();

				final String downloadUri = cursor.getString(5);
				final String path = cursor.getString(6);

				final String downloadUrl;

				// A local image path takes priority; otherwise the "@2x" header image is built
				// from the download base in column 5, or an empty address is used when that base
				// is empty.
				if (!StringUtils.isEmpty(path)) {
					ImageLoader.loadCachedImage(FileUtils.toUri(path), path, travelHolder.photoView, FileStorage.getInstance(context).getImagesFolderPath());
				} else {

					if (!StringUtils.isEmpty(downloadUri)) {
						downloadUrl = downloadUri + "_header_img@2x.jpg";
					} else {
						downloadUrl = "";
					}

					ImageLoader.loadCachedImage(downloadUrl, ImageResolver.resolve(downloadUrl, "graphics", context), travelHolder.photoView, FileStorage.getInstance(context).getImagesFolderPath());
				}

				travelHolder.titleView.setText(StringUtils.toPlainText(cursor.getString(1)));

				long fromDate = cursor.getLong(2);
				final long toDate = cursor.getLong(3);

				travelHolder.dateView.setVisibility(View.VISIBLE);
				if (fromDate > 0 && toDate > 0) {
					travelHolder.dateView.setText(String.format("%s - %s",
							outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(fromDate, true))),
							outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(toDate, true)))));
				} else if (fromDate > 0) {
					travelHolder.dateView.setText(outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(fromDate, true))));
				} else if (toDate > 0) {
					travelHolder.dateView.setText(outerFragment().dateFormat.format(new Date(DateUtils.shiftByOffset(toDate, true))));
				} else {
					travelHolder.dateView.setVisibility(View.GONE);
				}

				travelHolder.tripId = cursor.getInt(4);

				TravelTextStyler.bindText(travelHolder.statusView, cursor.getString(9));

				// Past-trip rows use dark grey text instead of the white used by coming rows, and
				// share the same greying rule on column 8.
				int textColor;
				if (cursor.getInt(8) != 1 && !AppSession.isPremium(context)) {
					textColor = ContextCompat.getColor(context, R.color.lightGreyColor);
				} else {
					textColor = ContextCompat.getColor(context, R.color.darkGreyColor);
				}

				travelHolder.titleView.setTextColor(textColor);
				travelHolder.dateView.setTextColor(textColor);
			}
		}

		/**
		 * Row holder for the past-trip list; tripId is set on every bind, so clicks always act on
		 * the row currently shown.
		 */
		final class TravelTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public int tripId;
			public final TextView titleView, dateView, statusView;

			final IconImageView photoView;

			public TravelTripViewHolder(View view) {
				super(view);
				this.titleView = view.findViewById(R.id.titleNameTV);
				this.dateView = view.findViewById(R.id.dateTV);
				this.statusView = view.findViewById(R.id.bookStatusTV);

				photoView = view.findViewById(R.id.travelImg);

				// Sets the fallback icon for rows without an image; load errors are handled by the
				// callback below.
				photoView.setNoImageIcon("~");

				photoView.setImageCallBack(new ImageCallback() {
					@Override
					public final boolean onFailed() {
						// On a load error the default destination background is shown, unless the
						// activity is gone.
						if (!isActivityGone()) {
							photoView.setVisibility(View.VISIBLE);
							photoView.setImageResource(R.drawable.default_destination_bkg);
						}
						return false;
					}

					@Override
					public final void onLoaded() {

					}
				});

				view.findViewById(R.id.moreSettingBtn).setOnClickListener(this);

				view.setOnClickListener(this);
			}

			@Override
			public final void onClick(View view) {
				// The more-settings button opens the delete dialog for this trip; a click anywhere
				// else in the row opens the trip.
				if (view.getId() == R.id.moreSettingBtn) {

					TravelDeleteDialog.showDeleteDialog(tripId, getChildFragmentManager());

				} else {

					// Row clicks are ignored while the spinner is showing or after the views are
					// released.
					if (refreshLayout == null || refreshLayout.isRefreshing()) {
						return;
					}

					ViewUtils.debounceClick(view);

					BitmapBlurrer.openTrip(tripId, (BaseMtripActivity) getActivity());

				}
			}
		}

		/**
		 * Holder shared by coming and highlight rows; it binds its own image in bindCursor, while
		 * the adapter binds the text fields.
		 */
		class ComingTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			int tripId;

			final TextView titleView, dateView, statusView, pendingDaysView;

			protected final ImageViewWithCallBack photoView;

			final View moreButton;

			public ComingTripViewHolder(View itemView) {
				super(itemView);

				titleView = itemView.findViewById(R.id.titleNameTV);
				dateView = itemView.findViewById(R.id.dateTV);
				statusView = itemView.findViewById(R.id.bookStatusTV);
				pendingDaysView = itemView.findViewById(R.id.pendingDaysTV);

				photoView = itemView.findViewById(R.id.photoIV);

				photoView.setImageCallBack(new ImageCallback() {

					@Override
					public final boolean onFailed() {
						// On a load error the bitmap is cleared and the default destination image
						// is set as the background, so the row is never left blank.
						photoView.setImageBitmap(null);
						photoView.setVisibility(View.VISIBLE);
						photoView.setBackgroundResource(R.drawable.default_destination_bkg);
						return false;
					}

					@Override
					public final void onLoaded() {
						// not used
					}
				});

				//noinspection ConstantConditions
				moreButton = itemView.findViewById(R.id.moreSettingBtn);
				// The more-settings button may be missing from a layout; when present it starts
				// hidden, and onBindCursor decides per row whether to show it.
				if (moreButton != null) {
					moreButton.setVisibility(View.GONE);
					moreButton.setOnClickListener(this);
				}

				itemView.setOnClickListener(this);
			}

			/**
			 * Prefers the local path in column 6; otherwise builds the standard header image
			 * address from the download base in column 5, or uses an empty address when neither is
			 * set.
			 */
			final void bindCursor(Cursor cursor, Context context) {
				final String downloadUri = cursor.getString(5);
				final String path = cursor.getString(6);

				final String downloadUrl;

				if (StringUtils.isEmpty(path)) {

					if (!StringUtils.isEmpty(downloadUri)) {
						downloadUrl = downloadUri + "_header_img.jpg";
					} else {
						downloadUrl = "";
					}

					ImageLoader.loadCachedImage(downloadUrl, ImageResolver.resolve(downloadUrl, "graphics", context), photoView, FileStorage.getInstance(context).getImagesFolderPath());
				} else {
					ImageLoader.loadCachedImage(FileUtils.toUri(path), path, photoView, FileStorage.getInstance(context).getImagesFolderPath());
				}
			}

			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.moreSettingBtn) {

					TravelDeleteDialog.showDeleteDialog(tripId, getChildFragmentManager());

				} else {

					if (refreshLayout == null || refreshLayout.isRefreshing()) {
						return;
					}

					ViewUtils.debounceClick(view);

					BitmapBlurrer.openTrip(tripId, (BaseMtripActivity) getActivity());

				}
			}
		}

		/**
		 * Used only for row 0 of the coming list; it differs from ComingTripViewHolder only in the
		 * height of its photo.
		 */
		final class HighlightTripViewHolder extends ComingTripViewHolder {

			public HighlightTripViewHolder(View itemView) {
				super(itemView);
				final Context context = itemView.getContext();
				// The height is screenHeight divided by getScreenLayoutSmall using integer
				// division, and it is set once when the holder is created.
				photoView.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / AppPreferences.getPhoneColumnCount();
			}
		}

		/**
		 * Gives the adapter explicit access to the fragment's fields such as dateFormat,
		 * isComingTrips and highlightedTripId.
		 */
		private TripListFragment outerFragment() {
			return TripListFragment.this;
		}
	}

	/**
	 * The screen hosting the trip lists; a status of a trip (its booking state or an action on it)
	 * that was acted on.
	 */
	public interface Listener {
		void handleStatusEvent(com.velbevik.itinerary.model.TripAction event);
	}

	/**
	 * Implemented by a parent fragment or activity that wants to know when this list has loaded or
	 * been reset; the parent fragment is checked before the activity.
	 */
	public interface TripListParentCallback {
		void onTripsLoaded();

		void onTripsReset();
	}

	/**
	 * Lets the parent fragment or activity perform reloads and decide whether the spinner stays on
	 * after a load.
	 */
	public interface TripListRefreshCallback {
		void restartLoader();

		boolean shouldKeepRefreshing();
	}
}
