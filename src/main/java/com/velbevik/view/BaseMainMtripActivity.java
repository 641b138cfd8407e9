/*
 * Provides the shared base for the app's main screens by turning numeric broadcast and event codes
 * into actions: cancelling notifications, opening point dialogs, reporting errors, opening store
 * or settings pages and asking for location. Work triggered by callbacks is posted through
 * messageHandler, and the posting helpers do nothing once the screen is finishing or destroyed.
 * onCreate stores the application context in a static field for ensureInitialized, and on a fresh
 * start it replays a push-notification payload into handleEvent. Connectivity and Play Services
 * checks gate checkPlayServicesAndStart, and cancelling the Play Services error dialog comes back
 * through onActivityResult with request code 1001.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.api.FirebaseTokenApi;
import com.velbevik.Navigator;
import com.velbevik.database.PoiQueries;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.offline.ActivityHandler;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.HelpScreen;
import com.velbevik.offline.location.LocationRequestManager;
import com.velbevik.offline.permissions.LocationPermissions;
import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.riskalert.RiskAlertDialogFragment;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.guide.DialogListener;
import com.velbevik.view.fragment.guide.selection.CategoryFilterDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListDialogFragment;
import com.runawaytrips.guides.alicante.R;
import org.json.JSONObject;

public abstract class BaseMainMtripActivity extends BaseInAppActivity
        implements LocationRequestManager.Listener, DialogListener {
    /**
     * Posts UI messages back to this screen; onDestroy empties its activity reference and sets it
     * to null, and the posting helpers check for that null.
     */
    public ActivityHandler messageHandler;
    /**
     * Filled lazily by getSessionHelper and cleared in onDestroy.
     */
    protected AppPreferences sessionHelper;
    /**
     * Holds the application context rather than the screen, so keeping it static does not keep a
     * destroyed screen in memory; it is null until the first onCreate, and until then
     * ensureInitialized does nothing.
     */
    private static Context appContext;

    /**
     * Loads the process-wide settings and session once a screen has been created; background
     * loaders call it before reading them.
     */
    public static void ensureInitialized() {
        // Reads the static field once into a local, so the null check and both init calls see the
        // same value.
        Context context = appContext;
        if (context != null) {
            AppPreferences.getInstance(context);
            AppSession.init(context);
        }
    }

    /**
     * Requests one location fix under request id 786 and opens a directions URL from that fix to
     * destination, labelled with name. The search start is sent to the screen as message 145 and
     * the search finish as message 346 carrying arg1 145; the URL is skipped if the screen has
     * begun finishing in the meantime.
     */
    public static void shareLocation(final BaseMainMtripActivity activity, Location destination, final String name) {
        LocationAccess.requestLocation(786, true, false, true, false, new LocationService.Callback() {
            @Override
            public final void onLocationChanged(Location location) {
            }

            @Override
            public final void onSearchStarted() {
                activity.postEmptyMessage(145);
            }

            @Override
            public final void onSearchFinished() {
                activity.postMessageWithArg(145);
            }

            @Override
            public final void onSuccess(Object value) {
                // The callback delivers an untyped value, which is cast here, so the location
                // service must hand a Location to onSuccess.
                Location location = (Location) value;
                if (!activity.isFinishing()) {
                    Navigator.openUrl(PoiQueries.buildDirectionsUrl(location, destination, name), activity);
                }
            }
        }, activity);
    }

    /**
     * The handler is created at construction, so messages can be posted even before onCreate runs.
     */
    public BaseMainMtripActivity() {
        this.messageHandler = new ActivityHandler(this);
    }

    /**
     * Sends an empty message whose what is the given code; it is dropped when the handler is gone
     * or the screen is finishing.
     */
    public final void postEmptyMessage(int what) {
        if (this.messageHandler != null && !isFinishing()) {
            this.messageHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Wraps the value as arg1 of a message with what 346; for example, postMessageWithArg(145)
     * sends what 346 with arg1 145. It is dropped under the same conditions as postEmptyMessage.
     */
    public final void postMessageWithArg(int arg1) {
        if (!(isFinishing() || this.messageHandler == null)) {
            Message msg = new Message();
            msg.arg1 = arg1;
            msg.what = 346;
            this.messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handles the result first, then every permission result is handed to
        // SetupHelper.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SetupHelper.handlePermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onLocationError(int reqId, Location loc) {
    }

    /**
     * Only request 783 is answered: an unavailable location posts message 145, and a denied one
     * posts what 346 with arg1 145, the same pair that location searches send when they start and
     * finish.
     */
    @Override
    public void onLocationUnavailable(int reqId) {
        if (reqId == 783) {
            postEmptyMessage(145);
        }
    }

    @Override
    public void onLocationDenied(int reqId) {
        if (reqId == 783) {
            postMessageWithArg(145);
        }
    }

    @Override
    public void onLocationUpdate(int reqId, Location loc) {
    }

    @Override
    public void onStatusChanged(int i) {
    }

    /**
     * Passes the code to the shared LocationRequestManager, with this screen as the listener.
     */
    @Override
    public void dispatchAction(int broadcastCode) {
        LocationRequestManager.getInstance().dispatch(broadcastCode, this);
    }

    @Override
    public void onCancel(int broadcastCode) {
        LocationRequestManager.getInstance();
    }

    /**
     * Maps a broadcast code to its action in one if-else chain, so each code runs at most one
     * branch and unmatched codes are ignored. For notification codes this only cancels or clears
     * the notification; handleEvent does the follow-up work for some of the same codes.
     */
    @Override
    public void onBroadcast(int broadcastCode, String data, Object info) {
        if (broadcastCode == 734522534 || broadcastCode == 230894) {
            if (info instanceof Intent) {
                // The notification id defaults to -1 when the extra is absent, and only positive
                // ids are cancelled.
                int nId = ((Intent) info).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nId > 0) {
                    NotificationBuilder.cancelNotification(nId, getApplicationContext());
                }
            }
        } else if (broadcastCode == 1254535) {
            onInit();
        } else if (broadcastCode == 54763 || broadcastCode == 890345 || broadcastCode == 171255) {
            NotificationBuilder.clearNotification(data, getApplicationContext());
        } else if (broadcastCode == 2110) {
            Context cx = getApplicationContext();
            // Builds the report from the optional data and the code. For example, data "timeout"
            // with code 2110 and guide 7 gives "timeout\n2110__7", and empty data gives "2110__7".
            StringBuilder err = new StringBuilder(StringUtils.isEmpty(data) ? "" : data + "\n").append(broadcastCode);
            // Each branch that reads AppSession.guideId calls AppSession.init first, so the value
            // is loaded even if nothing has initialised the session yet.
            AppSession.init(cx);
            Navigator.reportError(err.append("__").append(AppSession.guideId).toString(), (Activity) this);
        } else if (broadcastCode == R.string.An_error_has_occured__please_try_later || broadcastCode == 2111) {
            AppSession.init(getApplicationContext());
            Navigator.reportError(broadcastCode + "__" + AppSession.guideId, (Activity) this);
        } else if (broadcastCode == R.string.error_installing_provider) {
            AppSession.init(getApplicationContext());
            Navigator.reportError(broadcastCode + "__" + AppSession.guideId + "\n Device is not secure against SSL exploit ", (Activity) this);
        } else if (broadcastCode == 14455) {
            try {
                // Builds a mail intent whose subject is the localized guide label plus the guide
                // id and whose body is data; any failure, such as no app able to handle it, is
                // swallowed.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@travel-guide.example", null));
                String string = getString(R.string.Guide);
                AppSession.init(getApplicationContext());
                intent.putExtra(Intent.EXTRA_SUBJECT, string + " " + AppSession.guideId);
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
            } catch (Exception e3) {
            }
        } else if (broadcastCode == 94) {
            closeWithoutResult();
        } else if (broadcastCode != 344) {
            if (broadcastCode == 2222) {
                Context cx2 = getApplicationContext();
                AppSession.init(cx2);
                // Resolves a product identifier for the current guide and starts the Play Services
                // check, which first requires an Internet connection.
                checkPlayServicesAndStart(AppSession.resolveSku(AppSession.guideId, cx2), true);
            } else if (broadcastCode == 14778 || broadcastCode == 14887) {
                // Both codes lead to a location-permission request; 14778 is also the id given to
                // the offline dialog built by sendDialogMessage.
                LocationPermissions.request((androidx.lifecycle.LifecycleOwner) this);
            } else if (broadcastCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
                CategoryFilterDialog.showDialog(getSupportFragmentManager());
            } else if (broadcastCode == 9381 || broadcastCode == 9382) {
                try {
                    AppSession.init(getApplicationContext());
                    Navigator.reportError(broadcastCode + "__" + AppSession.guideId, (Activity) this);
                } catch (Exception e22) {
                    ErrorLogger.log(e22, false);
                }
            }
        } else {
            try {
                // Uses 344 as the request code, so when the settings screen returns,
                // onActivityResult forwards the result to LocationRequestManager.
                startActivityForResult(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), broadcastCode);
            } catch (Exception e2222) {
                ErrorLogger.log(e2222, false);
            }
        }
    }

    @Override
    public void forwardEvent(int broadcastCode, String data, Object info) {
        // Forwards only the code and the data to SetupHelper; info is not passed on.
        SetupHelper.forward(broadcastCode, data, this);
    }

    /**
     * Runs the follow-up action for an event code. The two reminder codes cancel their
     * notification and route from the current fix to the location in the intent, under request ids
     * 774 and 785. Codes 54763 and 890345 skip the middle block and reach the final branch, which
     * reads a JSON payload. Every other code not matched earlier goes to SetupHelper.handle before
     * its own action runs.
     */
    @Override
    public void handleEvent(int broadcastCode, String data, Object info) {
        if (broadcastCode == R.string.It_s_time_to_head_back_to_your_saved_location__) {
            if (info instanceof Intent) {
                Intent intent = (Intent) info;
                int nId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nId > 0) {
                    NotificationBuilder.cancelNotification(nId, getApplicationContext());
                }
                shareIntentLocation(774, this, intent);
            }
        } else if (broadcastCode == R.string.It_s_time_to_head_back_to_your_ship__) {
            if (info instanceof Intent) {
                Intent intent2 = (Intent) info;
                int notifId = intent2.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (notifId > 0) {
                    NotificationBuilder.cancelNotification(notifId, getApplicationContext());
                }
                shareIntentLocation(785, this, intent2);
            }
        } else if (broadcastCode == 734522534) {
            if (info instanceof Intent) {
                Intent intent3 = (Intent) info;
                int nIdForView = intent3.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nIdForView > 0) {
                    NotificationBuilder.cancelNotification(nIdForView, getApplicationContext());
                }
                // Hands the notification intent to EventVisitReceiver, which opens what it points
                // at.
                EventVisitReceiver.showViewIntent(this, intent3);
            }
        } else if (broadcastCode == R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__) {
            UserReviewListDialogFragment.showDialog(getSupportFragmentManager());
        } else if (broadcastCode == 1254535) {
            // Opens this app's own store page, then closes the screen.
            Navigator.openUrl("market://details?id=" + getPackageName(), this);
            finish();
        } else if (broadcastCode == 230894) {
            if (!StringUtils.isEmpty(data)) {
                try {
                    if (info instanceof Intent) {
                        int idWrap = ((Intent) info).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                        if (idWrap > 0) {
                            NotificationBuilder.cancelNotification(idWrap, getApplicationContext());
                        }
                    }
                    if (data.startsWith("mtrip://poi/")) {
                        PoiDialogFragment.openPoiDialogFromKey(data, 61000, this);
                    } else if (CursorUtils.isOpenableUrl(data)) {
                        CursorUtils.openUrl(data, this, -1, true, true, true);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
        } else if (broadcastCode != 54763 && broadcastCode != 890345) {
            // SetupHelper sees the code first; this screen then runs its own action for it.
            SetupHelper.handle(broadcastCode, data, this);
            if (broadcastCode == 38) {
                if (!StringUtils.isEmpty(data)) {
                    // data must be a decimal integer string, because a non-numeric value makes
                    // Integer.valueOf throw, and nothing here catches it.
                    PoiDialogFragment.showPoiDialogByMode(61000, Integer.valueOf(data).intValue(), -1, false, 0, getSupportFragmentManager());
                }
            } else if (broadcastCode == 94) {
                cancelAndFinish();
            } else if (broadcastCode == 324) {
                // Opens the system uninstall screen for this package, then closes.
                ArgumentKeys.launch(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()), this);
                finish();
            } else if (broadcastCode == 344) {
                onAfterSetup();
            } else if (broadcastCode == 560) {
                resetSession();
            } else if (broadcastCode == 14455) {
                onReady();
            } else if (broadcastCode == 14778) {
                openHelp();
            } else if (broadcastCode == 14887) {
                onRetry();
            } else if (broadcastCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
                CategoryFilterDialog.showDialog(getSupportFragmentManager());
            } else if (broadcastCode == R.string.Link_will_be_opened_in_STRING__) {
                Navigator.openUrl(data, this);
            } else if (broadcastCode == 9381) {
                Navigator.openUrl("market://details?id=" + getPackageName(), this);
                finish();
            } else if (broadcastCode == 9382) {
                onReady();
            }
        } else if (!StringUtils.isEmpty(data)) {
            try {
                NotificationBuilder.clearNotification(data, getApplicationContext());
                // optString returns an empty string for a missing key, so url is never null; a
                // payload without url matches none of the link branches, and malformed JSON throws
                // and is logged.
                String url = new JSONObject(data).optString("url");
                // A risk alert message (NotificationMessage's risk_alert) carries the alert itself.
                String riskAlert = new JSONObject(data).optString("risk_alert");
                // A non-empty risk_alert takes precedence, so a payload holding both risk_alert
                // and a url shows only the alert dialog.
                if (!StringUtils.isEmpty(riskAlert)) {
                    RiskAlertDialogFragment.show(riskAlert, getSupportFragmentManager(), this);
                } else if (url.startsWith("mtrip://poi/")) {
                    PoiDialogFragment.openPoiDialogFromKey(url, 61000, this);
                } else if (CursorUtils.isOpenableUrl(url)) {
                    CursorUtils.openUrl(url, this, -1, true, true, false);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
    }

    /**
     * Works like shareLocation, except the destination comes from the intent's
     * BRODCAST_INFO_INTENT extra and the route is shown through Navigator.showDirections under the
     * given request id.
     */
    private static void shareIntentLocation(final int reqId, BaseMainMtripActivity activity, Intent data) {
        // Copied into final locals so the anonymous callback can capture them.
        final BaseMainMtripActivity baseMainMtripActivity = activity;
        final Intent intent = data;
        LocationAccess.requestLocation(reqId, true, false, true, false, new LocationService.Callback() {
            @Override
            public final void onLocationChanged(Location location) {
            }

            @Override
            public final void onSearchStarted() {
                baseMainMtripActivity.postEmptyMessage(145);
            }

            @Override
            public final void onSearchFinished() {
                baseMainMtripActivity.postMessageWithArg(145);
            }

            @Override
            public final void onSuccess(Object value) {
                Location myPosition = (Location) value;
                if (!baseMainMtripActivity.isFinishing()) {
                    Navigator.showDirections(new org.mapsforge.a.a.a_2(myPosition), new org.mapsforge.a.a.a_2(intent.getStringExtra("BRODCAST_INFO_INTENT")), reqId, baseMainMtripActivity);
                }
            }
        }, activity);
    }

    /**
     * Restarts the download service; handleEvent calls this for code 560.
     */
    public void resetSession() {
        DownloadService.start(getApplicationContext(), true);
    }

    public void onSetupDone() {
    }

    /**
     * Empty hooks for subclasses to override. handleEvent calls onAfterSetup for 344, onReady for
     * 14455 and 9382, and onRetry for 14887; onBroadcast calls onInit for 1254535.
     */
    public void onAfterSetup() {
    }

    public void onReady() {
    }

    public void onRetry() {
    }

    protected void onInit() {
    }

    /**
     * Finishes with RESULT_CANCELED, so a caller that started this screen for a result sees a
     * cancellation; handleEvent uses it for code 94, and onBroadcast uses closeWithoutResult for
     * the same code.
     */
    public void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void openHelp() {
        HelpScreen.open(this);
    }

    public void closeWithoutResult() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean checkInternetConnection() {
        return ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * Returns true when online. Otherwise it queues the try-again dialog through the handler and
     * returns false, so callers must stop on false.
     */
    public final boolean ensureConnected(int errorMsg) {
        Context applicationContext = getApplicationContext();
        if (CursorUtils.isOnline(applicationContext)) {
            return true;
        }
        showProgressDialog(ViewUtils.getCancelLabel(applicationContext), getString(R.string.try_again), getString(errorMsg));
        return false;
    }

    public final void showProgressDialog(String negative, String positive, String msg) {
        // Uses the tag loading and dialog id 14778 for every call.
        sendDialogMessage(negative, positive, msg, 14778, "loading");
    }

    /**
     * Packs the dialog texts into a Bundle on message 310289, so the handler builds the dialog
     * instead of the caller; data is left null and the dialog can be cancelled.
     */
    private void sendDialogMessage(String negative, String positive, String txt, int id, String tag) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = 310289;
        Bundle bundle = new Bundle();
        bundle.putString("btnNegativeTxt", negative);
        bundle.putString("btnPositiveTxt", positive);
        bundle.putString("text", txt);
        bundle.putString("data", null);
        bundle.putString("tag", tag);
        bundle.putBoolean("cancelable", true);
        bundle.putInt("id", 14778);
        msg.setData(bundle);
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Returns false when Google APIs are present. When they are missing, it shows a toast on
     * fragment screens, triggers back navigation on screens of this type, and returns true.
     */
    public static boolean checkGoogleApi(Context context) {
        if (CursorUtils.hasGoogleApi(context.getApplicationContext())) {
            return false;
        }
        if (context instanceof FragmentActivity) {
            Toast.makeText(context, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
        }
        if (context instanceof BaseMainMtripActivity) {
            ((BaseMainMtripActivity) context).onBackPressed();
        }
        return true;
    }

    public final void startLocationRequest(int reqId, boolean showDialog) {
        // Results come back through the Listener methods of this class, keyed by reqId.
        LocationRequestManager.getInstance().request(reqId, true, false, true, showDialog, this);
    }

    public final void showMessage(int resId) {
        Navigator.showMessage(getString(resId), (FragmentActivity) this);
    }

    public final void showMissingInfoDialog(int resId) {
        Navigator.showMessage(getString(R.string.Missing_informations), getString(resId), this);
    }

    public final void showDialogWithTitle(int titleResId, int messageResId) {
        Navigator.showMessage(getString(titleResId), getString(messageResId), this);
    }

    public final void showSettingsDialog(String msg) {
        // Confirm dialog id 344 links the dialog to the code that onBroadcast maps to opening the
        // storage settings.
        Navigator.showConfirmDialog(344, getString(R.string.Settings), getString(R.string.try_again), msg, null, getSupportFragmentManager());
    }

    public final void showErrorMessage(int resId) {
        Navigator.showMessage(getString(resId), (FragmentActivity) this);
    }

    /**
     * When offline, only the offline dialog appears. A null intent shows a plain message with code
     * 94; otherwise a confirm dialog with code 2110 names the file from the
     * BCD_DL_HACK_FOR_CHINESE_CARACTER extra and passes it as data, which onBroadcast puts into
     * the error report for 2110.
     */
    public final void showDownloadError(Intent intent) {
        if (checkInternetConnection()) {
            if (intent == null) {
                Navigator.showMessage(getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@travel-guide.example"), 94, this);
                return;
            }
            Navigator.showConfirmDialog(2110, getString(R.string.Contact_us), getString(R.string.try_again), getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "support@travel-guide.example"), intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        super.onActivityResult(requestCode, resultCode, intentResult);
        // Play Services error dialog was cancelled: open the Play Services store page
        if (requestCode == 1001 && resultCode == RESULT_CANCELED) {
            String theLink;
            try {
                // Checks that the Play Store package is installed; if it is missing,
                // getPackageInfo throws and the web store page is used instead.
                getPackageManager().getPackageInfo("com.android.vending", 0);
                theLink = "market://details?id=" + "com.google.android.gms";
            } catch (Exception e) {
                theLink = "https://play.google.com/store/apps/details?id=" + "com.google.android.gms";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink));
            // From Lollipop on, the store opens as a new document; older releases clear the task
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            // The 1001 result is handled here and is not passed on to LocationRequestManager.
            return;
        }
        LocationRequestManager.getInstance().onActivityResult(requestCode, intentResult, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so ensureInitialized can load settings from the moment
        // this screen starts being created.
        appContext = getApplicationContext();
        getSessionHelper();
        super.onCreate(savedInstanceState);
        // The push token goes to the server once per account and language.
        FirebaseTokenApi.sendPushToken(appContext);
        // A push message's notification opens the screen with its payload (MyFcmListenerService).
        int code = getIntent().getIntExtra("fbMode", -1);
        // Runs only on a fresh start: after recreation savedInstanceState is non-null, so the same
        // notification is not handled twice.
        if (savedInstanceState == null && (code == 54763 || code == 890345 || code == 230894)) {
            handleEvent(code, getIntent().getStringExtra("BRODCAST_INFO_INTENT"), getIntent());
        }
    }

    /**
     * Creates the preferences on first use. Once the screen is finishing it no longer creates them
     * and can return null, as it does after onDestroy.
     */
    public final AppPreferences getSessionHelper() {
        if (this.sessionHelper == null && !isFinishing()) {
            this.sessionHelper = AppPreferences.getInstance(getApplicationContext());
        }
        return this.sessionHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler's activity reference drops its link to this screen, and nulling the
        // handler makes the posting helpers do nothing from then on.
        if (this.messageHandler != null) {
            if (this.messageHandler.activityRef != null) {
                this.messageHandler.activityRef.clear();
                this.messageHandler.activityRef = null;
            }
            this.messageHandler = null;
        }
        this.sessionHelper = null;
    }

    @Override
    public final void checkPlayServicesAndStart(String s, boolean bln) {
        if (!checkInternetConnection()) {
            return;
        }
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            super.checkPlayServicesAndStart(s, bln);
        } else if (googleAPI.isUserResolvableError(result)) {
            googleAPI.showErrorDialogFragment(this, result, 1001);
        }
    }

    /**
     * Returns true only when Play Services are available. A user-fixable error shows the dialog
     * under request code 10, which onActivityResult passes on to LocationRequestManager.
     */
    protected final boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (googleAPI.isUserResolvableError(result)) {
            googleAPI.showErrorDialogFragment(this, result, 10);
        }
        return false;
    }
}
