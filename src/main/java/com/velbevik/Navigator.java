package com.velbevik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.velbevik.enums.MapMode;
import com.velbevik.model.AddSource;
import com.velbevik.model.InfoType;
import com.velbevik.state.AppState;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.account.LoginActivity;
import com.velbevik.view.fragment.article.GeneralInfoDialog;
import com.velbevik.view.fragment.article.TreeArticleDialog;
import com.velbevik.view.fragment.base.AddPoiDialog;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.fragment.base.ItemDialogs;
import com.velbevik.view.fragment.base.PhotoDialog;
import com.velbevik.view.fragment.base.PoiCommentDialog;
import com.velbevik.view.fragment.base.ProgressDialogFragment;
import com.velbevik.view.fragment.base.TimePickerFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.fragment.map.StartPointDialog;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.web.WebNavigator;
import com.velbevik.view.web.WebPageOpener;
import com.velbevik.view.web.WebViewDialog;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.guide.documents.DocumentListFragment;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.travel.edit.additem.TravelItemEditDialog;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.travel.BookingPageTask;
import com.velbevik.view.travel.ContactPageTask;
import com.velbevik.view.trip.TripGeniusActivity;
import com.runawaytrips.guides.alicante.R;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Static entry points that open the app's screens, dialogs and outside apps.
 */
public final class Navigator {

    private static final String SUPPORT_EMAIL = "support@travel-guide.example";

    private Navigator() {
    }

    // ---------------------------------------------------------------------------------------
    // Activities and intents
    // ---------------------------------------------------------------------------------------

    /**
     * clearTop brings an instance already in the task to the front instead of stacking a new one.
     */
    public static void openActivity(Class<?> activityClass, boolean clearTop, Context context) {
        startActivity(new Intent(context, activityClass), clearTop, context);
    }

    public static void openActivity(Class<?> activityClass, Context context) {
        openActivity(activityClass, false, context);
    }

    public static void startActivity(Intent intent, boolean clearTop, Context context) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
        }
    }

    public static void startActivityForResult(int requestCode, Intent intent, boolean clearTop, Activity activity) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Hands a web, market or maps URL to whichever app handles it.
     */
    public static void openUrl(String url, Activity activity) {
        CursorUtils.openUri(url, activity);
    }

    /**
     * The route from one point to the other on the routing map, in the user's route mode; requestId
     * (785 the ship, 774 a saved location) names the destination.
     */
    public static void showDirections(a_2 from, a_2 to, int requestId, Activity activity) {
        Intent intent = mapIntent(MapMode.ROUTAGE, activity);
        intent.putExtra("KGS", from.k());
        intent.putExtra("KGE", to.k());
        intent.putExtra("KRC", requestId);
        startActivity(intent, false, activity);
    }

    /**
     * Returns false when no installed app views PDF files, so the caller can fall back.
     */
    public static boolean openPdf(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Opens a downloaded document (a local path or a URL) in an app that can show it.
     */
    public static void openDocument(String path, Activity activity) {
        if (path == null || activity == null) {
            return;
        }
        Uri uri = path.startsWith("/") ? CursorUtils.getUriForFile(activity, new File(path)) : Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent, false, activity);
    }

    /**
     * Sends an error or user report to support by e-mail, tagged with the current guide.
     */
    public static void reportError(String report, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SUPPORT_EMAIL, null));
        AppSession.init(activity.getApplicationContext());
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Guide) + " " + AppSession.guideId);
        intent.putExtra(Intent.EXTRA_TEXT, report);
        startActivity(intent, false, activity);
    }

    /**
     * Back to the app's start screen; used when the current screen is the root of its task.
     */
    public static void toHome(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            startActivity(intent, true, activity);
        }
        activity.finish();
    }

    // ---------------------------------------------------------------------------------------
    // Camera and pickers (results come back to the owner's onActivityResult)
    // ---------------------------------------------------------------------------------------

    /**
     * Gallery pick, answered under request 81 with the image Uri (or clip data when multiple).
     */
    public static void pickImage(boolean allowMultiple, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        startForResult(Intent.createChooser(intent, null), 81, fragment);
    }

    /**
     * Camera capture into the app's photo Uri; the owner reads the file back from there.
     */
    public static void takePhoto(int requestCode, LifecycleOwner owner) {
        Context context = owner instanceof Fragment ? ((Fragment) owner).getContext() : (Context) owner;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CursorUtils.getPhotoUri(context));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startForResult(intent, requestCode, owner);
    }

    /**
     * Any document, answered under request 812.
     */
    public static void pickFile(LifecycleOwner owner) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, 812, owner);
    }

    private static void startForResult(Intent intent, int requestCode, LifecycleOwner owner) {
        try {
            if (owner instanceof Fragment) {
                ((Fragment) owner).startActivityForResult(intent, requestCode);
            } else if (owner instanceof Activity) {
                ((Activity) owner).startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
        }
    }

    public static void showAddPictureDialog(Fragment owner, Context context) {
        PhotoDialog.show(false, false, owner.getChildFragmentManager());
    }

    // ---------------------------------------------------------------------------------------
    // Messages and confirmations
    // ---------------------------------------------------------------------------------------

    public static void showMessage(String message, Activity activity) {
        ConfirmDialog.show(-1, null, message, activity.getString(R.string.OK), null, null, null, true, fragmentManagerOf(activity));
    }

    public static void showMessage(String title, String message, Activity activity) {
        ConfirmDialog.show(-1, title, message, activity.getString(R.string.OK), null, null, null, true, fragmentManagerOf(activity));
    }

    /**
     * The answer comes back to the activity's dialog listener under requestCode.
     */
    public static void showMessage(String message, int requestCode, Activity activity) {
        ConfirmDialog.show(requestCode, null, message, activity.getString(R.string.OK), null, null, null, true, fragmentManagerOf(activity));
    }

    public static void showConfirmDialog(int requestCode, String positive, String negative, String message, String data, FragmentManager fragmentManager) {
        ConfirmDialog.show(requestCode, positive, negative, message, data, true, fragmentManager);
    }

    public static void showConfirmDialog(int requestCode, String positive, String message, FragmentManager fragmentManager, Context context) {
        ConfirmDialog.show(requestCode, positive, null, message, null, true, fragmentManager);
    }

    public static void showConfirmDialog(int requestCode, String positive, String negative, String message, Activity activity) {
        ConfirmDialog.show(requestCode, positive, negative, message, null, true, fragmentManagerOf(activity));
    }

    public static void showConfirmDialog(int requestCode, String positive, String negative, String message, String data, String tag,
                                         boolean cancelable, boolean closeOnAnswer, FragmentManager fragmentManager) {
        // Every answer closes the dialog, so closeOnAnswer needs no handling.
        ConfirmDialog.show(requestCode, null, message, positive, negative, data, tag, cancelable, fragmentManager);
    }

    public static void showPermissionDialog(int requestCode, String title, String message, String positive, String negative, FragmentManager fragmentManager) {
        ConfirmDialog.show(requestCode, title, message, positive, negative, null, null, true, fragmentManager);
    }

    private static FragmentManager fragmentManagerOf(Activity activity) {
        return activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager() : null;
    }

    public static void showProgressDialog(int requestCode, String cancel, String message, FragmentManager fragmentManager) {
        ProgressDialogFragment.show(requestCode, cancel, message, fragmentManager);
    }

    public static void showDatePicker(boolean withTime, long date, boolean bounded, long minDate, long maxDate, boolean allowClear, FragmentManager fragmentManager) {
        DateDialogs.showDatePicker(withTime, date, bounded, minDate, maxDate, allowClear, fragmentManager);
    }

    public static void showDatePicker(boolean withTime, long date, FragmentManager fragmentManager) {
        DateDialogs.showDatePicker(withTime, date, false, -1, -1, false, fragmentManager);
    }

    public static void showTimePicker(int hour, int minute, FragmentManager fragmentManager) {
        TimePickerFragment.show(-1, hour, minute, fragmentManager);
    }

    // ---------------------------------------------------------------------------------------
    // Articles, HTML and web pages
    // ---------------------------------------------------------------------------------------

    public static void showHtmlDialog(String title, String html, String baseUrl, int backgroundColor, boolean showBackground,
                                      boolean closable, FragmentManager fragmentManager) {
        WebViewDialog.open(-1, title, baseUrl, showBackground, html, closable, backgroundColor, false, false, false, fragmentManager);
    }

    public static void showHtmlDialog(String title, String html, String baseUrl, int backgroundColor, FragmentActivity activity) {
        showHtmlDialog(title, html, baseUrl, backgroundColor, false, true, activity.getSupportFragmentManager());
    }

    public static void openWebPage(String title, String url, boolean isHtml, FragmentManager fragmentManager) {
        if (isHtml) {
            WebViewDialog.open(-1, title, null, false, url, true, Color.WHITE, false, false, false, fragmentManager);
        } else {
            WebNavigator.show(url, title, false, fragmentManager);
        }
    }

    public static void showWebPage(int tripId, int itemId, boolean withTitle, String url, String extra, Activity activity) {
        WebPageOpener.open(itemId, url, withTitle, true, true, fragmentManagerOf(activity));
    }

    public static void showArticleTree(String title, String articleId, Intent parentIntent, int mode, FragmentManager fragmentManager) {
        TreeArticleDialog.showTreeArticle(title, articleId, parentIntent, mode, fragmentManager);
    }

    public static void showInfoDialog(String title, String data, int mode, boolean backToMore, FragmentManager fragmentManager) {
        GeneralInfoDialog.showGeneralInfo(title, data, backToMore, mode, fragmentManager);
    }

    /**
     * A correction to one block of a POI's information, starting from its current text; the block's
     * string id goes back with the comment (see DetailViewHelper.sendPoiComment).
     */
    public static void showInfo(String title, String text, InfoType type, FragmentManager fragmentManager) {
        int titleId = switch (type) {
            case PRICING_INFOS -> R.string.Prices;
            case OPENING_HOURS -> R.string.Opening_Hours;
            case TRANSPORT_INFOS -> R.string.Transport;
            case CONTACT_INFOS -> R.string.Address___Contact;
        };
        PoiCommentDialog.show(titleId, title, text, fragmentManager);
    }

    // ---------------------------------------------------------------------------------------
    // Guide screens
    // ---------------------------------------------------------------------------------------

    public static void openHome(boolean clearTop, Context context) {
        openActivity(GuideActivity.class, clearTop, context);
    }

    public static void openHome(Context context) {
        openHome(true, context);
    }

    /**
     * The guide list, where guides are downloaded.
     */
    public static void openGuideDownloads(boolean restorePrevious, Context context) {
        Intent intent = new Intent(context, GuideIAMtripActivity.class);
        intent.putExtra("restore_previous_p", restorePrevious);
        startActivity(intent, true, context);
    }

    /**
     * The guide list, where the download in progress runs.
     */
    public static void openDownloads(FragmentActivity activity) {
        openGuideDownloads(false, activity);
    }

    /**
     * The selected guide's home; GuideActivity reads neither the id nor the flags.
     */
    public static void openUnavailableGuide(int guideId, boolean a, boolean b, boolean c, Activity activity) {
        openActivity(GuideActivity.class, true, activity);
    }

    /**
     * The search over a map screen, which gets the picked result.
     */
    public static void openSearch(FragmentManager fragmentManager) {
        SearchFragment.show(fragmentManager, false);
    }

    /**
     * The search from a guide's menu.
     */
    public static void openSearch(Activity activity) {
        SearchFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), true);
    }

    /**
     * Returns true when an open search was closed.
     */
    public static boolean closeSearch(FragmentManager fragmentManager, Activity activity) {
        return SearchFragment.close(fragmentManager);
    }

    /**
     * The POI list of a subject, remembering where it was opened from; guideId is always the
     * selected guide's.
     */
    public static void openSubject(int subjectId, int guideId, AddSource source, boolean clearTop, Activity activity) {
        openSubjectList(subjectId, source, clearTop, activity);
    }

    private static void openSubjectList(int subjectId, AddSource source, boolean clearTop, Context context) {
        // The list reads its subject from the key GuideListFragment builds for this source.
        AppState.getInstance().addSource = source;
        AppSession.init(context.getApplicationContext());
        AppPreferences.getInstance(context.getApplicationContext()).putInt("KY_CURRENT_SUBJECT_" + source + "_"
                + GuideBrowserListActivity.class.getName() + "_" + AppSession.guideId, subjectId);
        openActivity(GuideBrowserListActivity.class, clearTop, context);
    }

    /**
     * A guide list screen of its own (tours, coupons, ...) on the subject subjectId: the list reads
     * its subject under its screen's key.
     */
    public static void openBrowserList(Class<?> screen, int subjectId, Context context) {
        AppSession.init(context.getApplicationContext());
        AppPreferences.getInstance(context.getApplicationContext()).putInt("KY_CURRENT_SUBJECT_" + screen.getName() + "_"
                + AppSession.guideId, subjectId);
        openActivity(screen, false, context);
    }

    /**
     * The place pages of the subject categoryId, which has one place at most (OpenSubjectPlacesTask).
     */
    public static void showDialogForId(int categoryId, FragmentManager fragmentManager) {
        com.velbevik.view.fragment.detail.PoiDialogFragment.showPoiDialogByMode(1000, categoryId, -1, true, 0, fragmentManager);
    }

    /**
     * The POI list of the subject categoryId; its categories are already selected, so the list
     * needs no subjectIds.
     */
    public static void showGuideDetail(int categoryId, List<Integer> subjectIds, Activity activity) {
        openPoiList(categoryId, activity);
    }

    public static void openSuggestedItineraries(Context context) {
        openActivity(com.velbevik.view.SuggestedItineraryActivity.class, context);
    }

    /**
     * The journal's check-ins on the map (where the check-in list goes back to while the journal
     * has entries).
     */
    public static void openCheckIns(boolean clearTop, Activity activity) {
        openActivity(com.velbevik.view.map.GuideBrowserMapCheckInActivity.class, clearTop, activity);
    }

    /**
     * The check-in map with no check-ins: it shows the selected guide's area.
     */
    public static void openCheckInsEmpty(Activity activity) {
        openActivity(com.velbevik.view.map.GuideBrowserMapCheckInActivity.class, activity);
    }

    public static void openFilterDialog(Object filter, FragmentManager fragmentManager, FragmentActivity activity) {
        // No check-in filter dialog is written, so nothing opens.
    }

    public static void openPostcard(int poiId, Intent parentIntent, Activity activity) {
        openPostcard(poiId, null, parentIntent, activity);
    }

    /**
     * The postcard screen for a picture of the POI (its first one without a file name); the
     * extras of the screen it comes from go along.
     */
    public static void openPostcard(int poiId, String fileName, Intent parentIntent, Activity activity) {
        Intent intent = new Intent(activity, com.velbevik.view.postcard.PostCardJournalActivity.class);
        if (parentIntent != null && parentIntent.getExtras() != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra("ID_POI_KEY", poiId);
        intent.putExtra("is_picture", false);
        intent.putExtra("file_name_key", fileName);
        startActivity(intent, false, activity);
    }

    public static void openMetroMap(Activity activity) {
        openActivity(com.velbevik.view.more.MetroMapActivity.class, activity);
    }

    public static void openLink(Activity activity) {
        // No More panel link page is written, so nothing opens.
    }

    public static void openPage(Activity activity) {
        // No More panel page is written, so nothing opens.
    }

    public static void openSessionPage(Activity activity) {
        // No session page is written, so nothing opens.
    }

    /**
     * Fragments can't reload themselves in place, so the fragment is detached and attached again.
     */
    public static void refresh(Fragment fragment) {
        if (fragment.isAdded() && !fragment.getParentFragmentManager().isStateSaved()) {
            fragment.getParentFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Purchase
    // ---------------------------------------------------------------------------------------

    /**
     * Starts the store's purchase flow for the pending guide; only the store's answer unlocks it.
     */
    public static void openPurchase(FragmentActivity activity) {
        if (activity instanceof BaseInAppActivity) {
            Context context = activity.getApplicationContext();
            ((BaseInAppActivity) activity).launchPurchase(AppSession.resolveSku(AppSession.guideId, context), true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Account and login
    // ---------------------------------------------------------------------------------------

    /**
     * The login screen in the given MODE_KEY mode.
     */
    public static void openScreen(int mode, Activity activity) {
        startActivity(new Intent(activity, LoginActivity.class).putExtra("MODE_KEY", mode), false, activity);
    }

    /**
     * After a login asked for by a mode (MODE_KEY), goes back to the screen that asked, with
     * RESULT_OK; without a mode there is nothing to go back to.
     */
    public static void openForMode(Intent loginIntent, Activity activity) {
        if (loginIntent != null && loginIntent.getIntExtra("MODE_KEY", -1) != -1) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * A new account completes its details on the account screen.
     */
    public static void openRegistration(boolean clearTop, Context context) {
        openAccount(clearTop, context);
    }

    /**
     * The account screen: the login screen in its default mode.
     */
    public static void openAccount(boolean clearTop, Context context) {
        startActivity(new Intent(context, LoginActivity.class), clearTop, context);
    }

    /**
     * The account screen; with finishCurrent the calling screen closes behind it.
     */
    public static void openAccountWithFlag(boolean clearTop, boolean finishCurrent, Activity activity) {
        openAccount(clearTop, activity);
        if (finishCurrent) {
            activity.finish();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Travel
    // ---------------------------------------------------------------------------------------

    public static void openTravelHome(boolean clearTop, Activity activity) {
        // By name, so this class builds without the voyage screen's own dependencies.
        startActivity(new Intent().setClassName(activity, "com.velbevik.view.travel.GuideVoyageActivity"), clearTop, activity);
    }

    public static void showAgencyInfo(Activity activity) {
        openActivity(GuideYourAgencyActivity.class, false, activity);
    }

    /**
     * The in-app screen of an internal link (TripAction.isInternalLink); its query gives the article,
     * or the link a deeplink leads on to.
     */
    public static void openInternalLink(String url, Activity activity) {
        if (!(activity instanceof BaseMtripActivity) || StringUtils.isEmpty(url)) {
            return;
        }
        BaseMtripActivity screen = (BaseMtripActivity) activity;
        FragmentManager fm = screen.getSupportFragmentManager();
        HashMap<String, String> params = CursorUtils.parseQuery(url);
        TripAction action = new TripAction(-1, url.indexOf('?') > 0 ? url.substring(0, url.indexOf('?')) : url);
        if (action.isDeeplink()) {
            if (!StringUtils.isEmpty(params.get("url"))) {
                DeepLinkHandler.routeMenuItem(false, new TripAction(-1, params.get("url")), screen);
            }
        } else if (action.isArticle()) {
            showArticleTree(params.get("title"), params.get("id"), activity.getIntent(), -1, fm);
        } else if (action.isMessageAgency()) {
            showAgencyInfo(activity);
        } else if (action.isExpense()) {
            ExpenseListFragment.show(fm);
        } else if (action.isGuideDocuments()) {
            DocumentListFragment.showDialog(fm, false);
        } else if (action.isContact()) {
            TaskRunner.execute(new ContactPageTask(screen));
        } else if (action.isJournal()) {
            JournalDialogLauncher.show(fm);
        } else if (action.isImportTrip()) {
            openScreen(48976, activity);
        } else if (action.isExploreMap()) {
            openMode(MapMode.EXPLORATION, false, false, screen);
        } else if (action.isVcc()) {
            VccListFragment.showDialog(fm);
        } else if (action.isAddVoyageItems()) {
            // items are added to the main voyage: without one there is nothing to add to
            if (AppSettings.getVoyageId() > 0) {
                TravelItemEditDialog.show(false, null, null, fm);
            }
        } else if (action.isBookNewTrip()) {
            TaskRunner.execute(new BookingPageTask(screen));
        } else if (action.isShareNoSocialNetwork()) {
            ViewUtils.shareApp(activity);
        } else if ("mtrip://share_voyage".equalsIgnoreCase(action.url) || action.isZendeskChat()) {
            openGroupAncillary(action.url.substring("mtrip://".length()), screen);
        }
    }

    /**
     * The web page of the voyage group's ancillary of this type; without one nothing opens.
     */
    private static void openGroupAncillary(final String type, final BaseMtripActivity activity) {
        TaskRunner.execute(new BackgroundTask<AncillaryItem>() {
            @Override
            protected AncillaryItem compute() throws Exception {
                return AncillaryInfo.getGroupAncillary(type, false, DatabaseHelper.getInstance(activity.getApplicationContext()));
            }

            @Override
            public void onResult(AncillaryItem item) {
                if (item != null && !StringUtils.isEmpty(item.url) && !activity.isFinishing()) {
                    DeepLinkHandler.openLink(item.url, activity);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Trip
    // ---------------------------------------------------------------------------------------

    public static void openTrip(Context context) {
        openTripScreen(true, context);
    }

    /**
     * The trip screen shows dates or day numbers from the trip itself, so both forms open it.
     */
    public static void openTripList(boolean dated, Activity activity) {
        openTripScreen(true, activity);
    }

    public static void openTripList(Activity activity) {
        openTripList(false, activity);
    }

    public static void showTrip(boolean clearTop, Context context) {
        openTripScreen(clearTop, context);
    }

    public static void navigateTripSwitch(boolean clearTop, Activity activity) {
        openTripScreen(clearTop, activity);
    }

    /**
     * "Load an itinerary": the itineraries saved online (LoadTripActivity), with the calling screen's extras.
     */
    public static void startWithIntent(Intent intent, Activity activity) {
        Intent load = new Intent().setClassName(activity, "com.velbevik.view.trip.LoadTripActivity");
        if (intent != null && intent.getExtras() != null) {
            load.putExtras(intent.getExtras());
        }
        startActivity(load, false, activity);
    }

    /**
     * TripActivity by name, so this class builds without the trip screen's own dependencies.
     */
    private static void openTripScreen(boolean clearTop, Context context) {
        startActivity(new Intent().setClassName(context, "com.velbevik.view.trip.TripActivity"), clearTop, context);
    }

    /**
     * The trip's current day on the map.
     */
    public static void openTripMapSwitch(boolean clearTop, Activity activity) {
        openActivity(TripMapActivity.class, clearTop, activity);
    }

    /**
     * The Genius planner; the trip list reloads when it comes back (request 30).
     */
    public static void openGenius(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), TripGeniusActivity.class), 30);
    }

    /**
     * Back to the Genius planner after an accommodation was picked for it.
     */
    public static void openAccommodationGenius(int accommodationId, boolean clearTop, Activity activity) {
        openActivity(TripGeniusActivity.class, clearTop, activity);
    }

    /**
     * Back to the trip screen, whose accommodation rows opened the list being closed.
     */
    public static void openAccommodations(boolean clearTop, Activity activity) {
        openTripScreen(clearTop, activity);
    }

    public static void openNearbyList(boolean clearTop, Context context) {
        openTripScreen(clearTop, context);
    }

    /**
     * The guide's POI list of a subject; with no subject (-1, the trip's "on my way"), the located
     * places on the user's way.
     */
    public static void openPoiList(int subjectId, Context context) {
        if (subjectId == -1) {
            openBrowserList(com.velbevik.view.browse.GuideBrowserOnMyWayListActivity.class, -1, context);
            return;
        }
        openSubjectList(subjectId, AddSource.GUIDE, false, context);
    }

    public static void openAddToTrip(int subjectId, FragmentManager fragmentManager, FragmentActivity activity) {
        ItemDialogs.show(subjectId, fragmentManager);
    }

    public static void openPoiPicker(int poiId, int selectedPoiId, int count, Activity activity, boolean selectionEnabled,
                                     boolean hasSelection, int requestCode, FragmentManager fragmentManager) {
        // No trip POI picker dialog is written, so nothing opens.
    }

    public static void navigateToPoi(int poiId, int startPoiId, String title, Activity activity, boolean tripHasPoi,
                                     boolean b, int requestCode, FragmentManager fragmentManager) {
        StartPointDialog.show(poiId, startPoiId, title, tripHasPoi, fragmentManager);
    }

    /**
     * AddPoiDialog for a private place; gridOption is the title resource (R.string.Private_Place).
     */
    public static void showPlaceDialog(int poiId, int category, int subjectId, int gridOption, boolean hasAcco, FragmentManager fragmentManager) {
        AddPoiDialog.show(poiId, category, subjectId, hasAcco, gridOption, fragmentManager);
    }

    // ---------------------------------------------------------------------------------------
    // Maps
    // ---------------------------------------------------------------------------------------

    /**
     * The map screen in mode; with finish the calling screen closes behind it.
     */
    public static void openMode(MapMode mode, boolean clearTop, boolean finish, FragmentActivity activity) {
        startActivity(mapIntent(mode, activity), clearTop, activity);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * A POI, or with isPicture one of its pictures (pictureId), located on the map.
     */
    public static void showOnMap(int poiId, int pictureId, boolean isPicture, int position, MapMode mode, Activity activity) {
        Intent intent = mapIntent(mode, activity);
        intent.putExtra("ID_POI_KEY", poiId);
        intent.putExtra("ID_PICTURE", pictureId);
        intent.putExtra("is_picture", isPicture);
        intent.putExtra("c_s_picture", position);
        startActivity(intent, false, activity);
    }

    /**
     * The route to poiId from startPoint (when it is set), kept in the routing settings the map
     * reads.
     */
    public static void navigateTo(int poiId, boolean clearTop, a_2 startPoint, MapMode mode, Activity activity) {
        AppPreferences.setEndPoiId(poiId, activity);
        if (startPoint != null) {
            AppPreferences.setStartLatitude((float) startPoint.getLatitude(), activity);
            AppPreferences.setStartLongitude((float) startPoint.getLongitude(), activity);
        }
        AppPreferences.setCurrentDirection(0, activity);
        startActivity(mapIntent(mode, activity), clearTop, activity);
    }

    /**
     * The map screen for a map mode id; ids no MapMode has open nothing.
     */
    public static void navigateTo(int mapMode, List<?> poiIds, Activity activity) {
        MapMode mode = MapMode.valueOf(mapMode);
        if (mode != null) {
            startActivity(mapIntent(mode, activity), true, activity);
        }
    }

    /**
     * The itinerary map of a voyage's map row: the cruise's stops, or the voyage's destinations
     * when cruiseId is 0; online on the Google map, offline on the Skobbler one (as MapFragment
     * picks its engine).
     */
    public static void openItineraryMap(int cruiseId, Activity activity) {
        Intent intent = new Intent(activity, CursorUtils.isOnline(activity)
                ? com.velbevik.view.map.ItineraryMapActivity.class : MapViewActivity.class);
        intent.putExtra("ZDS_CRUISEID", cruiseId);
        startActivity(intent, false, activity);
    }

    /**
     * The position picker at the given center and zoom; the result comes back under request 304.
     */
    public static void openLocateMap(double latitude, double longitude, int zoom, int position, MapMode mode, Fragment owner) {
        Intent intent = new Intent(owner.getContext(), LocateOnMapActivity.class);
        intent.putExtra("center_latitude_key", latitude);
        intent.putExtra("center_longitude_key", longitude);
        intent.putExtra("com.velbevik.osm.views.zoom", zoom);
        intent.putExtra("MODE_KEY", mode.toString());
        intent.putExtra("c_s_picture", position);
        owner.startActivityForResult(intent, 304);
    }

    private static Intent mapIntent(MapMode mode, Context context) {
        Intent intent = new Intent(context, MapViewActivity.class);
        intent.putExtra(MapViewActivity.EXTRA_MODE, mode.id);
        return intent;
    }
}
