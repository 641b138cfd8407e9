/*
 * Shows an abstract, swipeable pager of POI pages built from a database cursor, with share,
 * postcard and back buttons over a banner whose colours follow each page's motion transition.
 * onCreate reads the arguments. onViewCreated styles the buttons and starts a background task,
 * whose loadCursor resolves the filter and date range and queries the subclass's PoiDataSource.
 * onResult then installs a PoiCursorAdapter, jumps to the start page and registers the page
 * listener. Page changes and MotionLayout callbacks all funnel into applyAlpha, and onDestroy
 * closes the cursors. Subclasses supply the data source, subject class and auto-locate choice.
 */
package com.velbevik.view.fragment.poi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.EmailShareTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Poi;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.guide.Trip;
import com.velbevik.location.LocationCache;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.accommodation.AddDialogCallbacks;
import com.velbevik.view.fragment.base.FragmentHost;
import com.velbevik.view.fragment.base.PoiCommentDialog;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.price.PriceFormatter;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.loader.ThemeColors;
import com.runawaytrips.guides.alicante.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class PoiPagerFragment extends BaseMtripFragment implements
		View.OnClickListener, MotionLayout.TransitionListener,
		AddDialogCallbacks, FragmentHost.Listener, KeyProvider, PoiCommentDialog.PoiCommentCallback
{
	/**
	 * Passed unchanged to every PoiCursorAdapter built in onResult.
	 */
	protected int mode;
	protected boolean mapMode;

	ViewPager pager;
    PoiCursorAdapter adapter;
	private TextView shareButton;
	private TextView postcardButton;
	private TextView backButton;

	View waitingView;
	private View bannerView;
	private View fakeEdgeView;
	PriceFormatter loader;

	protected int sharePoiId, mPoiId, poiId;
	/**
	 * Stays -1 when the arguments omit it, and flows into the subject lookup, the query and the
	 * pref keys.
	 */
	protected int subjectId = -1;

	/**
	 * The pressed and disabled text colours, fixed once in onViewCreated and reused by every
	 * ColorStateList that applyAlpha builds.
	 */
	private int pressedColor, normalColor;
	/**
	 * The RGB channels of the shadow colour, kept apart so the buttons' background alpha can be
	 * recomputed without touching the hue.
	 */
	private int shadowRed, shadowGreen, shadowBlue;
	protected Location location;
	protected double latitude, longitude;

	String message, municipalityKey, filterKey;

	/**
	 * ColorStateList takes the first state set that matches, so the order is pressed, then not
	 * enabled (the negative attribute), then the empty set as the catch-all default.
	 */
	private int[][] colorStates =
			new int[][]{new int[]{android.R.attr.state_pressed},
					new int[]{-android.R.attr.state_enabled},
					new int[]{}};

	/**
	 * Registered on the pager only after the cursor has loaded, and removed first so that it is
	 * never attached twice.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		// Tracks the page the user is scrolling towards
		@Override
		public final void onPageScrolled(int position, float offset, int offsetPixels)
		{
			// lastPage becomes the page being scrolled towards: the next one once the offset
			// passes 0.05, otherwise the current one. For example, position 2 with offset 0.3
			// gives lastPage 3, and an unchanged target returns early.
			if (position == selectedPage)
			{
				if (offset > 0.05)
				{
					if (position + 1 != lastPage)
					{
						lastPage = position + 1;
					}
					else
					{
						return;
					}
				}
				else
				{
					if (position != lastPage)
					{
						lastPage = position;
					}
					else
					{
						return;
					}
				}
			}
			else if (offset > 0.05)
			{
				if (position + 1 != lastPage)
				{
					lastPage = position + 1;
				}
				else
				{
					return;
				}
			}
			else
			{
				if (position != lastPage)
				{
					lastPage = position;
				}
				else
				{
					return;
				}
			}
		}

		@Override
		public final void onPageScrollStateChanged(int position)
		{
		}

		@Override
		public final void onPageSelected(int position)
		{
			// The adapter hands back the page fragment, which may be null if it has not been
			// created yet.
			PoiPageCallbacks fragment = poiAt(position);

			if (fragment != null && shareButton != null)
			{
				Poi poi = fragment.getPoi();

				if (poi == null)
				{
					return;
				}

				// A page that has a stored transition offset replays its alpha, so the buttons
				// match where that page's motion was left. Otherwise the buttons are shown fully
				// opaque.
				if (fragment.hasOffset())
				{
					applyAlphaForPage(fragment.getOffset(), position);
				}
				else
				{
					showPage((position));
				}

				getContext();
				Analytics.logEvent("POI-SWIPE");

				// Sharing needs a positive share id, so the share button is hidden for 0 or
				// negative ids.
				boolean canShare = poi.idShare > 0;
				shareButton.setVisibility(canShare ? View.VISIBLE : View.GONE);
				PoiInfoHelper.onPoiSelected(poi, getContext());
			}
		}
	};

	protected abstract boolean shouldAutoLocate();

	@Override
	public void onClick(View v)
	{
		// Any failure here, including a page that is missing or has no POI, is logged and sends
		// the user back to GuideActivity.
		try
		{
			if (isActivityGone())
			{
				return;
			}

			switch (v.getId())
			{
				case R.id.shareBtn2:
				{
					Poi poi = currentPoi().getPoi();
					EventAnalytics.logEvent(getContext(), "poi", "email", poi.idShare);

					// The share subject is "<city name> | <POI name>", and a null description is
					// replaced by a single space.
					new EmailShareTask((BaseMtripActivity) getActivity())
							.execute(poi.idShare, CityQueries.getCityNameByPk(poi.id, DatabaseHelper.getInstance(getContext())) + " | " + poi.name, poi.description == null ? " " : poi.description, poi.photo, poi.link);
				}
				break;

				case R.id.postcardBtn2:
				{
					Poi poi = currentPoi().getPoi();

					if (poi != null)
					{
						Navigator.openPostcard(poi.id, getActivity().getIntent(), getActivity());
					}
				}
				break;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e, false);
			Navigator.openActivity(GuideActivity.class, true, getActivity());
		}
	}

	/**
	 * The lookup goes through the pager's current item, so it relies on pager and adapter both
	 * being set, which happens in onResult.
	 */
	private synchronized PoiPageCallbacks currentPoi()
	{
		return poiAt(pager.getCurrentItem());
	}

	/**
	 * Both are seeded with startPosition when the adapter is installed. Only lastPage is updated
	 * while the user scrolls.
	 */
	int selectedPage, lastPage;

	public final synchronized PoiPageCallbacks poiAt(int position)
	{
		return (PoiPageCallbacks) adapter.getFragment(position);
	}

	int startPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (args != null)
		{
			mode = args.getInt("mode_poi_dialog", 0);
			subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
			startPosition = args.getInt("CURRENT_POSITION_POI", 0);
			mapMode = args.getBoolean("KY_MAP_MODE");
			poiId = args.getInt("ID_POI_KEY");
			sharePoiId = args.getInt("ID_SHARE_POI");
			mPoiId = args.getInt("ID_M_POI_KEY");
			message = args.getString("mess");
			fromSuggestions = args.getBoolean("IS_FROM_SUGGES");
			latitude = args.getDouble("com.velbevik.osm.views.latitude");
			longitude = args.getDouble("com.velbevik.osm.views.longitude");
			municipalityKey = args.getString("current_municipality_key");
			filterKey = args.getString("KEY_FILTER");
		}

		// A cached location is used straight away, and a fresh fix can replace it later in
		// onLocationFound.
		location = LocationCache.getInstance().getFreshLocation();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The adapter field and the pager's own adapter are both closed, so the cursor is released
		// whichever of them still holds it.
		if (adapter != null)
		{
			adapter.closeCursor();
			adapter = null;
		}

		if (pager != null)
		{
			PoiCursorAdapter adapter = (PoiCursorAdapter) pager.getAdapter();

			if (adapter != null)
			{
				adapter.closeCursor();
			}

			pager = null;
		}

		if ((pageChangeListener != null))
		{
			pageChangeListener = null;
		}

		waitingView = null;
		shareButton = null;
		backButton = null;
		postcardButton = null;
		bannerView = null;
		colorStates = null;
		location = null;
		message = null;
		municipalityKey = null;
		filterKey = null;
		fakeEdgeView = null;
	}

	@Override
	public final void onLocationFound(int requestCode, Location location)
	{
		super.onLocationFound(requestCode, location);

		switch (requestCode)
		{
			// Request code 303 is the one passed to requestLocation in onResult. Other codes only
			// reach the super class.
			case 303:
				this.location = location;
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.guide_html_poi_pager_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		colorBlender = new ThemeColors(getContext());

		bannerView = view.findViewById(R.id.bannerPoiViewFL);
		bannerView.setOnTouchListener(TouchConsumer.CONSUMER);
		bannerView.setBackgroundColor(Color.TRANSPARENT);

		fakeEdgeView = view.findViewById(R.id.fakeEdgeView);

		Context context = getContext();

		int shadowColor = ContextCompat.getColor(context, R.color.darkGreyColor_shadow);

		// The colour is split into channels by shifting and masking, and its alpha byte is
		// dropped. For example, 0x80AABBCC gives red 0xAA, green 0xBB and blue 0xCC.
		shadowRed = (shadowColor >> 16) & 0xff;
		shadowGreen = (shadowColor >> 8) & 0xff;
		shadowBlue = (shadowColor >> 0) & 0xff;

		pressedColor = ContextCompat.getColor(context, R.color.bottomBarTextIconColor_pressed);
		normalColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);

		waitingView = view.findViewById(R.id.waitingV);

		if (waitingView != null)
		{
			waitingView.setVisibility(View.VISIBLE);
		}

		pager = (ViewPager) view.findViewById(R.id.pager);

		shareButton = (TextView) view.findViewById(R.id.shareBtn2);
		shareButton.setOnClickListener(this);
		postcardButton = (TextView) view.findViewById(R.id.postcardBtn2);
		backButton = (TextView) view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(new BackClickListener(this));
		// The starting background alpha is 127, about half. Once applyAlpha runs, the alpha never
		// goes above 76.
		int buttonColor = Color.argb(Math.abs(127), shadowRed, shadowGreen, shadowBlue);
		shareButton.setBackgroundColor(buttonColor);
		postcardButton.setBackgroundColor(buttonColor);
		backButton.setBackgroundColor(buttonColor);

		// The default state's text colour starts at colorWithAlpha(0F), and applyAlpha rebuilds it
		// as the transition progresses.
		ColorStateList colorStateList = new ColorStateList(colorStates, new int[]
			{
			                pressedColor,
			                normalColor,
			                colorBlender.colorWithAlpha(0F, true)
			});

		shareButton.setTextColor(colorStateList);
		postcardButton.setTextColor(colorStateList);
		backButton.setTextColor(colorStateList);

		postcardButton.setOnClickListener(this);

		// onPrepare shows the waiting view, compute returns loadCursor's cursor, and onResult
		// installs it. A null result only hides the waiting view.
		TaskRunner.execute(new BackgroundTask()
		{
			@Override
			public Object compute() throws Exception
			{
				return loadCursor();
			}

			@Override
			public void onResult(Object result)
			{
				Cursor data = (Cursor) result;

				getClass().getName();
				new Tracer();

				// If the activity went away while loading, the cursor is closed here because no
				// adapter will take ownership of it.
				if (isActivityGone())
				{
					if (data != null)
					{
						data.close();
					}
					return;
				}

				try
				{
					if (data != null)
					{
						// An adapter from an earlier load releases its cursor before the new
						// adapter takes over the pager.
						if (adapter != null)
						{
							adapter.closeCursor();
						}
						adapter = new PoiCursorAdapter(mode, fromSuggestions, data, getChildFragmentManager());
						pager.setAdapter(adapter);

						// The jump is made without animation, so the pager opens directly on the
						// page that was passed in.
						pager.setCurrentItem(startPosition, false);

						selectedPage = startPosition;
						lastPage = startPosition;

						if (waitingView != null)
						{
							waitingView.setVisibility(View.GONE);
						}

						pager.removeOnPageChangeListener(pageChangeListener);
						pager.addOnPageChangeListener(pageChangeListener);

						if (shouldAutoLocate())
						{
							requestLocation(303, true, false);
						}
					}
					else
					{
						if (waitingView != null)
						{
							waitingView.setVisibility(View.GONE);
						}
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e, false);
				}
			}

			@Override
			public void onPrepare()
			{
				if (waitingView != null)
				{
					waitingView.setVisibility(View.VISIBLE);
				}
			}

			// Returns null when the activity is gone at any checkpoint or when any step throws,
			// and closes a cursor that was already queried before returning null.
			private Cursor loadCursor()
			{
				new Tracer();
				new Tracer();

				try
				{
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());

					if (loader == null)
					{
						loader = new PriceFormatter(getContext());
					}

					Trip trip = Trip.getCurrent(dbHelper);

					if (isActivityGone())
					{
						return null;
					}

					SubjectSettings subject = GuideSubject.getSubjectSettings(dbHelper, subjectId);

					// With no filter in the arguments, the default is chosen with "trip_dates"
					// only when both the trip has dates and the subject supports trip dates, and
					// with null otherwise.
					if (StringUtils.isEmpty(filterKey))
					{
						filterKey = ToastUtils.defaultFilter(trip.hasDates() && subject.hasTripDates() ? "trip_dates" : null, subject.getType());
					}

					Date startDate = null;
					Date endDate = null;

					// A date range is read only for the "trip_dates" and "ac_date" filters, from
					// stored millis that default to -1. Every other filter queries with null
					// dates.
					if ("trip_dates".equalsIgnoreCase(filterKey) || "ac_date".equalsIgnoreCase(filterKey))
					{
						long startMillis = activityDelegate.getLong(getStartDatePrefKey(), -1L);
						long endMillis = activityDelegate.getLong(getEndDatePrefKey(), -1L);

						subject.getType();

						Date[] dates = ToastUtils.getDateRange(startMillis, endMillis, trip);

						startDate = dates[0];
						endDate = dates[1];
					}

					if (isActivityGone())
					{
						return null;
					}

					// The category list comes from a stored string that defaults to empty, and the
					// tag comes from an int pref that defaults to -1.
					Cursor data = getPoiDataSource().query(
							subjectId,
							subject,
							trip.pk,
							filterKey,
							startDate,
							endDate,
							message,
							trip.currentDay,
							activityDelegate.getInt(getKeyTagPrefKey(), -1),
							municipalityKey,
							true,
							true,
							getPoiExtra(),
							StringUtils.split(activityDelegate.getString(getCategoryKey(), ""), (ArrayList) null),
							dbHelper
							);

					if (isActivityGone())
					{
						if (data != null)
						{
							data.close();
						}
						return null;
					}

					return CursorUtils.prepare(data);
				}
				catch (Exception e)
				{
					ErrorLogger.log(e, false);
					return null;
				}
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (waitingView != null)
		{
			waitingView.setVisibility(View.GONE);
		}

		if (loader != null)
		{
			loader.reset();
			loader = null;
		}
	}

	@Override
	public final void onAddCompleted()
	{

		// The parent fragment and the activity are each told only if they implement the matching
		// callback, and then the host is closed.
		if (getParentFragment() instanceof PoiParentCallback)
		{
			((PoiParentCallback) getParentFragment()).notifyParentClosed();
		}

		if (getActivity() instanceof AddDialogCallbacks)
		{
			((AddDialogCallbacks) getActivity()).onAddCompleted();
		}

		closeHost();
	}

	boolean fromSuggestions;

	@Override
	public final void onAddFailed(int reason)
	{
	}

	@Override
	public final void onItemAdded()
	{
	}

	@Override
	public final String getTitle()
	{
		// Every key method calls AppSession.init before reading guideId. This key, the position
		// key and the tag key leave out subjectId, so all subjects of one class share them.
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.guideId;
	}

	public String getStartDatePrefKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		// For example, subject class com.x.Foo with subjectId 5 and guideId 12 gives
		// "optComp_new_startdate_com.x.Foo_5_12".
		return "optComp_new_startdate_" + name + "_" + subjectId + "_" + AppSession.guideId;
	}

	public String getEndDatePrefKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "optComp_new_enddate_" + name + "_" + subjectId + "_" + AppSession.guideId;
	}

	@Override
	public String getCategoryKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "current_category_key_" + name + "_" + subjectId + "_" + AppSession.guideId;
	}

	@Override
	public String getCurrentPositionKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSession.guideId;
	}

	public String getKeyTagPrefKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "KY_KEY_TAG_" + name + "_" + AppSession.guideId;
	}

	@Override
	public final String getMunicipalityKey()
	{
		String name = getSubjectClass().getName();
		AppSession.init(getContext());
		return "current_municipality_key_" + name + "_" + subjectId + "_" + AppSession.guideId;
	}

	/**
	 * Defaults to null. Subclasses can override it to pass an extra argument to the data source
	 * query.
	 */
	public Object getPoiExtra()
	{
		return null;
	}

	@Override
	public final void onPoiAction(int action)
	{
		// Does nothing when there is no current page or when that page has no POI yet.
		PoiPageCallbacks target = currentPoi();

		if (target == null)
		{
			return;
		}

		Poi poi = target.getPoi();

		if (poi == null)
		{
			return;
		}

		DetailViewHelper.handleShareAction(poi, action, this, (BaseMtripActivity) getActivity());
	}

	/**
	 * A correction to the current page's POI, from the comment dialog or an info action, is stored
	 * for the server.
	 */
	@Override
	public final void onCommentRequested(String comment, int titleId)
	{
		PoiPageCallbacks target = currentPoi();
		if (target != null && target.getPoi() != null)
		{
			DetailViewHelper.sendPoiComment(titleId, comment, target.getPoi(), this);
		}
	}

	protected abstract Class<?> getSubjectClass();

	@Override
	public final void onTransitionStarted(MotionLayout layout, int startId, int endId)
	{
		// Each page's MotionLayout must carry its position as an Integer tag under
		// view_position_key. Only the visible page's motion is allowed to drive the shared banner
		// and buttons.
		if (!isCurrentPage(((Integer) layout.getTag(R.string.view_position_key)).intValue()))
		{
			return;
		}

		applyAlpha(layout.getProgress());
	}

	@Override
	public final void onTransitionChange(MotionLayout layout, int startId, int endId, float progress)
	{
		if (!isCurrentPage(((Integer) layout.getTag(R.string.view_position_key)).intValue()))
		{
			return;
		}

		applyAlpha(progress);
	}

	@Override
	public final void onTransitionCompleted(MotionLayout layout, int currentId)
	{
		if (!isCurrentPage(((Integer) layout.getTag(R.string.view_position_key)).intValue()))
		{
			return;
		}

		applyAlpha(layout.getProgress());
	}

	@Override
	public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress)
	{
	}

	public abstract PoiDataSource getPoiDataSource();

	private ThemeColors colorBlender;

	private boolean isCurrentPage(int targetPage)
	{
		return pager != null && pager.getCurrentItem() == targetPage;
	}

	/**
	 * Progress 0 to 1 drives the edge view alpha and the banner fade, rebuilds the default text
	 * colour, and sets the shadow alpha to (0.3 - 0.3 × progress) × 255: 76 at 0, 38 at 0.5 and 0
	 * at 1.
	 */
	private void applyAlpha(float progress)
	{
		fakeEdgeView.setAlpha(progress);
		colorBlender.fadeBackground(progress, bannerView);

		int newColor = colorBlender.colorWithAlpha(progress, true);

		ColorStateList colorStateList = new ColorStateList(colorStates, new int[]{pressedColor, normalColor, newColor});

		shareButton.setTextColor(colorStateList);
		postcardButton.setTextColor(colorStateList);
		backButton.setTextColor(colorStateList);

		// The clamp at 0 stops a progress above 1 from producing a negative alpha.
		float f = Math.max(0F, 0.3F - (0.3F * progress));
		int shadowColor = Color.argb((int) (f * 0xFF), shadowRed, shadowGreen, shadowBlue);

		shareButton.setBackgroundColor(shadowColor);
		postcardButton.setBackgroundColor(shadowColor);
		backButton.setBackgroundColor(shadowColor);
	}

	/**
	 * Used for pages with no stored offset. Full progress is applied only if the page is the
	 * visible one.
	 */
	protected final void showPage(int position)
	{
		if (!isCurrentPage(position))
		{
			return;
		}

		applyAlpha(1F);
	}

	protected final void applyAlphaForPage(float progress, int position)
	{
		if (!isCurrentPage(position))
		{
			return;
		}

		applyAlpha(progress);
	}

	protected final boolean isMapMode()
	{
		return mapMode;
	}

	/**
	 * Each page comes from one cursor row: column 0 is the POI id, and the row position becomes
	 * the page index.
	 */
	static final class PoiCursorAdapter extends CursorPagerAdapter
	{
		private final int mode;
		private final boolean fromSuggestions;

		public PoiCursorAdapter(int mode, boolean fromSuggestions, Cursor cursor, FragmentManager fragmentManager)
		{
			super(fragmentManager, cursor);

			this.mode = mode;
			this.fromSuggestions = fromSuggestions;
		}

		@Override
		public final androidx.fragment.app.Fragment createFragment(Cursor cursor)
		{
			int poiId = cursor.getInt(0);
			int columnIndex = cursor.getColumnIndex("ZTYPE");

			if (columnIndex != -1 && "tour".equalsIgnoreCase(cursor.getString(columnIndex)))
			{
				return CouponPage.newInstance(poiId, cursor.getPosition());
			}
			else
			{
				columnIndex = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
				return CouponPage.newInstance(poiId, cursor.getPosition());
			}
		}
	}

	/**
	 * Holds the page only weakly, so a pending message does not keep it alive. A message that
	 * arrives after the page was collected is dropped.
	 */
	public static final class MessageHandler extends Handler
	{
		private final WeakReference<PoiPageCallbacks> fragmentRef;

		MessageHandler(PoiPageCallbacks fragment)
		{
			super();
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			PoiPageCallbacks fragment = fragmentRef.get();

			if (fragment != null)
			{
				fragment.onHandleMessage(msg);
			}
		}
	}

	/**
	 * Implemented by each pager page so the host can read its POI and the transition offset it
	 * last stored.
	 */
	public interface PoiPageCallbacks
	{
		void onHandleMessage(Message msg);

		Poi getPoi();

		float getOffset();

		boolean hasOffset();
	}
}
