/*
 * Shows the guide list in a sticky-header RecyclerView whose rows come from an AsyncTaskLoader
 * with id 0; the "restore_previous_p" flag in the loader bundle is passed to
 * ImageResolver.resolveGuides, and swipe-to-refresh, settings changes and popup actions restart
 * that loader. Local broadcasts on the update filter are debounced through ActivityHandler and
 * handed to the visible row holders, which switch their progress view between idle, locked,
 * spinning and percentage displays. Broadcasts on the other filter with mode 122 rebind the whole
 * adapter. Tapping a row either opens the purchase flow, selects the guide in the background and
 * then downloads and/or opens it, or shows the download dialog. The shared loading flag is raised
 * around this background work and makes per-row updates return early.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.guide.GuideItem;
import com.velbevik.guide.GuideQueries;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.OfflineManager;
import com.velbevik.offline.VoyageSync;
import com.velbevik.image.ImageResolver;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.adapter.decorator.StickyAdapter;
import com.velbevik.view.adapter.decorator.StickyDecoration;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.DownloadProgressFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class GuideIAMtripActivity extends BaseMtripActivity implements AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks<ArrayList<GuideItem>>, DownloadProgressFragment.ProgressListener,
		GeneralSettingsFragment.SettingsChangeListener {

	/**
	 * Released and set to null in onDestroy, so callbacks that can arrive later check it for null
	 * before use.
	 */
	private StickyListHeadersRecyclerGridView recyclerView;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * firstVisibleIndex and visibleItemCount are recorded by onScroll and read by the next
	 * onScrollStateChanged; scrollState is only stored.
	 */
	private int firstVisibleIndex, visibleItemCount, scrollState;
	/**
	 * Holds the id chosen through popup actions 41 and 42; when a later tap on an unavailable
	 * guide matches it, the guide is selected directly instead of showing the download dialog.
	 */
	private String selectedGuideId = null;
	public String imageSuffix;
	/**
	 * Starts true so refreshVisibleItems does nothing until onLoadFinished installs an adapter;
	 * the loader sets it back to true on every reload.
	 */
	private boolean isScrolling = true;
	/**
	 * updateFilter feeds downloadReceiver, which is debounced through the handler; downloadFilter
	 * feeds dataChangedReceiver, which rebinds the whole adapter.
	 */
	private IntentFilter updateFilter = new IntentFilter("ba1.com.example.guides.alicante"),
	downloadFilter = new IntentFilter("ba7.com.example.guides.alicante");

	// This handler workaround the problem that we recieve several times the same
	// broadcast
	// To avoid several calls to getView for the same item, we delay in 200ms the update so
	// that we don't update several times unnecessarely
	private ActivityHandler handler = new ActivityHandler(this);

	/**
	 * Holds the activity through a WeakReference, so a delayed message still queued does not keep
	 * a destroyed activity reachable.
	 */
	static final class ActivityHandler extends Handler {

		private final WeakReference<GuideIAMtripActivity> activityRef;

		ActivityHandler(GuideIAMtripActivity act) {
			activityRef = new WeakReference<GuideIAMtripActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {

			GuideIAMtripActivity act = activityRef.get();
			if (act == null || act.isFinishing()) {
				return;
			}

			try {
				// The intent placed in msg.obj by downloadReceiver.onReceive.
				Intent receivedIntent = (Intent) msg.obj;
				// Since it's a proxy, the activity can be finished before the handler
				// fire, so double check
				if (act.isFinishing()) {
					return;
				}
				try {
					// A missing "fbMode" extra gives -1, which matches no case, but the intent is
					// still passed to refreshVisibleItems below.
					switch (receivedIntent.getIntExtra("fbMode", -1)) {
					case 121:
						// Error dialog id 2110 is handled in onErrorDialogAction, where it
						// restarts the offline download; the guide name comes from the intent's
						// "BCD_DL_HACK_FOR_CHINESE_CARACTER" extra.
						Navigator.showConfirmDialog(2110, act.getString(R.string.Contact_us),
								act.getString(R.string.try_again),
								act.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
										receivedIntent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "info@company.example"),
								act);
						break;
					case 121121:
						act.showProgressDialog(ViewUtils.getCancelLabel(act.getApplicationContext()),
								act.getString(R.string.try_again),
								act.getString(R.string.We_need_to_download_guide_s_data) + "\n"
										+ act.getString(R.string.Do_you_want_to_proceed_now__));
						break;
					case 130:
						act.showInfoMessage(receivedIntent.getStringExtra("BRODCAST_INFO_INTENT"));
						break;
					case 131:
						act.handleIntentMessage(receivedIntent);
						break;
					}
				} catch (Exception e) {
					// Caught here so that a failing dialog still lets the visible rows be
					// refreshed on the next line.
					ErrorLogger.log(e, false);
				}
				// Runs for every mode, including ones with no case above, so the row holders see
				// each intent that survives the debounce.
				act.refreshVisibleItems(receivedIntent);
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
		}
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = handler.obtainMessage();
			msg.obj = intent;
			// Dropping the pending message means a burst of broadcasts within 200 ms yields a
			// single handleMessage with only the newest intent, even when the dropped ones carried
			// a different mode.
			handler.removeCallbacksAndMessages(null);
			handler.sendMessageDelayed(msg, 200);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		setContentView(R.layout.guide_in_app_activity_mtrip);
		AppPreferences.setResetGoogleMap(true, context);

		imageSuffix = "_thb" + (sessionHelper.isTablet ? "@2x" : "") + ".png";

		findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});

		findViewById(R.id.settingTv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsMenuDialogFragment.show(getSupportFragmentManager());
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		refreshLayout.setColorSchemeResources(R.color.mainColor);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshGuideList(true);
			}
		});
		// The pull distance needed to trigger a refresh is sessionHelper.thumbnailSize.
		refreshLayout.setDistanceToTriggerSync(sessionHelper.thumbnailSize);

		recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new StickyDecoration(), 0);
		Bundle bundle = new Bundle();
		// initLoader keeps an existing loader with id 0 and its bundle; refreshGuideList uses
		// restartLoader so that a new flag takes effect.
		bundle.putBoolean("restore_previous_p", getIntent().getBooleanExtra("restore_previous_p", false));
		getSupportLoaderManager().initLoader(0, bundle, this);

	}

	private void refreshGuideList(boolean restorePrevious) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("restore_previous_p", restorePrevious);
		getSupportLoaderManager().restartLoader(0, bundle, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both receivers are registered on every resume; onPause unregisters both.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadReceiver, updateFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataChangedReceiver, downloadFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataChangedReceiver);
	}

	/**
	 * Stores the first visible adapter position under "KY_KEY_SCROLL_STATE_"; onLoadFinished
	 * scrolls back to it and then removes the key.
	 */
	private void saveScrollPosition() {
		if (recyclerView == null || sessionHelper == null) {
			return;
		}
		sessionHelper.putInt("KY_KEY_SCROLL_STATE_", recyclerView.getFirstVisiblePosition());
	}

	@Override
	public void onDestroy() {
		// Must run before the teardown below, which releases recyclerView and sets it to null.
		saveScrollPosition();
		super.onDestroy();
		// Setting loading makes refreshVisibleItems return early if a late handler message or task
		// callback arrives after destruction.
		loading = true;
		getSupportLoaderManager().destroyLoader(0);
		imageSuffix = null;
		if (recyclerView != null) {
			recyclerView.release();
			recyclerView = null;
		}
		updateFilter = null;
		downloadReceiver = null;
		handler = null;
		refreshLayout = null;
		downloadFilter = null;
	}

	/**
	 * Calls onBroadcast on the holder of each laid-out row between the first and the last visible
	 * position, so that rows matching the intent's guide update their progress view.
	 */
	public final void refreshVisibleItems(final Intent receivedIntent) throws Exception {
		if (isFinishing() || loading) {
			return;
		}
		int first = recyclerView.getFirstVisiblePosition(), last = recyclerView.getLastVisiblePosition();
		// One extra row past the last visible one is included when it exists as a child. For
		// example, with first=5, last=8 and 5 children, last becomes 9.
		last = last + 1 < recyclerView.getChildCount() ? last + 1 : last;
		int j;
		// The view index j is relative to the first visible row (in the example, positions 5..9
		// map to children 0..4). Scrolling, loading or finishing is rechecked on every iteration,
		// so a scroll starting mid-loop stops the updates.
		for (int i = first; !isFinishing() && i <= last && (j = i - first) < recyclerView.getChildCount() && !isScrolling && !loading; i++) {

			View view = recyclerView.getChildAt(j);
			if (view != null) {
				Object tag = view.getTag();
				// Only GuideItemHolder tags its item view, so header rows are skipped.
				if (tag instanceof BaseGuideHolder) {
					((BaseGuideHolder) tag).onBroadcast(receivedIntent);
				}
			}
		}
		// Mode 122 also forces a redraw of the whole list after the per-row updates.
		if (receivedIntent.getIntExtra("fbMode", -1) == 122) {
			recyclerView.postInvalidate();
		}
	}

	/**
	 * Items that are headers or loading placeholders get view type 0 and are shown as header rows,
	 * real guides get 1001, and out-of-range positions get -1.
	 */
	public final class GuideListAdapter extends RecyclerView.Adapter implements StickyAdapter {

		private final ArrayList<GuideItem> guides;

		GuideListAdapter(ArrayList<GuideItem> gui) {
			this.guides = gui;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == 0) {
				return new HeaderHolder(inflater.inflate(R.layout.list_header, parent, false));
			} else {
				return new GuideItemHolder(inflater.inflate(R.layout.guide_in_app_items, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int location) {
			int type = getItemViewType(location);
			GuideItem guide = getGuide(location);
			if (guide == null) {
				return;
			}
			if (type == 0) {
				((HeaderHolder) holder).setTitle(guide.name);
			} else if (type != -1) {
				// The last row binds with a null next item, which hides its separator. Every other
				// row is bound with the following item and position + 1 as the holder's position.
				int position = location, count = getItemCount();
				if (position == count - 1 || position + 1 >= count) {
					((GuideItemHolder) holder).bind(guide, null, position);
				} else {
					((GuideItemHolder) holder).bind(guide, getGuide(position + 1), position + 1);
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			GuideItem guide = getGuide(position);
			if (guide == null) {
				return -1;
			} else if (guide.loading || guide.header) {
				return 0;
			} else {
				return 1001;
			}
		}

		@Override
		public int getItemCount() {
			return guides != null ? guides.size() : 0;
		}

		/**
		 * Returns null for negative, out-of-range or null-list positions; every adapter method
		 * depends on this instead of indexing guides directly.
		 */
		private GuideItem getGuide(int position) {
			if (position < 0 || guides == null || position >= guides.size()) {
				return null;
			}
			return guides.get(position);
		}

		@Override
		public long getHeaderId(int position) {
			GuideItem guide = getGuide(position);
			if (guide == null) {
				return -200L;
			}
			return guide.header ? -201L : -200L;
		}

		@Override
		public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
			return new HeaderHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header, parent, false));
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder view, int position) {
			GuideItem guide = getGuide(position);
			((HeaderHolder) view).setTitle(guide != null ? guide.name : "");
		}

		@Override
		public boolean isHeader(int position) {
			return getItemViewType(position) == 0;
		}

		@Override
		public long getHeaderIdForItem(int position) {
			// Unlike getHeaderId, a non-header item gets -201 when it is purchased and not
			// loading. For example, a purchased guide gives -201, while an unpurchased or loading
			// guide gives -200.
			GuideItem guide = getGuide(position);
			if (guide == null) {
				return -200L;
			}
			if (!guide.header && (guide.loading || !guide.purchased)) {
				return -200L;
			}
			return -201L;
		}

		@Override
		public boolean hasStickyHeaders() {
			return true;
		}

		/**
		 * One sticky header, with identity mappings between header index, offset and item
		 * position.
		 */
		@Override
		public int getHeaderCount() {
			return 1;
		}

		@Override
		public int getHeaderOffset(int headerIndex) {
			return headerIndex;
		}

		@Override
		public int getHeaderPosition(int itemIndex) {
			return itemIndex;
		}
	}

	/**
	 * Keeps the row's guide id and downloadState, which drive the progress view: 10 shows a
	 * spinner, 4 shows download progress, 2 shows a lock, and any other value shows idle.
	 */
	abstract class BaseGuideHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected String guideId;
		public int position, downloadState;

		public final void updateProgress(String id, int state, Intent receivedIntent) {
			
			// The id is stored before the empty check, so an empty id also clears guideId for
			// onBroadcast and onClick.
			this.guideId = id;
			if (StringUtils.isEmpty(id)) {
				progressView.setVisibility(View.GONE);
				return;
			} else {
				progressView.setVisibility(View.VISIBLE);
			}

			int currentHash = id.hashCode();
			boolean startedIntentDownload = (state == 10);

			// A match is found by comparing the hash of the row's id with the hash of the intent's
			// "BCD_DL_HACK_FOR_CHINESE_CARACTER" extra (a null extra counts as ""). With no
			// intent, the id's hash is compared with -10 instead.
			boolean sameHash = currentHash == (receivedIntent != null ? StringUtils.nullToEmpty(receivedIntent
					.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode() : -10);

			// State 10 always switches to an indeterminate display, whatever the intent says.
			if (startedIntentDownload) {
				progressView.determinate = false;
				progressView.indeterminate = true;
				progressView.label = "h";
				progressView.postInvalidate();
			} else if (sameHash && state == 4) {
				try {
					if (receivedIntent == null) {
						if (progressView != null)
							progressView.showIdle();
						return;
					}
					// For modes 121, 130, 131 and 125, onBroadcast(null) finds no match and,
					// unless the state is 10, calls updateProgress again with a null intent. That
					// falls through to the last branch and shows idle, or the lock for state 2.
					switch (receivedIntent.getIntExtra("fbMode", -1)) {
					case 121:// error
						onBroadcast(null);
						break;
					case 130:
						onBroadcast(null);
						break;
					case 131:
						onBroadcast(null);
						break;
					case 125:
						onBroadcast(null);
						break;

					case 124:
						double[] progValues = receivedIntent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
						if (isFinishing()) {
							return;
						}
						if (progressView != null && progValues != null) {
							progressView.setVisibility(View.VISIBLE);
							// Element 0 is the total and element 1 is the current amount, with a
							// floor of 1% of the total. For example, {200, 50} gives max(50, 2) =
							// 50 and then 25%, and {200, 0} gives max(0, 2) = 2 and then 1%.
							double ailableValue = Math.max(progValues[1], Math.abs(progValues[0] / 100));
							progressView.setProgressValue((int) (ailableValue / progValues[0] * 100));
						}
						break;
					}
				} catch (Exception e) {
					ErrorLogger.log(e, false);
				}
			} else {
				// Reached for states other than 10 when there is no matching intent, or when the
				// state is not 4; state 2 shows a lock and everything else shows idle.
				if (state == 2) {
					progressView.showLocked();
				} else {
					progressView.showIdle();
				}
			}
		}

		public final void onBroadcast(Intent receivedIntent) {

			// startedIntentDownload is captured before the state is changed below, so the early
			// return sees the state from before this intent.
			boolean startedIntentDownload = downloadState == 10, sameHash = receivedIntent != null
					&& (guideId.hashCode() == (receivedIntent != null ? StringUtils.nullToEmpty(receivedIntent
							.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode() : -10));
			if (sameHash) {
				boolean cancel = receivedIntent.getIntExtra("fbMode", -1) == 126126126;
				boolean startedDownloading = receivedIntent.getIntExtra("fbMode", -1) == 122;
				boolean downloading = cancel || (receivedIntent.getIntExtra("fbMode", -1) == 124);
				int fakeStateDownloading = -1;
				// Mode 122 moves the state to 10 unless it is already 10. Modes 124 and 126126126
				// move it to 4, and other modes leave it unchanged. For example, state 10 with
				// mode 124 becomes 4 and then shows a percentage.
				if (downloadState != 10 && startedDownloading) {
					fakeStateDownloading = 10;
				} else if (downloading) {
					fakeStateDownloading = 4;
				}

				if (fakeStateDownloading != -1) {
					downloadState = fakeStateDownloading;
				}
			}
			// Staying in state 10 returns without redrawing, so repeated mode-122 intents keep the
			// existing spinner.
			if (startedIntentDownload && downloadState == 10) {
				return;
			}
			updateProgress(guideId, downloadState, receivedIntent);
		}

		private BaseGuideHolder(View v) {
			super(v);
			// Every layout bound to this holder must contain circularDownloadProgressview; taps on
			// it go to onClick.
			progressView = ((CircularDownloadProgressView) v.findViewById(R.id.circularDownloadProgressview));
			progressView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Only a tap on the progress view of a guide in state 2 opens the purchase screen and
			// stops. Every other tap, including taps on the row itself and taps in state 10, goes
			// to onProgressClick.
			if (v.getId() == R.id.circularDownloadProgressview && !StringUtils.isEmpty(guideId) && downloadState != 10) {
				boolean guideShopAvailable = downloadState == 2;
				if (guideShopAvailable) {
					Navigator.openPurchase((FragmentActivity) GuideIAMtripActivity.this);
					return;
				}
			}
			onProgressClick();
		}

		protected abstract void onProgressClick();

		private final CircularDownloadProgressView progressView;
	}

	final class GuideItemHolder extends BaseGuideHolder {

		private final View separatorView;
		public ImageView photoImage;
		public final TextView poiTitleText;
		public TextView statusText;
		public String guideTitleKey;
		public boolean isPurchased;
		private GuideItem guide;

		/**
		 * downloadState is reset from guide.type on every bind, and updateProgress is called with
		 * no intent, so a recycled row shows the spinner, lock or idle state before any broadcast
		 * arrives.
		 */
		public void bind(final GuideItem guide, final GuideItem nextItem, int position) {
			this.position = position;
			this.guide = guide;
			this.downloadState = guide.type;
			updateProgress(guide.name, downloadState, null);
			separatorView.setVisibility(View.VISIBLE);
			// The separator is hidden on the last row and above a loading placeholder.
			if (nextItem == null) {
				this.separatorView.setVisibility(View.GONE);
			} else if (nextItem.loading) {
				this.separatorView.setVisibility(View.GONE);
			}
			// isPurchased is taken from guide.free, and the status text is visible only for free
			// guides.
			isPurchased = guide.free;
			statusText.setVisibility(!guide.free ? View.GONE : View.VISIBLE);

			Context context = getApplicationContext();
			if (guide.name != null) {
				String name = (guide.name.toLowerCase(Locale.getDefault())) + imageSuffix;
				ImageLoader.loadCachedImage(name, ImageResolver.resolve(name, "graphics", context), this.photoImage,
						FileStorage.getInstance(context).getCacheDir());
			} else {
				photoImage.setImageBitmap(null);
			}
			this.guideId = guide.name;
			guideTitleKey = StringUtils.nullToEmpty(guide.path);
			poiTitleText.setText(guide.getTitle(context));
		}

		GuideItemHolder(View v) {
			super(v);
			v.setTag(this);
			v.setOnClickListener(this);
			separatorView = v.findViewById(R.id.separatorIV);
			photoImage = (ImageView) v.findViewById(R.id.photoIV);
			poiTitleText = (TextView) v.findViewById(R.id.poiTitleTV);
			statusText = (TextView) v.findViewById(R.id.guideStatueTV);
		}

		@Override
		protected void onProgressClick() {
			if (isFinishing()) {
				return;
			}
			Context context = getApplicationContext();
			AppSession.setSessionKey(guideId, context);
			AppSession.setSessionFlag(!guide.isAvailable(), context);
			if (guide.isAvailable()) {
				TaskRunner.runAsync(new BackgroundTask() {

					@Override
					public void onResult(Object data) {
						OfflineState state = (OfflineState) data;
						if (isFinishing()) {
							return;
						}
						// A download starts unless the state is complete and data is required. The
						// guide opens when the state is complete or no data is required. For
						// example, an incomplete state with no data required does both, while a
						// null state only starts the download.
						if (!(state != null && state.isComplete() && state.isDataRequired())) {
							OfflineManager.startDownloadService(guideId, false, -1, false, GuideIAMtripActivity.this);
						}
						if (state != null && sessionHelper != null && (state.isComplete() || !state.isDataRequired())) {
							openGuide();
						}
					}

					@Override
					public Object compute() throws Exception {
						GuideQueries.selectGuide(guideId, DatabaseHelper.getInstance(GuideIAMtripActivity.this.getApplicationContext()));
						return OfflineManager.computeDownloadStatus(guideId, false, -1, false, true, GuideIAMtripActivity.this.getApplicationContext());
					}
				});
			} else {
				// A tap on an unavailable guide shows the download dialog, unless the id matches
				// the one remembered from popup actions 41 or 42. In that case the id is cleared
				// and the guide is selected.
				if (!guideId.equalsIgnoreCase(selectedGuideId)) {
					DownloadProgressFragment.show(getSupportFragmentManager());
				} else {
					selectedGuideId = null;
					selectGuide(guideId);
				}
			}
		}

	}

	/**
	 * The item view itself must be a TextView; titles are shown uppercased, with null shown as
	 * empty.
	 */
	public final static class HeaderHolder extends RecyclerView.ViewHolder {

		private final TextView titleView;

		public HeaderHolder(View v) {
			super(v);
			titleView = (TextView) v;
		}

		public void setTitle(String title) {
			this.titleView.setText(StringUtils.nullToEmpty(title).toUpperCase());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int change) {
		// Any non-idle state counts as scrolling, which pauses refreshVisibleItems until the list
		// settles.
		isScrolling = change != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		scrollState = change;
		// invalidate when idle, or while scrolling past the laid-out children
		boolean smartInvalidate = change == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| (recyclerView != null && firstVisibleIndex + visibleItemCount > recyclerView.getChildCount());
		if (smartInvalidate && recyclerView != null) {
			recyclerView.invalidate();
		}
	}

	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
		this.firstVisibleIndex = arg1;
		visibleItemCount = arg2;
	}

	/**
	 * Actions 41 and 42 commit the flag as true or false, then remember and select the pending
	 * guide. Action 43 starts the purchase of the pending guide's sku, 44 reloads the list with
	 * the restore flag, and 45 closes the screen.
	 */
	@Override
	public final void onPopupAction(int action) {
		Context context = getApplicationContext();
		switch (action) {
		case 41:
			AppSession.setSessionFlag(true, context);
			AppSession.init(context);
			selectGuide((selectedGuideId = AppSession.guideId));
			break;
		case 42:
			AppSession.setSessionFlag(false, context);
			AppSession.init(context);
			selectGuide(selectedGuideId = AppSession.guideId);
			break;
		case 43:
			AppSession.init(context);
			launchPurchase(AppSession.resolveSku(AppSession.guideId, context), true);
			break;
		case 44:
			refreshGuideList(true);
			break;
		case 45:
			closeScreen();
			break;
		}
	}

	private void selectGuide(final String id) {
		final boolean restoring = AppSession.isOsrmMap(getApplicationContext());
		// When restoring, the current scroll position is saved so the next load returns to it;
		// otherwise any saved position is discarded.
		if (restoring && recyclerView != null) {
			saveScrollPosition();
		} else {
			sessionHelper.remove("KY_KEY_SCROLL_STATE_");
		}

		TaskRunner.runAsync(new BackgroundTask() {

			@Override
			public void onResult(Object data) {

				OfflineState state = (OfflineState) data;
				if (isFinishing()) {
					return;
				}
				loading = false;
				// Opening and downloading are independent: an incomplete state that needs no data
				// opens the guide and also starts its download. A null state only reloads the list
				// without the restore flag.
				if (state != null && (state.isComplete() || !state.isDataRequired())) {
					openGuide();
				} else {
					refreshGuideList(false);
				}
				if (state != null && !state.isComplete()) {
					OfflineManager.startDownloadService(state.guideId, restoring, -1, false, GuideIAMtripActivity.this);
				}
			}

			@Override
			public void onPrepare() {
				loading = true;
			}

			@Override
			public Object compute() throws Exception {
				GuideQueries.selectGuide(id, DatabaseHelper.getInstance(getApplicationContext()));
				return OfflineManager.computeDownloadStatus(id, restoring, -1, false, true, getApplicationContext());
			}
		});
	}

	@Override
	public final void onDialogAction(int errorType, String info, Object optionalObject) {
		if (errorType == 14554) {
			doRestorePrevious();
		} else {
			super.onDialogAction(errorType, info, optionalObject);
		}
	}

	@Override
	public final void closeScreen() {
		finish();
	}

	@Override
	protected final String getScreenName() {
		return "Guide list";
	}

	@Override
	public final void onErrorDialogAction(int errorType, String info, Object optionalObject) {
		// Error 14778 reschedules sync jobs only when a connection is present. Error 14554 only
		// checks the connection, 2110 (raised by broadcast mode 121) restarts the offline
		// download, and 2222 starts the purchase of the pending guide.
		if (errorType == 14778) {
			boolean retry = ensureConnected(R.string.You_are_not_connected_to_the_Internet);
			if (retry) {
				VoyageSync.rescheduleJobs(this);
			}
		} else if (errorType == 14554) {
			ensureConnected(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet);
		} else if (errorType == 2110) {
			OfflineManager.startOfflineDownload(this);
		} else if (errorType == 2222) {
			Context context = getApplicationContext();
			AppSession.init(context);
			launchPurchase(AppSession.resolveSku(AppSession.guideId, context), true);
		} else {
			super.onErrorDialogAction(errorType, info, optionalObject);
		}
	}

	@Override
	public Loader<ArrayList<GuideItem>> onCreateLoader(int id, Bundle bundle) {
		final Bundle customBundle = bundle;
		return new AsyncTaskLoader<ArrayList<GuideItem>>(this) {

			@Override
			public ArrayList<GuideItem> loadInBackground() {
				try {
					// Set from the loader thread, so row updates stay paused until onLoadFinished
					// clears the flag.
					isScrolling = true;
					return ImageResolver.resolveGuides(customBundle != null ? customBundle.getBoolean("restore_previous_p", false) : false,
							"alicante_baleares", GuideIAMtripActivity.this);

				} catch (Exception e) {
					ErrorLogger.log(e, false);
					// A failed load returns null, which onLoadFinished treats by removing the
					// adapter.
					return null;
				}
			}

			@Override
			public void onStartLoading() {
				super.onStartLoading();
				// Forcing a load on every start means a reload always follows, rather than a
				// cached result being delivered.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<GuideItem>> arg0, ArrayList<GuideItem> data) {
		if (isFinishing() || recyclerView == null || refreshLayout == null) {
			return;
		}
		refreshLayout.setRefreshing(false);

		if (data == null) {
			recyclerView.setAdapter(null);
			return;
		}
		recyclerView.setAdapter(new GuideListAdapter(data));
		// Cleared only after the new adapter is installed, so broadcasts received during loading
		// update no rows.
		isScrolling = false;
		int prevElment = sessionHelper.getInt("KY_KEY_SCROLL_STATE_", 0);
		// The saved position is applied only when it fits the new list, and then removed. For
		// example, 12 with 20 items scrolls to row 12, while 12 with 10 items leaves the key for a
		// later load.
		if (prevElment != -1 && prevElment < data.size()) {
			recyclerView.setSelection(prevElment);
			sessionHelper.remove("KY_KEY_SCROLL_STATE_");
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<GuideItem>> arg0) {
		if (isFinishing() || recyclerView == null) {
			return;
		}
		recyclerView.setAdapter(null);
	}

	@Override
	public final void onSettingsChanged() {
		if (isFinishing() || sessionHelper == null) {
			return;
		}
		// The background step returns null when the download service is running or no skus are
		// stored. Otherwise it returns the state of the first sku guide that is incomplete, or
		// else the last one reporting an update. For example, with skus a and b, where a is
		// complete with an update and b is incomplete, it returns b's state.
		TaskRunner.runAsync(new BackgroundTask() {

			@Override
			public void onResult(Object data) {
				OfflineState state = (OfflineState) data;
				// A null state, or a screen destroyed meanwhile (its loaders now serve the recreated
				// one), only clears loading; the list is not reloaded.
				if (isFinishing() || sessionHelper == null || state == null) {
					loading = false;
					return;
				}
				// Both branches reload the list, and sync jobs are rescheduled only when no
				// download service is running.
				if (DownloadService.isRunning(getApplicationContext())) {
					refreshGuideList(false);
					loading = false;
				} else {
					VoyageSync.rescheduleJobs(GuideIAMtripActivity.this);
					refreshGuideList(false);
					loading = false;
				}
			}

			@Override
			public void onPrepare() {
				loading = true;
			}

			@Override
			public Object compute() throws Exception {
				boolean downloading = DownloadService.isRunning(getApplicationContext());
				if (downloading) {
					return null;
				}
				ArrayList<String> skus = GuideQueries.getSkus(DatabaseHelper.getInstance(getApplicationContext()));
				if (skus.isEmpty()) {
					return null;
				}
				ArrayList<GuideItem> guides = ImageResolver.resolveGuides(false, "alicante_baleares", GuideIAMtripActivity.this);
				OfflineState resultSate = null;
				for (GuideItem guideItem : guides) {
					if (skus.contains(guideItem.name)) {
						OfflineState state = OfflineManager.computeDownloadStatus(guideItem.name, !guideItem.isAvailable(), -1, false,
								true, getApplicationContext());
						if (state.hasUpdate()) {
							resultSate = state;
						}
						if (!state.isComplete()) {
							return state;
						}
					}
				}
				return resultSate;
			}
		});

	}

	/**
	 * GuideIntroLoaderTask raises loading while it runs and then navigates away from this screen.
	 */
	private void openGuide() {
		TaskRunner.runAsync(new GuideIntroLoaderTask(this));
	}

	private void showAboutDialog() {
		TaskRunner.runAsync(new GuideAboutLoaderTask(this));
	}

	private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing()) {
				return;
			}
			Intent receivedIntent = intent;
			int modeState = receivedIntent.getIntExtra("fbMode", -1);
			getClass().getName();
			new Tracer();
			// Only mode 122 rebinds every row; bind then resets each holder's state from its
			// GuideItem.
			boolean validModeState = modeState == 122;
			if (validModeState && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

}
