/*
 * Shows the main voyage as a header and a list of itinerary rows, and routes every tap, dialog
 * choice and form result on this screen to TravelNavigator, Navigator or DeepLinkHandler.
 * loadVoyage reads the voyage, a grouped destinations cursor and two currencies on a worker
 * thread, then bindHeader fills the header and menu and the VoyageAdapter shows the rows.
 * Pull-to-refresh first syncs the voyage from the server and then runs the same load. Every add,
 * save or delete callback from a form also reloads the rows. The busy flag gates row taps, and
 * onDestroy nulls the views, which pending results and the download receiver check before touching
 * them.
 */
package com.velbevik.view.travel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.net.Downloader;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.VoyageSync;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.accommodation.AddDialogCallbacks;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.travel.PeriodDialog;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.fragment.vcc.album.AlbumDialogFragment;
import com.velbevik.view.travel.header.HeaderController;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.velbevik.view.travel.voyage.holder.BaseVoyageHolder;
import com.velbevik.view.travel.voyage.holder.VoyageItemHolder;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Home of the main voyage: its header and its itinerary rows. Row taps go through TravelNavigator.
 * Reminder notifications open this screen with fbMode 1122356 (back to the ship), 1122357 (back to
 * the saved location) or 112564 (a visit), which are handled as the matching events.
 */
public class GuideVoyageActivity extends BaseMtripActivity implements VoyageAdapter.VoyageListener,
        PeriodDialog.OnTravelSelectedListener, AddDialogCallbacks, TransportFormFragment.FormActionListener,
        AddTravelItemFragment.SaveCallback, VccListFragment.SelectionListener {

    /**
     * Header pictures fade and slide at half speed as they are swiped.
     */
    public static final class PicturePageTransformer implements ViewPager.PageTransformer {
        /**
         * position is the page's offset from the centre of the pager; off-screen pages are at -1
         * or beyond, or at 1 or beyond.
         */
        @Override
        public void transformPage(View page, float position) {
            // Pages that are fully off screen are hidden and their shift is reset, so they come
            // back clean when swiped in again.
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
                page.setTranslationX(0f);
            } else {
                // For example, at position 0.5 the page is half transparent and is moved back by a
                // quarter of its width, so it slides at half the swipe speed.
                page.setAlpha(1f - Math.abs(position));
                page.setTranslationX(-position * page.getWidth() / 2f);
            }
        }
    }

    /**
     * Raised while a row's work runs in the background; taps are ignored meanwhile.
     */
    boolean busy;
    /**
     * Raised once the guides' download has been asked for, until the screen shows again.
     */
    boolean downloading;

    /**
     * The last main voyage read from the database. It stays null until the first load finishes,
     * and refreshVoyage and the transport callbacks do nothing while it is null.
     */
    private ItineraryDay voyage;
    /**
     * Made on the first successful load; later loads reuse it and swap in a new cursor.
     */
    private VoyageAdapter adapter;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private HeaderController header;

    /**
     * Passes each download-state broadcast to the row holders attached to the list right now; rows
     * that are off screen get no call.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // listView is null after onDestroy, so a late broadcast does nothing.
            if (listView == null) {
                return;
            }
            for (int i = 0; i < listView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = listView.getChildViewHolder(listView.getChildAt(i));
                if (holder instanceof BaseVoyageHolder) {
                    ((BaseVoyageHolder<?>) holder).updateState(intent);
                }
            }
        }
    };

    /**
     * The views and the header are set up before loadVoyage runs, because its result writes to
     * listView, refreshLayout and header.
     */
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_voyage_activity);

        header = new HeaderController(this, this);
        listView = findViewById(R.id.voyageRV);
        listView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = findViewById(R.id.voyageSwipeRefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setOnRefreshListener(this::refreshVoyage);

        // The receiver gets only broadcasts with this exact action, and it stays registered until
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("ba1.com.example.guides.alicante"));
        loadVoyage();
        // Only a fresh start handles the launch intent, so a screen that is recreated does not
        // replay the notification's event. Later intents come through onNewIntent.
        if (savedInstanceState == null) {
            handleNotification(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this latest intent from now on.
        setIntent(intent);
        handleNotification(intent);
    }

    private void handleNotification(Intent intent) {
        if (intent == null) {
            return;
        }
        // A view link with data wins over any fbMode extra in the same intent.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // a link from outside the app, such as mtrip://vcc, opens as the voyage menu's item would
            DeepLinkHandler.routeMenuItem(false, new TripAction(-1, intent.getData().toString()), this);
            return;
        }
        // An intent without fbMode reads as -1 and does nothing.
        switch (intent.getIntExtra("fbMode", -1)) {
            case 1122356:
                handleEvent(R.string.It_s_time_to_head_back_to_your_ship__, null, intent);
                break;
            case 1122357:
                handleEvent(R.string.It_s_time_to_head_back_to_your_saved_location__, null, intent);
                break;
            case 112564:
                handleEvent(734522534, null, intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so turning the offline switch on again can start a new
        // download.
        downloading = false;
    }

    @Override
    protected String getScreenName() {
        return "Voyage";
    }

    /**
     * Reads the main voyage and its rows, then shows them.
     */
    private void loadVoyage() {
        // compute reads the database through the application context, not through the activity.
        final Context context = getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Object[]>() {
            @Override
            protected Object[] compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                ItineraryDay details = VoyageQueries.getMainVoyageDetails(true, true, db);
                Cursor cursor = CursorUtils.prepare(DestinationQueries.queryDestinationsGrouped(db));
                // The order of the result array matters to onResult: 0 is the voyage, 1 the
                // prepared cursor, 2 the current currency and 3 the default currency.
                return new Object[]{details, cursor, Currency.getCurrentCurrency(db), Currency.getDefaultCurrency(db)};
            }

            @Override
            public void onResult(Object[] result) {
                // The cursor is taken out before the finishing check so that it is closed even
                // when the screen is gone and nothing will use it.
                Cursor cursor = result != null ? (Cursor) result[1] : null;
                if (isFinishing() || listView == null) {
                    CursorUtils.close(cursor);
                    return;
                }
                // This stops the spinner for plain loads and for the reload that pull-to-refresh
                // starts.
                refreshLayout.setRefreshing(false);
                // With no result, the rows already shown stay as they are.
                if (result == null) {
                    return;
                }
                voyage = (ItineraryDay) result[0];
                bindHeader();
                // The first load makes the adapter. Later loads keep it, give it the new voyage,
                // clear its caches and swap the cursor, then close the old cursor that swapCursor
                // returns.
                if (adapter == null) {
                    adapter = new VoyageAdapter(voyage, GuideVoyageActivity.this, (Currency) result[2], (Currency) result[3],
                            NumberFormat.getNumberInstance(AppPreferences.getLocale(context)), cursor, context);
                    listView.setAdapter(adapter);
                } else {
                    adapter.trip = voyage;
                    adapter.clearCaches();
                    Cursor old = adapter.swapCursor(cursor);
                    CursorUtils.close(old);
                }
            }
        });
    }

    /**
     * With a null voyage only the three texts are cleared; the pictures and the menu keep what
     * they showed.
     */
    private void bindHeader() {
        header.currentItem = voyage;
        if (voyage == null) {
            header.voyageView.setText(null);
            header.destinationView.setText(null);
            header.groupNameView.setText(null);
            return;
        }
        header.voyageView.setText(voyage.name);
        header.destinationView.setText(voyage.headerTitle);
        // The pager adapter is set only once, so later reloads keep the first set of pictures and
        // do not post the slideshow again.
        if (voyage.hasActiveImages() && header.pictureView.getAdapter() == null) {
            // the voyage's header pictures, in turn every 10 s
            final SparseArray<ImageFragment.ImageArgs> images = voyage.activeImages;
            header.pictureView.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                    FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                @Override
                public Fragment getItem(int position) {
                    // Pages follow the SparseArray's index order, which is its keys in ascending
                    // order.
                    return ImageFragment.newInstance(images.valueAt(position));
                }

                @Override
                public int getCount() {
                    return images.size();
                }
            });
            // The slideshow holds the header only weakly, and its first turn runs 10000 ms after
            // this.
            header.slideshow.ownerRef = new WeakReference<>(header);
            header.handler.postDelayed(header.slideshow, 10000);
        }
        // Without a trip, the group name and the logo keep their previous contents.
        if (voyage.trip != null) {
            header.groupNameView.setText(voyage.trip.name);
            if (!StringUtils.isEmpty(voyage.trip.pictureUrl)) {
                // The logo is cached locally under the file name taken from its URL.
                ImageLoader.loadCachedImage(FileUtils.getFileName(voyage.trip.pictureUrl), voyage.trip.pictureUrl, header.logoView,
                        FileStorage.getInstance(getApplicationContext()).getImagesFolderPath());
            }
        }
        // The header menu is rebuilt from the voyage's actions after every load that finds a
        // voyage.
        onDataLoaded(voyage.id, voyage.actions);
    }

    /**
     * Pull-to-refresh: the main voyage is loaded again from the server.
     */
    private void refreshVoyage() {
        // There is nothing to sync before a voyage is loaded. The spinner is stopped here because
        // no loadVoyage result will stop it.
        if (voyage == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // The id is read on the main thread before the task starts.
        final int voyageId = voyage.voyageId;
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                return VoyageSync.loadVoyage(voyageId, false, GuideVoyageActivity.this);
            }

            @Override
            public void onResult(Integer code) {
                // The sync's code is not checked; the rows are read again whatever it is, and that
                // load stops the spinner.
                if (isFinishing()) {
                    return;
                }
                loadVoyage();
            }
        });
    }

    /**
     * Opens what a row's view leads to: its guide, its map or its day.
     */
    public void openTrip(int viewId, String key, boolean hasSub, int tripId, int visitDay, int periodIndex, int periodType, String periodName) {
        // Whether the trip is organized is judged from periodName.
        TravelNavigator.handleTripClick(viewId, key, hasSub, tripId, visitDay, periodIndex, tripId, periodName,
                TravelTypeChecker.isOrganized(periodName), this);
    }

    @Override
    public void onTravelSelected(int viewId, String key, boolean download, int number, int voyageId, int dayNumber, int destinationPk, String travelType) {
        // The trip id comes from the app session, not from the dialog's arguments.
        TravelNavigator.handleTripClick(viewId, key, download, AppSession.getTripId(getApplicationContext()), voyageId, dayNumber,
                destinationPk, travelType, TravelTypeChecker.isOrganized(travelType), this);
    }

    @Override
    public void onClickItem(View view, VoyageItemHolder holder) {
        // Taps are dropped while a row's work runs.
        if (busy) {
            return;
        }
        // Only cruise-stop rows open anything here; any other holder is ignored.
        if (holder instanceof VoyageAdapter.CruiseStopHolder) {
            TravelNavigator.onFullItemClick(view, (VoyageAdapter.CruiseStopHolder) holder, this);
        }
    }

    @Override
    public void onClickBookableItem(View view, VoyageItemHolder holder, int ancillaryId) {
        // Bookable taps need an ItemHolder; any other holder, or a tap while busy, is ignored.
        if (busy || !(holder instanceof VoyageAdapter.ItemHolder)) {
            return;
        }
        TravelNavigator.onItemClick(view, (VoyageAdapter.ItemHolder) holder, ancillaryId, this);
    }

    @Override
    public void onWeatherClick(org.mapsforge.a.a.a_2 position) {
        // The map opens at the latitude and longitude of the row's position.
        DeepLinkHandler.showMapAt(position.getLatitude(), position.getLongitude(), this);
    }

    @Override
    public void onTripClick(View view, VoyageAdapter.TripHolder holder) {
        if (busy) {
            return;
        }
        // A tapped view with no id is handled as the trip container.
        int viewId = view.getId() == View.NO_ID ? R.id.trip_container_o_trips_2 : view.getId();
        String key = null;
        // The key is the first non-blank SKU. For example, {"", " ", "A1"} gives "A1"; a null
        // array or only blank entries leave the key null.
        if (holder.guideSkus != null) {
            for (String sku : holder.guideSkus) {
                if (!StringUtils.isBlank(sku)) {
                    key = sku;
                    break;
                }
            }
        }
        // Trip rows always pass true for both the download flag and the organized flag.
        TravelNavigator.handleTripClick(viewId, key, true, holder.tripId, holder.voyageIdm, holder.day, holder.tripId,
                holder.travelType, true, this);
    }

    @Override
    public void onItemSelected(int idm) {
        TravelNavigator.openActivityItem(idm, getSupportFragmentManager(), this);
    }

    @Override
    public void onAccommodationAction(int userPoi, int poiId, int idm, int voyageIdm, int day, boolean isMainTrip, int index, String demoUrl, String travelType) {
        if (busy) {
            return;
        }
        // POI details are not opened while a row is busy.
        TravelNavigator.showPoiDetails(poiId, userPoi, index, idm, voyageIdm, isMainTrip, day, demoUrl, travelType, this);
    }

    @Override
    public void onItemClick(int idm) {
        // Ignored before the voyage loads or while a row is busy.
        if (voyage != null && !busy) {
            TravelNavigator.openTransportById(this, voyage.voyageId, idm);
        }
    }

    @Override
    public void onCheckIn(int idm, String url) {
        if (voyage != null) {
            TravelNavigator.showItemDetails(this, voyage.voyageId, idm);
        }
    }

    @Override
    public void onMapRoute(Location loc, String name) {
        // Shares the location and its name through the main activity's helper.
        BaseMainMtripActivity.shareLocation(this, loc, name);
    }

    @Override
    public void onBookAirport(String name, int id) {
        TravelNavigator.loadAndShowHtml(this, name, id);
    }

    @Override
    public void onExcursionClick(int id, String shoreTrip) {
        TravelNavigator.showShoreTripWeb(id, shoreTrip, this);
    }

    @Override
    public void onMapClick(int idm) {
        Navigator.openTripMapSwitch(false, this);
    }

    @Override
    public void onMacroMapClick(int position) {
        Navigator.openItineraryMap(position, this);
    }

    @Override
    public void onSurveyClick() {
        TravelNavigator.showSatisfactionSurvey(this);
    }

    /**
     * The offline switch was turned: once on, the voyage's guides are fetched.
     */
    @Override
    public void onSwitchChanged(boolean checked) {
        // Only a change to on starts a download, and only once until the next onResume; a change
        // to off does nothing.
        if (checked && !downloading) {
            downloading = true;
            TravelNavigator.downloadGuides(this);
        }
    }

    /**
     * The documents to read before or after the trip.
     */
    @Override
    public void onPlanChanged(boolean before) {
        DeepLinkHandler.routeMenuItem(false, new TripAction(-1, TripAction.MTRIP_GUIDE_DOCUMENTS), this);
    }

    /**
     * The voyage's menu actions fill the header's menu.
     */
    @Override
    public void onDataLoaded(int idm, ArrayList<TripAction> actions) {
        // When the layout has no menu container, the actions are not shown.
        ViewGroup menu = header.menuContainer;
        if (menu == null) {
            return;
        }
        // Old entries are removed first so that repeated loads do not add them twice; null actions
        // leave the menu empty.
        menu.removeAllViews();
        if (actions == null) {
            return;
        }
        for (final TripAction action : actions) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.guide_voyage_menu_item, menu, false);
            item.setText(action.name);
            // Each item keeps its own action, and a tap routes it through onAction.
            item.setOnClickListener(v -> onAction(action));
            menu.addView(item);
        }
    }

    @Override
    public void onAction(TripAction action) {
        DeepLinkHandler.routeMenuItem(true, action, this);
    }

    /**
     * A card picked in the voyage's cards list: the server's voyage gives its segment's card, whose
     * pictures are kept under the app's root folder, where the card's viewer reads them.
     */
    @Override
    public void onItemSelected(final VccListFragment.VccItem item) {
        // The voyage is fetched from the server on the worker thread each time a card is picked.
        final Context context = getApplicationContext();
        TaskRunner.execute(new BackgroundTask<String>() {
            @Override
            protected String compute() throws Exception {
                // cardOf searches the whole voyage JSON for the segment whose id equals the item's
                // code.
                JSONObject card = cardOf(new JSONObject(ActivityService.fetchVoyage(AppSettings.getVoyageId(), -1, context).data), item.code);
                // Both sides are downloaded under the root path and the URL in the card is
                // replaced by the local name. For example, code 42 and ".../f.jpg" give the name
                // "vcc_42_f.jpg".
                for (String side : new String[]{"front_image", "back_image"}) {
                    String key = "vcc_" + item.code + "_" + FileUtils.getFileName(card.getString(side));
                    Downloader.download(card.getString(side), FileStorage.getInstance(context).getRootPath() + "/" + key, context);
                    card.put(side, key);
                }
                return card.toString();
            }

            @Override
            public void onResult(String blobData) {
                // Nothing is shown for a null result or when the screen is finishing.
                if (blobData != null && !isFinishing()) {
                    AlbumDialogFragment.showAlbum(getSupportFragmentManager(), blobData, true);
                }
            }
        });
    }

    /**
     * The virtual card of the segment (an accommodation or a transport) with this id in the voyage's JSON; null if none.
     */
    private static JSONObject cardOf(Object json, int segmentId) throws JSONException {
        // The search is depth first. An object whose id matches gives its virtual_card; an object
        // without an id counts as 0. Strings, numbers and other values give null.
        JSONObject object = json instanceof JSONObject ? (JSONObject) json : null;
        JSONObject card = object != null && object.optInt("id") == segmentId ? object.optJSONObject("virtual_card") : null;
        // An object's values are searched in the order of its names; an empty object gives a null
        // array, which ends the search.
        JSONArray values = object != null ? object.toJSONArray(object.names()) : json instanceof JSONArray ? (JSONArray) json : null;
        // The loop stops at the first card found in any nested value.
        for (int i = 0; card == null && values != null && i < values.length(); i++) {
            card = cardOf(values.opt(i), segmentId);
        }
        return card;
    }

    /**
     * An item added or saved from the voyage's forms (its sync has run): the rows are read again.
     */
    @Override
    public void onItemAdded() {
        // These add and transport callbacks each re-read the voyage and its rows from the
        // database.
        loadVoyage();
    }

    @Override
    public void onAddCompleted() {
        loadVoyage();
    }

    @Override
    public void onAddFailed(int errorCode) {
        loadVoyage();
    }

    @Override
    public void onTransportSaved() {
        loadVoyage();
    }

    @Override
    public void onTransportDeleted() {
        loadVoyage();
    }

    /**
     * A form reset changes no stored data, so the rows are not read again.
     */
    @Override
    public void onFormReset() {
    }

    /**
     * An activity saved, edited or deleted from its detail (its sync has run): the rows are read again.
     */
    @Override
    public void onSaveFinished() {
        // Each save callback reloads the same way.
        loadVoyage();
    }

    @Override
    public void onItemSaved(String voyageKey) {
        loadVoyage();
    }

    @Override
    public void onItemUpdated(String voyageKey) {
        loadVoyage();
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first, so no broadcast arrives while the views are being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        if (header != null) {
            header.release();
            header = null;
        }
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
        // With listView null, a load still running closes its cursor and returns instead of
        // binding.
        listView = null;
        refreshLayout = null;
        super.onDestroy();
    }
}
