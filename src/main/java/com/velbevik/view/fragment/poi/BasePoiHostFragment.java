/*
 * Shows the POIs of one subject as swipeable coupon pages. After the view is built, a background
 * task reads the stored sorting, date range and filters, queries the POIs through the subclass's
 * data source and binds the cursor to a pager adapter that creates one CouponPage per row. The
 * share and favorite buttons act on whichever page is current, found through the adapter's
 * fragment at the pager's current item. Preference keys combine a prefix, the subclass's activity
 * class name, sometimes the subject id, and AppSession.guideId. The adapter and its cursor live
 * until onDestroy, which closes the cursor and drops the view references.
 */
package com.velbevik.view.fragment.poi;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.enums.MapMode;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.location.LocationCache;
import com.velbevik.offline.OfflineManager;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.guide.GuideActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;

/**
 * Hosts the coupon pages of the POIs in a pager.
 */

public abstract class BasePoiHostFragment
        extends BaseMtripFragment
        implements View.OnClickListener, BaseMtripFragment.BackNavigationHandler, CouponPage.PoiBrowserFragment, KeyProvider {

    /**
     * Progress view shown while the POI query runs. It is hidden when loading ends or fails, and
     * when the fragment stops or loses its view.
     */
    private View waitingView;
    /**
     * Created only in the load task's onPostExecute, once a cursor exists. Before that getPage
     * returns null. It owns the cursor, which onDestroy closes.
     */
    private CouponPagerAdapter pagerAdapter;
    /**
     * Page index opened first, from the "CURRENT_POSITION_POI" argument; 0 when the argument is
     * absent.
     */
    private int startPosition = 0;
    /**
     * True until the first cursor is bound. After that it is true while the pager is dragging or
     * settling and false when it is idle.
     */
    private boolean firstLoad = true;
    /**
     * From the "mode_poi_dialog" argument, default 0; kept for subclasses.
     */
    protected int mode;

    /**
     * -1 means no subject: loadCoupons then clears the stored keys and opens GuideActivity. The
     * value also goes into the date, sorting and municipality keys.
     */
    protected int subjectId = -1;
    /**
     * This and the next two ids come from the arguments; Bundle.getInt gives 0 when a key is
     * missing.
     */
    protected int poiId;
    protected int sharePoiId;
    protected int mPoiKey;
    /**
     * Id of the map mode (MapMode) the pages were opened from, or -1 when not opened from a map.
     */
    protected int mapMode = -1;

    /**
     * Filled lazily by loadCoupons from LocationCache while still null.
     */
    protected Location location;

    private ViewPager pager;
    private TextView shareButton;
    private TextView backButton;
    private TextView favoriteButton;

    //states
    private final int[][] textColorStates = new int[][] {
            new int[] {android.R.attr.state_pressed},//pressed
            new int[] {-android.R.attr.state_enabled},//disabled
            new int[0] //default
    };

    /**
     * The framework recreates fragments through this public no-argument constructor, so arguments
     * must travel in the Bundle.
     */
    public BasePoiHostFragment() {
    }

    /**
     * Dispatches on the clicked view's id. Both buttons act on the current page's POI and return
     * silently when there is no page or no POI yet, for example before the load task has bound the
     * adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareBtn2: {
                final CouponPage coupon = getCurrentPage();
                if (coupon == null)  {
                    return;
                }

                final Poi poi = coupon.getPoi();

                if (poi == null) {
                    return;
                }

                // Shares the POI's shareText through the host activity, which is cast and so must
                // be a BaseMtripActivity.
                IntentSender.share(
                        (BaseMtripActivity)getActivity(),
                        poi.shareText);

            } break;
            case R.id.favoriteBtn: {
                final CouponPage coupon = getCurrentPage();
                if (coupon == null)  {
                    return;
                }

                final Poi poi = coupon.getPoi();

                if (poi == null) {
                    return;
                }

                // The database write runs off the main thread. The button stays disabled until
                // onPostExecute, so a second tap cannot start another toggle while one is pending.
                TaskRunner.runAsync(new BackgroundTask() {

                    @Override
                    public final void onPrepare() {
                        favoriteButton.setEnabled(false);
                    }

                    @Override
                    public final Object compute() throws Exception {
                        // The new value is the inverse of the current flag. The in-memory flag
                        // flips only when Poi.setFavorite reports success, so a failed write
                        // leaves the shown state as it was. Example: isFavorite false gives liked
                        // true, and success sets isFavorite to true.
                        final boolean isLiked = poi.isFavorite;
                        final boolean liked = !isLiked;
                        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
                        if (Poi.setFavorite(
                                dbHelper, liked, poi.id)) {
                            poi.isFavorite = !isLiked;
                        }
                        return null;
                    }

                    @Override
                    public final void onResult(Object object) {
                        // UI work is skipped once the activity is gone. The finally block
                        // re-enables the button even when updating the text or logging analytics
                        // throws.
                        if (!isActivityGone()) {
                            try {
                                if (favoriteButton != null) {
                                    favoriteButton.setVisibility(View.VISIBLE);
                                    favoriteButton.setText(poi.isFavorite ? " . " : " , ");
                                }
                                // Logged only when the POI has just become a favorite and has a
                                // positive remoteId; removing a favorite logs nothing.
                                if (poi.isFavorite && poi.idMtrip > 0) {
                                    AnalyticsParams analyticsParams = new AnalyticsParams()
                                            .put("content_type", "favorite")
                                            .put("item_id", poi.idMtrip)
                                            .put("item_name", poi.name);

                                    EventAnalytics.logEvent(getContext(), "create_item", analyticsParams.bundle);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e, false);
                            } finally {
                                if (favoriteButton != null) {
                                    favoriteButton.setEnabled(true);
                                }
                            }
                        }
                    }
                });

            } break;
        }

    }

    /**
     * Synchronized on the fragment, like getPage. Maps the pager's current item to its page
     * fragment, and returns null before the view exists or after onDestroy.
     */
    private synchronized CouponPage getCurrentPage() {
        if (pager == null) {
            return null;
        }
        return getPage(pager.getCurrentItem());
    }

    /**
     * Asks the adapter for the fragment at a position. The result is null while the adapter is not
     * yet created or has been destroyed. The cast holds because createFragment only builds
     * CouponPage instances.
     */
    public final synchronized CouponPage getPage(int position) {
        if (pagerAdapter == null) {
            return null;
        }
        return (CouponPage)pagerAdapter.getFragment(position);
    }

    /**
     * After the base retry, starts the offline download through the host activity.
     */
    @Override
    public final void onRetry() {
        super.onRetry();

        OfflineManager.startOfflineDownload((BaseMtripActivity) getActivity());
    }

    /**
     * Forwards the result only to the current page; other pages never receive it. Any exception is
     * logged, not rethrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            final CouponPage couponPage = getCurrentPage();
            if (couponPage != null) {
                couponPage.onActivityResult(requestCode, resultCode, data);
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Reads the launch arguments. With no Bundle the field defaults stay: subjectId -1,
     * startPosition 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            mode = arguments.getInt("mode_poi_dialog", 0);

            subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1", -1);

            startPosition = arguments.getInt("CURRENT_POSITION_POI", 0);


            poiId = arguments.getInt("ID_POI_KEY");

            sharePoiId = arguments.getInt("ID_SHARE_POI");

            mPoiKey = arguments.getInt("ID_M_POI_KEY");

            mapMode = arguments.getBoolean("KY_MAP_MODE") ? MapMode.EXPLORATION.id : -1;
        }
    }

    /**
     * Closes the adapter's cursor, then nulls the view references and the page listener so the
     * destroyed fragment keeps no views alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pagerAdapter != null) {
            pagerAdapter.closeCursor();
            pagerAdapter = null;
        }

        // Also closes the cursor of whatever adapter the pager still holds.
        if (pager != null) {
            CouponPagerAdapter adapter = (CouponPagerAdapter)pager.getAdapter();
            if (adapter != null) {
                adapter.closeCursor();
            }
        }
        pager = null;

        waitingView = null;

        shareButton = null;
        favoriteButton = null;
        backButton = null;

        pageChangeListener = null;
    }

    /**
     * Dismisses the parent dialog when this fragment is hosted in a DialogFragment; otherwise asks
     * the host activity to close the screen.
     */
    @Override
    public final void closeHost() {
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment)getParentFragment()).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).closeScreen();
        }
    }

    /**
     * Inflates without attaching. The layout must hold backBtn, pager and shareBtn2, which are
     * used without null checks; favoriteBtn and waitingV are checked.
     */
    @Override
    public android.view.View onCreateView(
            android.view.LayoutInflater inflater,
            android.view.ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_html_poi_coupon_pager_activity, container, false);
    }

    /**
     * Sets up the buttons and the pager and starts loading the POIs.
     */
    @Override
    public void onViewCreated(
            android.view.View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back clicks go to a BackClickListener bound to this fragment.
        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new BackClickListener(BasePoiHostFragment.this));

        favoriteButton = view.findViewById(R.id.favoriteBtn);
        // Starts hidden; the favorite task's onPostExecute is the code here that makes it visible.
        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
            favoriteButton.setOnClickListener(this);
        }

        final Context ctx = getContext();

        // Splits each colour int into 8-bit channels: shift right, then keep the low byte.
        // Example: 0xFF336699 gives red 0x33 (51), green 0x66 (102) and blue 0x99 (153).
        final int darkGreyColor_shadow = ContextCompat.getColor(ctx, R.color.darkGreyColor_shadow);
        shadowRed = (darkGreyColor_shadow >> 16) & 0x000000FF;
        shadowGreen = (darkGreyColor_shadow >> 8) & 0x000000FF;
        shadowBlue = (darkGreyColor_shadow >> 0) & 0x000000FF;

        final int darkGreyColor = ContextCompat.getColor(ctx, R.color.darkGreyColor);
        greyRed = (darkGreyColor >> 16) & 0x000000FF;
        greyGreen = (darkGreyColor >> 8) & 0x000000FF;
        greyBlue = (darkGreyColor >> 0) & 0x000000FF;

        final int mainColor = ContextCompat.getColor(ctx, R.color.bottomBarTextIconColor);
        barRed = (mainColor >> 16) & 0x000000FF;
        barGreen = (mainColor >> 8) & 0x000000FF;
        barBlue = (mainColor >> 0) & 0x000000FF;

        // The pressed and disabled colours are kept whole, not split.
        barPressedColor = ContextCompat.getColor(ctx, R.color.bottomBarTextIconColor_pressed);
        lightGreyColor = ContextCompat.getColor(ctx, R.color.ultraLightGreyColor);

        waitingView = view.findViewById(R.id.waitingV);
        if (waitingView != null) {
            waitingView.setVisibility(android.view.View.VISIBLE);
        }

        pager = (ViewPager)view.findViewById(R.id.pager);

        shareButton = view.findViewById(R.id.shareBtn2);
        shareButton.setOnClickListener(this);

        // Removing before adding keeps the listener registered at most once on this pager.
        pager.removeOnPageChangeListener(pageChangeListener);
        pager.addOnPageChangeListener(pageChangeListener);

        // ColorStateList uses the first state set that matches, in textColorStates order. Pressed
        // gives barPressedColor, disabled gives lightGreyColor, and anything else gives the bar
        // colour at alpha 230 of 255. The empty set matches every state, so it has to stay last.
        final ColorStateList csl = new ColorStateList(
                this.textColorStates,
                new int[] {
                        barPressedColor,
                        lightGreyColor,
                        Color.argb(230,
                            barRed,
                            barGreen,
                            barBlue)});
        shareButton.setTextColor(csl);
        backButton.setTextColor(csl);
        // The level is clamped to the range 0 to 1, then scaled to an alpha byte: 0.27 × 255 =
        // 68.85, which the cast truncates to 68.
        final float SHADOW_LEVEL = 0.27f;

        shareButton.setBackgroundColor(Color.argb(
                (int) ((SHADOW_LEVEL > 1 ? 1 : Math.max(0, SHADOW_LEVEL)) * 255),
                shadowRed,
                shadowGreen,
                shadowBlue));

        backButton.setBackgroundColor(Color.argb(
                (int) ((SHADOW_LEVEL > 1 ? 1 : Math.max(0, SHADOW_LEVEL)) * 255),
                shadowRed,
                shadowGreen,
                shadowBlue));

        getContext();
        Analytics.trackScreen("Browser-coupon");

        // onPreExecute shows the waiting view, doInBackground loads and queries off the main
        // thread, and onPostExecute binds the result. Any exception in the background is logged
        // and yields a null cursor, which onPostExecute treats as a failed load.
        TaskRunner.runAsync(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                getClass().getName();
                new Tracer();
                try {
                    // Runs first so that location is filled, and so that a subject of -1 clears
                    // the keys and opens the guide; the query still runs afterwards.
                    loadCoupons();

                    // The current trip supplies hasDates, the date range and currentDay for the
                    // query below.
                    final Trip trip = Trip.getCurrent(DatabaseHelper.getInstance(getContext()));

                    final boolean tripWithDates = GuideSubject.getSubjectSettings(DatabaseHelper.getInstance(getContext()), subjectId).hasTripDates();

                    //Try to see if there's an already selected sorting:
                    String sorting;
                    // The default sorting comes from ToastUtils.getSorting using the trip's and
                    // the subject's dates. A value stored under getOptCompKey then overrides it,
                    // and the default is returned when nothing is stored. On
                    // IllegalArgumentException the code falls back to "trip_dates" if the subject
                    // has trip dates, otherwise to getFallbackSorting.
                    try {
                        sorting = ToastUtils.getSorting(
                                trip.hasDates(),
                                tripWithDates);

                        sorting =
                                activityDelegate
                                        .getString(
                                                getOptCompKey(),
                                                sorting);
                    } catch (IllegalArgumentException e) {
                        ErrorLogger.log(e, false);
                        if (tripWithDates) {
                            sorting = "trip_dates";

                        } else {
                            sorting = ToastUtils.getFallbackSorting();
                        }
                    }

                    Date startDate = null;
                    Date endDate = null;

                    // Dates are resolved only for "trip_dates" or "ac_date" sorting, compared
                    // case-insensitively. The stored start and end read -1 when unset, and
                    // getDateRange returns start at index 0 and end at index 1 against the trip.
                    // Any other sorting passes null for both dates.
                    if ("trip_dates".equalsIgnoreCase(sorting) ||
                            "ac_date".equalsIgnoreCase(sorting)) {
                        Date[] dates = ToastUtils.getDateRange(
                                        activityDelegate
                                                .getLong(
                                                        getStartDateKey(),
                                                        -1L),
                                        activityDelegate
                                                .getLong(
                                                        getEndDateKey(),
                                                        -1L),
                                trip
                                );
                        startDate = dates[0];
                        endDate = dates[1];
                    }


                    // The subclass's data source is queried with the subject, the sorting and
                    // dates chosen above, the stored "mess" filter ("" when unset), the trip's
                    // current day and the stored municipality ("" when unset).
                    final Cursor cursor = createDataSource().query(
                            subjectId,
                            null,
                            -1,
                            sorting,
                            startDate,
                            endDate,
                            activityDelegate
                                    .getString(
                                            getMessKey(),
                                            ""),
                            trip.currentDay,
                            -1,
                            activityDelegate
                                    .getString(
                                            getMunicipalityKey(),
                                            ""),
                            false,
                            false,
                            null,
                            null,
                            DatabaseHelper.getInstance(getContext()));

                    // The cursor goes through CursorUtils.prepare while still on the background
                    // thread, before the main thread receives it.
                    return CursorUtils.prepare(cursor);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return null;
                }
            }

            @Override
            public final void onResult(Object object) {
                // A null result means the background work failed: the waiting view is hidden and
                // no adapter is created.
                final Cursor cursor = (Cursor) object;
                if (!isActivityGone()) {
                    if (cursor == null) {
                        //swallowed exception destination
                        if (waitingView != null) {
                            waitingView.setVisibility(android.view.View.GONE);
                        }
                        return;
                    }
                    // Built with the child fragment manager, so the pages are child fragments of
                    // this host.
                    if (pagerAdapter != null) {
                        pagerAdapter.closeCursor();
                    }
                    pagerAdapter = new CouponPagerAdapter(
                            getChildFragmentManager(),
                            cursor
                    );
                    pager.setAdapter(pagerAdapter);
                    // previousPosition and currentPosition are aligned with the page just shown,
                    // so scroll tracking starts from it.
                    pager.setCurrentItem(startPosition);
                    previousPosition = startPosition;
                    currentPosition = startPosition;

                    if (waitingView != null) {
                        waitingView.setVisibility(android.view.View.GONE);
                    }
                    firstLoad = false;

                    // Once the pages are shown, asks the shared location cache for a fresh
                    // location.
                    final LocationCache locationCache = LocationCache.getInstance();
                    locationCache.getFreshLocation();

                } else if (cursor != null) {
                    cursor.close();
                }
            }

            @Override
            public final void onPrepare() {
                if (waitingView != null) {
                    waitingView.setVisibility(android.view.View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the waiting view so it never stays up over a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (waitingView != null) {
            waitingView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Hides the waiting view as well when the view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (waitingView != null) {
            waitingView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Key of the current subject.
     */
    @Override
    public final String getTitle() {
        // Despite the name, returns a preference key: prefix, activity class name and
        // AppSession.guideId joined by underscores. Example: class com.example.A with suffix s1
        // gives "KY_CURRENT_SUBJECT_com.example.A_s1". Every key builder loads AppSession before
        // reading keySuffix.
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "KY_CURRENT_SUBJECT" + "_" +
                name + "_" +
                AppSession.guideId;
    }

    /**
     * Same pattern as getTitle with the "is_search_open" prefix; no subject id, so the key is
     * shared by all subjects.
     */
    public String getSearchOpenKey() {
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "is_search_open" + "_" +
                name + "_" +
                AppSession.guideId
                ;
    }

    /**
     * Key of the stored "mess" string passed to the POI query; shared by all subjects of the
     * activity.
     */
    public String getMessKey() {
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "mess" + "_" +
                name + "_" +
                AppSession.guideId;
    }

    /**
     * Includes subjectId, so each subject keeps its own start date. Example: subject 7 gives
     * "optComp_new_startdate_com.example.A_7_s1", and no subject gives "_-1_" in that place.
     */
    public String getStartDateKey() {
        final String name = getActivityClass().getName();
        final int subject = subjectId;
        AppSession.init(getContext());
        return "optComp_new_startdate" + "_" +
                name + "_" +
                subject + "_" +
                AppSession.guideId;
    }

    /**
     * End-date counterpart of getStartDateKey, also per subject.
     */
    public String getEndDateKey() {
        final String name = getActivityClass().getName();
        final int subject = subjectId;
        AppSession.init(getContext());
        return "optComp_new_enddate" + "_" +
                name + "_" +
                subject + "_" +
                AppSession.guideId;
    }

    /**
     * Key of the stored sorting for this subject, read by the load task to override the default
     * sorting.
     */
    public String getOptCompKey() {
        final String name = getActivityClass().getName();
        final int subject = subjectId;
        AppSession.init(getContext());
        return "optComp_new" + "_" +
                name + "_" +
                subject + "_" +
                AppSession.guideId;
    }

    /**
     * Key of the current selection; no subject id.
     */
    public String getSelectionKey() {
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "current_selection" + "_" + name + "_" +
                AppSession.guideId
                ;
    }

    /**
     * Key under the "id_poi_key_of_br" prefix; no subject id.
     */
    public String getBrowserPoiKey() {
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "id_poi_key_of_br" + "_" + name + "_" +
                AppSession.guideId
                ;
    }

    /**
     * Key of the stored pager position; no subject id.
     */
    @Override
    public String getCurrentPositionKey() {
        final String name = getActivityClass().getName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI" + "_" +
                name + "_" +
                AppSession.guideId;
    }

    /**
     * Per-subject key of the stored municipality filter passed to the POI query.
     */
    @Override
    public String getMunicipalityKey() {
        final String name = getActivityClass().getName();
        final int subject = subjectId;
        AppSession.init(getContext());
        return "current_municipality_key" + "_" +
                name + "_" +
                subject + "_" +
                AppSession.guideId;
    }

    /**
     * Called from the load task's background thread. Exceptions are logged and swallowed, so the
     * caller goes on to run its query either way.
     */
    protected final void loadCoupons() {
        try {
            if (location == null) {
                location = LocationCache.getInstance().getFreshLocation();
            }

            // without a subject the stored keys are cleared and the guide is opened
            if (subjectId == -1) {
                // Removes the stored browser keys, then opens GuideActivity through Navigator with
                // the host activity.
                activityDelegate.removeKeys(
                        getTitle(),
                        getSearchOpenKey(),
                        getMessKey(),
                        getTitle(),
                        getCurrentPositionKey(),
                        getBrowserPoiKey(),
                        getSelectionKey()
                );

                Navigator.openActivity(
                        GuideActivity.class,
                        true, getActivity());
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Pager adapter that turns each cursor row into one CouponPage.
     */
    static final class CouponPagerAdapter extends CursorPagerAdapter {

        public CouponPagerAdapter(FragmentManager fm, Cursor cursor) {
            super(fm, cursor);
        }

        @Override
        public final Fragment createFragment(final Cursor cursor) {
            // Reads the row the cursor currently points at: column 0 as the POI id, and the row
            // index as the page position.
            return CouponPage.newInstance(
                    cursor.getInt(0),
                    cursor.getPosition());
        }
    }

    /**
     * Set to startPosition when the cursor is bound. onPageScrolled then moves currentPosition;
     * previousPosition changes only on that bind.
     */
    private int currentPosition;
    private int previousPosition;

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(
                        int position,
                        float positionOffset,
                        int positionOffsetPixels) {

                    // position is the page at the left edge. More than 5% of scroll offset makes
                    // the next page current. Example: position 2 with offset 0.3 gives
                    // currentPosition 3; offset 0.02 gives 2.
                    if (position == previousPosition) {
                        if (positionOffset > 0.05) {
                            if (position + 1 != currentPosition) {
                                currentPosition = position + 1;
                            }
                        } else {
                            if (position != currentPosition) {
                                currentPosition = position;
                            }
                        }
                    } else {
                        if (positionOffset > 0.05) {
                            if (position + 1 != currentPosition) {
                                currentPosition = position + 1;
                            }
                        } else {
                            if (position != currentPosition) {
                                currentPosition = position;
                            }
                        }
                    }
                }

                @Override
                public final void onPageSelected(int position) {
                    // The share button is shown only when the new page's POI has a non-empty
                    // shareText, and PoiInfoHelper is told about the selection. If the page or its
                    // POI is not ready yet, the button keeps its previous visibility.
                    CouponPage newPage = getPage(position);
                    if (newPage != null && shareButton != null) {
                        if (newPage.poi != null) {
                            Poi poi = newPage.poi;
                            boolean infoShareable = !StringUtils.isEmpty(poi.shareText);
                            shareButton.setVisibility(
                                    infoShareable ? android.view.View.VISIBLE : android.view.View.GONE);

                            PoiInfoHelper.onPoiSelected(poi, getContext());
                        }
                    }

                    // Requests a new layout and a redraw of the pager after each selection.
                    pager.forceLayout();
                    pager.postInvalidate();
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                    // True while the pager is dragging or settling, false once it is idle.
                    firstLoad = ViewPager.SCROLL_STATE_IDLE == state ? false : true;
                }
            };

    /**
     * Data source that queries the POIs shown in the pager.
     */
    public abstract PoiDataSource createDataSource();

    /**
     * No category key for this host.
     */
    @Override
    public String getCategoryKey() {
        return null;
    }

    /**
     * Its class name goes into every preference key, so subclasses returning different classes
     * keep separate stored state.
     */
    protected abstract Class<?> getActivityClass();

    /**
     * Colour channels from 0 to 255, filled in onViewCreated from the colour resources.
     */
    private int greyRed;
    private int greyGreen;
    private int greyBlue;

    private int barRed;
    private int barGreen;
    private int barBlue;

    /**
     * Whole colours for the pressed and disabled button text.
     */
    private int barPressedColor;
    private int lightGreyColor;

    /**
     * Channels of the shadow colour used for the button backgrounds.
     */
    private int shadowRed;
    private int shadowGreen;
    private int shadowBlue;
}
