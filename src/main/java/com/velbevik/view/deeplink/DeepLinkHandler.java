/*
 * Turns a menu or trip action into the screen, web page, chat or download flow it stands for, with
 * routeMenuItem as the single entry point that tests the action's kinds in a fixed order. Simple
 * targets open a fragment or activity directly. Targets needing database or network data run a
 * BackgroundTask through TaskRunner: compute does the lookup, and onResult acts on it only while
 * the activity is not finishing. Several of these flows show a WaitingDialog in onPrepare, and
 * onResult dismisses it. openBooking resolves to a new TripAction and feeds it back into
 * routeMenuItem.
 */
package com.velbevik.view.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.Navigator;
import com.velbevik.api.AuthHeader;
import com.velbevik.api.ClaireApi;
import com.velbevik.api.FirebaseTokenApi;
import com.velbevik.api.TravelerApi;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.core.SuggestionAction;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.guide.Currency;
import com.velbevik.guide.GroupInfo;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.format.FormatLocales;
import com.velbevik.net.ResponseReader;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.messaging.chat.room.ChatRoomFragment;
import com.velbevik.view.fragment.guide.GuideListFragment;
import com.velbevik.view.fragment.guide.OnlineServiceFragment;
import com.velbevik.view.fragment.guide.InfoFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.fragment.highlights.HighlightsFragment;
import com.velbevik.view.fragment.base.ItineraryFragment;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.quickaccess.QuickAccessFragment;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.document.DocumentBuilder;
import com.velbevik.view.web.HeaderWebFragment;
import com.velbevik.view.web.WebPageFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class DeepLinkHandler {

    /**
     * A map screen hosted in a fragment that its host can refresh and ask to handle back.
     */
    public interface Listener {
        void refreshMap();

        boolean isBackHandled();
    }

    public static void routeMenuItem(final boolean fromMenu, final TripAction itemAction, final BaseMtripActivity baseActivity) {
        if (baseActivity == null || itemAction == null) {
            return;
        }

        // The action's name fills both item_id and item_name, so analytics cannot tell apart two
        // actions that share a name.
        Bundle bundle = new AnalyticsParams()
                .put("item_id", itemAction.name)
                .put("item_name", itemAction.name)
                .put("item_category", "menu_item")
                    .bundle;
        EventAnalytics.logEvent(baseActivity.getApplicationContext(), "view_item", bundle);

        if (itemAction.isQuickAccess()) {
            QuickAccessFragment.show(baseActivity.getSupportFragmentManager());

        } else if (itemAction.isSpecialPage()) {
            Navigator.openScreen(48974686, baseActivity);

        } else if (TripAction.isInternalLink(itemAction.url)) {
            Navigator.openInternalLink(itemAction.url, baseActivity);

        } else if (itemAction.isChatSdk()) {
            signInWithFirebase(baseActivity);

        } else if (itemAction.isAtriisSso()) {
            openAuthenticatedUrl("https://%s/travelers/atriis_sso_auth", "portal.example", baseActivity);

        } else if (itemAction.isUmbrellaSso()) {
            openAuthenticatedUrl("https://%s/v1/travelers/umbrella_sso_auth", "api.example", baseActivity);

        } else if (itemAction.isCertify()) {
            openAuthenticatedUrl("https://%s/v1/travelers/certify_sso_auth", "api.example", baseActivity);

        } else if (itemAction.isGetThere()) {
            openAuthenticatedUrl("https://%s/v1/travelers/getthere_sso_auth", "api.example", baseActivity);

        } else if (itemAction.isClaireChat()) {
            openClaireChat(baseActivity);

        } else if (itemAction.isBookingOptions()) {
            openBooking(baseActivity);

        } else if (itemAction.isItinerary()) {
            ItineraryFragment.show(baseActivity.getSupportFragmentManager());

        } else if (itemAction.isHighlights()) {
            HighlightsFragment.show(baseActivity.getSupportFragmentManager());

        } else if (itemAction.isFullGuideList()) {
            GuideListFragment.show(true, baseActivity.getSupportFragmentManager());

        } else if (itemAction.isShortGuideList()) {
            GuideListFragment.show(false, baseActivity.getSupportFragmentManager());

        } else if ("mtrip://and_doc".equalsIgnoreCase(itemAction.url)) {
            openDocument(baseActivity, itemAction);

        } else if ("mtrip://settings".equalsIgnoreCase(itemAction.url)) {
            SettingsMenuDialogFragment.show(baseActivity.getSupportFragmentManager());

        } else if ("mtrip://load_guides".equalsIgnoreCase(itemAction.url)) {
            downloadGuides(baseActivity);

        } else if ("mtrip://agency_info".equalsIgnoreCase(itemAction.url)) {
            Navigator.showAgencyInfo(baseActivity);

        } else if (itemAction.isTourLeader()) {
            openTourLeader(baseActivity);

        } else if (itemAction.isOtherTravellersOverview()) {
            openTravellersOverview(baseActivity);

        } else if (itemAction.isDialog()) {
            showDialogById(baseActivity);

        } else if (itemAction.isOnlineService()) {
            // Only the online service checks connectivity before opening; when ensureConnected
            // returns false the method stops and no fragment is shown.
            if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            OnlineServiceFragment.show(baseActivity.getSupportFragmentManager());

        } else if (itemAction.isShare()) {
            ViewUtils.shareApp(baseActivity);

        } else if (itemAction.isInfo()) {
            InfoFragment.show(baseActivity.getSupportFragmentManager());

        } else if (itemAction.isConcur()) {
            CursorUtils.openApp("com.concur.breeze", baseActivity, false);

        } else if (itemAction.isAppLink()) {
            // The app to open is read from the url's "ap" query parameter, and nothing happens
            // when that parameter is absent or empty.
            HashMap<String, String> params = CursorUtils.parseQuery(itemAction.url);

            if (!StringUtils.isEmpty(params.get("ap"))) {
                CursorUtils.openApp(params.get("ap"), baseActivity, false);
            }

        } else if (itemAction.isSearch()) {
            // fromMenu reaches only the search screen; every other branch ignores it.
            SearchFragment.show(baseActivity.getSupportFragmentManager(), fromMenu);

        } else if (itemAction.isRefresh()) {
            refreshData(false, baseActivity);

        } else if (itemAction.isZendeskChatAccount()) {
            openChatSupport(baseActivity);

        } else if (itemAction.isNoAction()) {
            //nothing

        } else if (itemAction.isAboutTrip()) {
            openAboutVoyage(baseActivity);

        } else if (itemAction.isTypedLink()) {
            CursorUtils.openUrl(itemAction.url, baseActivity, itemAction.type, false, false, true);

        } else if (!StringUtils.isEmpty(itemAction.url) && itemAction.url.startsWith("http")) {
            openLink(itemAction.url, baseActivity);
        }
    }

    /**
     * Ignores the action and starts a location request with code 788 and false.
     */
    private static void showDialogById(final BaseMtripActivity baseActivity) {
        baseActivity.startLocationRequest(788, false);
    }

    /**
     * Reloads the main voyage's details on a background thread and calls update on the resulting
     * itinerary once it is back. Either value of reload ends in the same update call, and a null
     * itinerary is skipped.
     */
    public static void refreshData(final boolean reload, final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                return VoyageQueries.getMainVoyageDetails(true, false,
                        DatabaseHelper.getInstance(baseActivity.getApplicationContext()));
            }

            @Override
            public final void onResult(Object result) {
                ItineraryDay itinerary = (ItineraryDay) result;

                // The activity may have finished while the query ran; returning here keeps the
                // result from touching a dead screen.
                if (baseActivity.isFinishing()) {
                    return;
                }

                if (reload) {
                    if (itinerary != null) {
                        itinerary.update();
                    }
                } else {
                    if (itinerary != null) {
                        itinerary.update();
                    }
                }
            }
        });
    }

    /**
     * compute turns the zendesk_chat_account ancillary into a status code. It returns 500 when the
     * ancillary is missing, 501 when its affiliateId is empty, and 200 otherwise. A 200 triggers
     * refreshData with reload true. Any other code shows a confirm dialog whose text ends with the
     * code in braces, e.g. "...\n {501}".
     */
    public static void openChatSupport(final BaseMtripActivity baseActivity) {
        TaskRunner.execute((new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                AncillaryItem bean = AncillaryInfo.getGroupAncillary("zendesk_chat_account", false,
                        DatabaseHelper.getInstance(baseActivity.getApplicationContext()));
                if (bean == null) {
                    return 500;

                } else if (StringUtils.isEmpty(bean.affiliateId)) {
                    return 501;
                }

                return 200;
            }

            @Override
            public final void onResult(Object result) {
                Integer code = (Integer) result;

                if (baseActivity.isFinishing()) {
                    return;

                } else if (code != null) {
                    if (code == 200) {
                        refreshData(true, baseActivity);
                        return;
                    } else {
                        String content = baseActivity.getString(R.string.An_error_has_occured__please_try_later) + "\n {" + code + "}";
                        Navigator.showConfirmDialog(142233, baseActivity.getString(R.string.OK),
                        content,
                                baseActivity.getSupportFragmentManager(), baseActivity);
                    }
                }
            }
        }));
    }

    /**
     * Adds the current currency name and the group code to the url in the background, then opens
     * the result.
     */
    public static void openLink(final String url, final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            private String buildUrl() {
                try {
                    Database db = DatabaseHelper.getInstance(baseActivity.getApplicationContext());
                    Currency currency = Currency.getCurrentCurrency(db);
                    String group = VoyageQueries.getGroupCode(db);
                    // A missing currency is sent as an empty string rather than null.
                    return ToastUtils.buildUrlWithParams(url, currency != null ? currency.name : "",
                            group, baseActivity.getApplicationContext());
                } catch (Exception exception) {
                    // Any failure while building the url is logged and the url passed in is opened
                    // unchanged, so a database problem never blocks the link.
                    ErrorLogger.log(exception, false);
                }
                return url;
            }

            @Override
            public final Object compute() throws Exception {
                return buildUrl();
            }

            @Override
            public final void onResult(Object result) {
                String link = (String) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    // A link ending in ".pdf" goes to the PDF opener first. Only when openPdf
                    // returns false does it fall through to the web page. nullToEmpty keeps a null
                    // link from throwing here.
                    if (StringUtils.nullToEmpty(link).endsWith(".pdf")
                            && Navigator.openPdf(link, baseActivity)) {
                        return;
                    }
                    Navigator.openWebPage("", link, false, baseActivity.getSupportFragmentManager());
                }
            }
        });
    }

    /**
     * Looks up the destination at the given coordinates. When it has no address, the map opens at
     * lat/lon with an empty title. Otherwise the address is stored as the session key, the session
     * flag and int are reset to false and -1, and a SuggestionAction.OpenTask opens the item
     * found.
     */
    public static void showMapAt(final double lat, final double lon, final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Context appContext = baseActivity.getApplicationContext();
                GeoResult result = RegionBounds.findDestinationAt(lat, lon, DatabaseHelper.getInstance(appContext));
                // mapOnly is derived here so onResult only has to branch on one flag; an empty or
                // null address means map-only.
                result.mapOnly = StringUtils.isEmpty(result.address);
                return result;
            }

            @Override
            public final void onResult(Object result) {
                final GeoResult address = (GeoResult) result;

                if (baseActivity != null && !baseActivity.isFinishing() && address != null) {
                    if (address.mapOnly) {
                        MapFragment.show(lat, lon, "", baseActivity.getSupportFragmentManager());
                    } else {
                        String text = address.address;
                        int itemId = address.itemId;
                        Context appContext = baseActivity.getApplicationContext();
                        AppSession.setSessionKey(text, appContext);
                        AppSession.setSessionFlag(false, appContext);
                        AppSession.setSessionInt(-1, appContext);
                        TaskRunner.execute(new SuggestionAction.OpenTask(text, itemId, baseActivity, appContext));
                    }
                }
            }
        });
    }

    /**
     * Loads the main voyage description. When it is non-empty, opens GuideAboutYourVoyageActivity
     * with the localized title and the text under the extras "title_key" and "KY_TEXT"; an empty
     * description opens nothing.
     */
    private static void openAboutVoyage(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                return VoyageQueries.getMainVoyageDescription(DatabaseHelper.getInstance(baseActivity.getApplicationContext()));
            }

            @Override
            public final void onResult(Object result) {
                String text = (String) result;

                if (baseActivity == null || baseActivity.isFinishing() || StringUtils.isEmpty(text)) {
                    return;
                }

                String title = baseActivity.getString(R.string.About_your_trip);
                Context appContext = baseActivity.getApplicationContext();
                Intent intent = new Intent(appContext, GuideAboutYourVoyageActivity.class);
                intent.putExtra("title_key", title);
                intent.putExtra("KY_TEXT", text);
                Navigator.startActivity(intent, false, baseActivity);
            }
        });
    }

    /**
     * Reads the booking_page ancillary and wraps its url in a TripAction of type 89423, which
     * onResult routes through routeMenuItem. A missing ancillary gives null, and only the waiting
     * dialog is dismissed.
     */
    private static void openBooking(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                AncillaryItem info = AncillaryInfo.getGroupAncillary("booking_page", false,
                        DatabaseHelper.getInstance(baseActivity.getApplicationContext()));
                return info != null ? new TripAction(89423, info.url) : null;
            }

            @Override
            public final void onResult(Object result) {
                TripAction action = (TripAction) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    WaitingDialog.dismiss(baseActivity.getSupportFragmentManager());
                    // Routing an action that is itself booking options would land back in
                    // openBooking and repeat forever; this test stops that loop.
                    if (action != null && !action.isBookingOptions()) {
                        routeMenuItem(false, action, baseActivity);
                    }
                }
            }

            @Override
            public final void onPrepare() {
                // Without a connection the waiting dialog is not shown; onResult's dismiss still
                // runs.
                if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.show(baseActivity.getSupportFragmentManager(), 145);
            }
        });
    }

    /**
     * A user already signed in to Firebase goes straight to the chat room. Otherwise a custom
     * token is requested over OkHttp, and a non-empty token is used for Firebase sign-in, whose
     * outcome SignInCompleteListener handles. An empty token body ends the flow with no message.
     */
    private static void signInWithFirebase(final BaseMtripActivity baseActivity) {
        if (FirebaseTokenApi.isSignedIn()) {
            ChatRoomFragment.show(baseActivity.getSupportFragmentManager());
            return;
        }
        FirebaseTokenApi.requestCustomToken(new Callback() {

            @Override
            public final void onFailure(Call call, IOException exception) {
                ErrorLogger.log(exception, false);
                if (baseActivity != null && !baseActivity.isFinishing()) {
                    Navigator.showMessage(exception.getMessage(), baseActivity);
                }
            }

            @Override
            public final void onResponse(Call call, Response response) {
                String token = ResponseReader.readBody(response);
                SignInCompleteListener listener = new SignInCompleteListener(baseActivity);
                if (!StringUtils.isEmpty(token)) {
                    FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(listener);
                }
            }
        }, baseActivity.getApplicationContext());
    }

    /**
     * Requests a Claire token and, on success with non-empty data, substitutes it for every
     * "---claire_token---" in the claire_chat ancillary url. For example,
     * "…/chat?t=---claire_token---" with token "abc" becomes "…/chat?t=abc". A failed request or
     * missing ancillary leaves the url null.
     */
    private static void openClaireChat(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Context appContext = baseActivity.getApplicationContext();
                String url = null;
                Database db = DatabaseHelper.getInstance(appContext);
                AppSettings.get();
                ApiResponse<String> res = ClaireApi.requestClaireToken(appContext);

                if (ApiResponse.isSuccess(res) && !StringUtils.isEmpty(res.data)) {
                    AncillaryItem bean = AncillaryInfo.getGroupAncillary("claire_chat", false, db);
                    if (bean != null) {
                        url = StringUtils.nullToEmpty(bean.url).replace("---claire_token---", (CharSequence) res.data);
                    }
                }

                return url;
            }

            @Override
            public final void onResult(Object result) {
                String url = (String) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    // The finally block dismisses the waiting dialog even if tracking or opening
                    // the page throws.
                    try {
                        Analytics.trackScreen("Claire-chat");
                        Navigator.openWebPage("", url, false, baseActivity.getSupportFragmentManager());
                    } finally {
                        WaitingDialog.dismiss(baseActivity.getSupportFragmentManager());
                    }
                }
            }

            @Override
            public final void onPrepare() {
                if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.show(baseActivity.getSupportFragmentManager(), 145);
            }
        });
    }

    /**
     * Builds a document helper from the action's type and presigned url, with a local target path
     * formed from the file storage root, a '/', and the document id. For example, root "/files"
     * and id 7 give "/files/7". The helper then opens the document with -1 and the action.
     */
    private static void openDocument(final BaseMtripActivity baseActivity, final TripAction action) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Context appContext = baseActivity.getApplicationContext();
                DocumentBuilder.Callback helper = DocumentBuilder.buildDocument(action.type, action.presignedUrl,
                        FileStorage.getInstance(appContext).getRootPath() + '/' + action.documentId, appContext);
                return helper;
            }

            @Override
            public final void onResult(Object result) {
                DocumentBuilder.Callback helper = (DocumentBuilder.Callback) result;

                if (baseActivity != null && !baseActivity.isFinishing() && action != null
                        && helper != null) {
                    helper.open(baseActivity, -1, action);
                }
            }
        });
    }

    /**
     * Requests the other-travellers overview url. compute returns "" instead of null on failure,
     * so onResult opens a web page only for a non-empty url; the waiting dialog is dismissed
     * either way.
     */
    private static void openTravellersOverview(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Database db = DatabaseHelper.getInstance(baseActivity.getApplicationContext());
                AppSettings.get();
                ApiResponse<String> res = TravelerApi.requestTravellersOverviewUrl(baseActivity.getApplicationContext());
                if (ApiResponse.isSuccess(res) && !StringUtils.isEmpty(res.data)) {
                    return res.data;
                }
                return "";
            }

            @Override
            public final void onResult(Object result) {
                String url = (String) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    try {
                        if (!StringUtils.isEmpty(url)) {
                            Analytics.trackScreen("Other-travellers-overview");
                            WebPageFragment.show(url, baseActivity.getSupportFragmentManager());
                        }
                    } finally {
                        WaitingDialog.dismiss(baseActivity.getSupportFragmentManager());
                    }
                }
            }

            @Override
            public final void onPrepare() {
                if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.show(baseActivity.getSupportFragmentManager(), 145);
            }
        });
    }

    /**
     * The page's url on its server: the app's API host is where ApiEndpoints.baseUrl points (the setting
     * app.server.url), the portal host where the setting app.portal.url points when a run sets it.
     */
    private static String pageUrl(String format, String server) {
        String url = String.format(format, server);
        // "api.example" selects the configured API base; every other server name reads the system
        // property, which may be null.
        String base = "api.example".equals(server) ? ApiEndpoints.baseUrl : System.getProperty("app.portal.url");
        return base == null ? url : base + url.substring(("https://" + server).length());
    }

    /**
     * Unlike the other network flows, connectivity is checked before the task starts, so an
     * offline tap neither runs the task nor shows the waiting dialog. The page opens in a
     * HeaderWebFragment with an Authorization header from AuthHeader and a JSON content type.
     */
    private static void openAuthenticatedUrl(final String format, final String server, final BaseMtripActivity baseActivity) {
        if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Context appContext = baseActivity.getApplicationContext();
                String url = null;

                GroupInfo group = GroupInfo.loadGroupById(AppPreferences.getAccountShareId(appContext),
                        DatabaseHelper.getInstance(appContext));
                // The account's share id selects the group, and a group_id query parameter is
                // added only for an id above zero. For example, id 42 gives
                // "…/umbrella_sso_auth?group_id=42". A missing group or id 0 leaves the bare page
                // url.
                if (group != null && group.groupId > 0) {
                    // The outer format uses FormatLocales.locale rather than the device default for
                    // the %d group id.
                    url = String.format(FormatLocales.locale, "%s?group_id=%d", pageUrl(format, server),
                            Integer.valueOf(group.groupId));
                } else {
                    url = pageUrl(format, server);
                }

                return url;
            }

            @Override
            public final void onResult(Object result) {
                String url = (String) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    if (!StringUtils.isEmpty(url)) {
                        try {
                            Context appContext = baseActivity.getApplicationContext();
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", AuthHeader.create(appContext));
                            headers.put("Content-Type", "application/json");
                            HeaderWebFragment.show(-1, url, true, "", null, -1, false, -18, false, false, false, null,
                                    headers, true, false, true, baseActivity.getSupportFragmentManager());
                        } catch (Exception exception) {
                            ErrorLogger.log(exception, false);
                        }
                        WaitingDialog.dismiss(baseActivity.getSupportFragmentManager());
                    }
                }
            }

            @Override
            public final void onPrepare() {
                WaitingDialog.show(baseActivity.getSupportFragmentManager(), 145);
            }
        });
    }

    /**
     * Same shape as the travellers overview: a tour-leader url from TravelerApi, "" on failure, a
     * web page through Navigator only for a non-empty url, and the dialog dismissed in finally.
     */
    private static void openTourLeader(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                Context appContext = baseActivity.getApplicationContext();
                Database db = DatabaseHelper.getInstance(appContext);
                AppSettings.get();
                ApiResponse<String> res = TravelerApi.requestTourLeaderUrl(appContext);
                if (ApiResponse.isSuccess(res) && !StringUtils.isEmpty(res.data)) {
                    return res.data;
                }
                return "";
            }

            @Override
            public final void onResult(Object result) {
                String url = (String) result;

                if (baseActivity != null && !baseActivity.isFinishing()) {
                    try {
                        if (!StringUtils.isEmpty(url)) {
                            Analytics.trackScreen("Tour-leader");
                            Navigator.openWebPage("", url, false, baseActivity.getSupportFragmentManager());
                        }
                    } finally {
                        WaitingDialog.dismiss(baseActivity.getSupportFragmentManager());
                    }
                }
            }

            @Override
            public final void onPrepare() {
                if (!baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.show(baseActivity.getSupportFragmentManager(), 145);
            }
        });
    }

    /**
     * When the guides query returns true, the guide downloads screen opens without a connectivity
     * check. When it returns false, a connection is required first, and ensureConnected is
     * evaluated only in that case.
     */
    private static void downloadGuides(final BaseMtripActivity baseActivity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                return VoyageQueries.areGuidesLoaded(DatabaseHelper.getInstance(baseActivity.getApplicationContext()));
            }

            @Override
            public final void onResult(Object result) {
                Boolean hasMore = (Boolean) result;

                if (baseActivity != null && !baseActivity.isFinishing()
                        && (hasMore
                                || baseActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides))) {
                    Navigator.openGuideDownloads(false, baseActivity);
                }
            }
        });
    }

    /**
     * Carries the destination lookup from showMapAt's compute to its onResult: the address text,
     * the item id used to open it, and whether only the map should be shown.
     */
    public static final class GeoResult {
        public String address;
        public int itemId;
        public boolean mapOnly;
    }
}
