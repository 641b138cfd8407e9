package com.velbevik.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.offline.OfflineManager;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.account.LoadingView;
import com.runawaytrips.guides.alicante.R;

/**
 * Base of the app's screens. onCreate applies the chosen language and then calls onCreateActivity,
 * where subclasses build their views. Back and the screens' own close buttons go through
 * closeScreen. Dialog results come back through the on...Action callbacks, whose defaults hand the
 * code to the event handling of BaseMainMtripActivity.
 */
public abstract class BaseMtripActivity extends BaseParseActivity {

    private static final int REQUEST_CAMERA_PERMISSION = 83;

    /**
     * Raised by subclasses while background work changes what the screen shows.
     */
    protected boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
    }

    /**
     * Runs once from onCreate, after the user's language has been applied.
     */
    protected void onCreateActivity(Bundle savedInstanceState) {
        AppPreferences settings = getSessionHelper();
        if (settings != null) {
            applyLocale(settings.locale, getResources(), getApplicationContext().getResources(), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = getScreenName();
        if (screenName != null) {
            Analytics.trackScreen(screenName);
        }
    }

    /**
     * Name reported to the analytics each time the screen shows; null reports nothing.
     */
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            closeScreen();
        }
    }

    /**
     * Back and close: finishes by default; screens with their own way back override it.
     */
    public void closeScreen() {
        finish();
    }

    /**
     * Rebuilds the screen, for example after the language changed or new content arrived.
     */
    public void onRefreshView() {
        recreate();
    }

    /**
     * Applies a language code to this screen and the application. With save it also becomes the
     * stored language; with refresh the screen is rebuilt in it.
     */
    public final void applyLanguage(String languageCode, boolean save, boolean refresh) {
        if (StringUtils.isEmpty(languageCode)) {
            return;
        }
        AppPreferences settings = getSessionHelper();
        if (save && settings != null) {
            settings.setLocale(languageCode);
        }
        applyLocale(CursorUtils.toLocale(languageCode), getResources(), getApplicationContext().getResources(), false);
        if (refresh) {
            onRefreshView();
        }
    }

    /**
     * Positive button of a dialog opened by this screen.
     */
    public void onDialogAction(int dialogId, String data, Object extra) {
        handleEvent(dialogId, data, extra);
    }

    /**
     * Retry button of an error dialog. 14778 is the "not connected" dialog, which retries the
     * screen's work.
     */
    public void onErrorDialogAction(int dialogId, String data, Object extra) {
        if (dialogId == 14778) {
            onRetry();
        } else {
            handleEvent(dialogId, data, extra);
        }
    }

    /**
     * Negative button of a dialog opened by this screen.
     */
    public void onDialogCancel(int dialogId, String data, Object extra) {
        onBroadcast(dialogId, data, extra);
    }

    public void onDialogDismissed(int dialogId) {
        forwardEvent(dialogId, null, null);
    }

    /**
     * A dialog's result value, keyed by the request code it was opened with.
     */
    public void onDataReceived(int requestCode, String result, Object data) {
    }

    /**
     * An entry of a popup menu was chosen.
     */
    public void onPopupAction(int action) {
    }

    /**
     * Clears the account in the background behind a progress, then rebuilds the screen.
     */
    public void logOut() {
        AppPreferences.logout(this, new LoadingView() {
            @Override
            public void show() {
                showProgress(145);
            }

            @Override
            public void hide() {
                hideProgress(145);
                if (!isFinishing()) {
                    onRefreshView();
                }
            }
        });
    }

    /**
     * True when the camera may be used; otherwise the permission is asked for and false returned.
     */
    public boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    /**
     * Sets the visibility of the view with this id and returns it; null when there is none.
     */
    public final View findViewWithVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    /**
     * The server refused the login link.
     */
    public void onLoginRejected() {
        Navigator.showMessage(getString(R.string.Whoops__),
                getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__),
                this);
    }

    /**
     * A download broadcast asks for the guide's data: it is fetched once a connection is there.
     */
    public final void handleIntentMessage(Intent intent) {
        if (ensureConnected(R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_)) {
            startDownload(intent);
        }
    }

    /**
     * Starts the download of the guide named in the broadcast, or of the current guide when it
     * names none.
     */
    public final void startDownload(Intent intent) {
        String guideId = intent != null ? intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER") : null;
        if (StringUtils.isEmpty(guideId)) {
            OfflineManager.startOfflineDownload(this);
        } else {
            OfflineManager.startDownloadService(guideId, false, -1, false, this);
        }
    }

    public final void showInfoMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            Navigator.showMessage(message, (FragmentActivity) this);
        }
    }

    public final void showToast(String message, boolean longDuration) {
        Toast.makeText(getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the activity is missing, finishing or destroyed.
     */
    public static boolean isActivityInvalid(FragmentActivity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
