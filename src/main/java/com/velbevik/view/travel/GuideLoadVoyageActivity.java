/*
 * Runs the voyage loading home screen. On create it binds the header, welcome and search views,
 * sizes the logo, and starts loadVoyage(true) and FabSetupTask before building the FabMenu.
 * loadVoyage reads the account's welcome name, plus the shared group's picture and name when
 * asked, in a background task, and its onResult shows either the logo or the group name along with
 * the welcome line. Callbacks from fragments and dialogs open web pages, subscription or logout
 * dialogs, or a map, or reload the welcome data. onDestroy nulls the view fields so that results
 * arriving late stop early.
 */
package com.velbevik.view.travel;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GroupInfo;
import com.velbevik.guide.ItemDetails;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.velbevik.view.fragment.subscription.SubscriptionDialog;
import com.velbevik.view.fragment.travel.LoadTravelFragment;
import com.velbevik.view.fragment.travel.TravelDialog;
import com.velbevik.view.fragment.travel.TripListFragment;
import com.velbevik.view.fragment.travel.voyage.CreateVoyageDialog;
import com.velbevik.view.fragment.travel.voyage.VoyageListeners;
import com.velbevik.view.travel.model.VoyageLoadResult;
import com.velbevik.view.web.WebNavigator;
import com.velbevik.view.web.dialog.WebDialogCallbacks;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

/**
 * Several of the implemented listener callbacks below are deliberately empty, because this screen
 * has nothing to do for them.
 */
public class GuideLoadVoyageActivity extends BaseMtripActivity implements View.OnClickListener,
        GeneralSettingsFragment.SettingsChangeListener, LoadTravelFragment.Listener, VoyageListeners.Listener,
        TravelDialog.Listener, TripListFragment.Listener, WebDialogCallbacks.Callback, WebNavigator.Listener {

    private TextView welcomeUserText;
    private ImageView headerLogo;
    private View welcomeLayout;
    private View homeButton;
    private View searchContainer;
    private View secondaryView;
    private View topBarLayout;
    /**
     * Package-private so that FabSetupTask can fill it and the static FAB helpers can reach it. It
     * is released and nulled in onDestroy.
     */
    FabMenu fabMenu;
    private TextView groupInfoNameText;

    @Override
    public final void closeScreen() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchContainer = null;
        welcomeLayout = null;
        headerLogo = null;
        welcomeUserText = null;
        homeButton = null;
        if (fabMenu != null) {
            fabMenu.release();
            fabMenu = null;
        }
        topBarLayout = null;
        secondaryView = null;
        groupInfoNameText = null;
    }

    @Override
    public final void setSearchVisible(final boolean isSearch) {
        if (isFinishing() || searchContainer == null || topBarLayout == null) {
            return;
        }
        topBarLayout.setVisibility(isSearch ? View.GONE : View.VISIBLE);
        searchContainer.setVisibility(!isSearch ? View.VISIBLE : View.GONE);

        if (!isSearch) {
            CursorUtils.hideKeyboard(this);
        }
    }

    @Override
    public final void onMessageCode(final int messageCode) {
        // Every message code is passed to BitmapBlurrer along with this activity, with no
        // filtering here.
        BitmapBlurrer.handle(messageCode, this);
    }

    @Override
    public final void onShowProgress(final int progressId) {
        switch (progressId) {
            case 788:
                postEmptyMessage(145);
                break;
            default:
                super.onShowProgress(progressId);
                break;
        }
    }

    @Override
    public final void onHideProgress(final int progressId) {
        switch (progressId) {
            case 788:
                postMessageWithArg(145);
                break;
            default:
                super.onHideProgress(progressId);
                break;
        }
    }

    @Override
    public final void handleStatusEvent(final TripAction event) {
        if (isFinishing() || event == null) {
            return;
        }
        switch (event.type) {
            case 2430981:
            case 2430982:
            case 2430983:
            case 2430985:
            case 2430989:
                if (event.isContact()) {
                    SubscriptionDialog.show(getSupportFragmentManager());
                    return;
                }
                break;
            case 2430986:
                break;
            case 2430987:
                ConfirmDialog.show(R.string.Log_out_from_account, getString(R.string.Logout),
                        getString(R.string.Cancel), getString(R.string.Log_out_from_account), null, false,
                        getSupportFragmentManager());
                return;
            default:
                return;
        }
        // This is reached only through a break from the switch, and it shows event.url with an
        // empty title.
        WebNavigator.show(event.url, "", true, getSupportFragmentManager());
    }

    /**
     * isGroup chooses whether the group logo and name are reloaded as well. The settings and
     * refresh callbacks pass false, so only the welcome line is refreshed there.
     */
    private void loadVoyage(final boolean isGroup) {

        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {

                final VoyageLoadResult taskResult = new VoyageLoadResult();

                final DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());

                // When there is no account the welcome name is not set, and onResult then hides
                // the welcome text.
                final ItemDetails session = getSessionHelper().getAccount(dbh.context);
                if (session != null)
                    taskResult.welcomeName = session.getWebsite(dbh.context);
                if (isGroup) {
                    // The group comes from the share id saved in AppPreferences. Without a
                    // matching group, only the welcome name is filled.
                    final GroupInfo group = GroupInfo.loadGroupById(AppPreferences.getAccountShareId(dbh.context), dbh);
                    if (group != null) {
                        String imgPath = FileUtils.getFileName(group.pictureUrl);
                        // An image is used when the group has a picture URL, or when a file with
                        // the name taken from that URL already exists in the images folder.
                        // imgPath is that file name.
                        if (!StringUtils.isEmpty(group.pictureUrl)
                                || (!StringUtils.isEmpty(imgPath) && new File(FileStorage.getInstance(dbh.context).getImagesFolderPath() + "/" + imgPath).exists()))
                        {
                            taskResult.imagePath = imgPath;
                            taskResult.imageUrl = group.pictureUrl;
                        }
                        // The group name travels in the errorMessage field, and onResult shows it
                        // only when there is no image path.
                        taskResult.errorMessage = group.name;
                    }
                }
                return taskResult;
            }

            @Override
            public final void onResult(final Object result1) {
                final VoyageLoadResult result = (VoyageLoadResult) result1;
                // The result can arrive after the screen started finishing, and a null result is
                // skipped as well.
                if (isFinishing() || result == null) {
                    return;
                }

                if (isGroup && groupInfoNameText != null && headerLogo != null) {
                    // Both views are hidden first, then at most one is shown again: the logo when
                    // imagePath is non-empty, otherwise the name when it is non-empty.
                    groupInfoNameText.setVisibility(View.GONE);
                    headerLogo.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(result.imagePath)) {
                        final View logo = headerLogo;
                        if (logo != null) {
                            logo.setVisibility(View.VISIBLE);
                            final ImageView logoImage = headerLogo;
                            // The file name, URL and images folder match those compute used for
                            // its existence check, so a cached copy can be used before the URL.
                            ImageLoader.loadCachedImage(result.imagePath, result.imageUrl, logoImage, FileStorage.getInstance(getApplicationContext()).getImagesFolderPath());
                        }
                    } else if (!StringUtils.isEmpty(result.errorMessage)) {
                        groupInfoNameText.setText(result.errorMessage);
                        groupInfoNameText.setVisibility(View.VISIBLE);
                    }
                }
                // The welcome part runs for both values of isGroup. welcomeUserText is checked
                // again because onDestroy may have nulled it.
                if (isFinishing() || welcomeUserText == null) {
                    return;
                }
                if (!StringUtils.isEmpty(result.welcomeName)) {
                    welcomeLayout.setVisibility(View.VISIBLE);
                    welcomeUserText.setVisibility(View.VISIBLE);
                    // Example: a welcome name of "Ana" is put into the Welcome_STRING__ format
                    // string, and the parent layout is also made visible.
                    welcomeUserText.setText(getString(R.string.Welcome_STRING__, result.welcomeName));
                } else {
                    welcomeUserText.setVisibility(View.GONE);
                }

            }
        });

    }

    @Override
    public final void onLocationUpdate(final int locationUpdateCode, final Location location) {
        switch (locationUpdateCode) {
            case 788:
                DeepLinkHandler.showMapAt(location.getLatitude(), location.getLongitude(), this);
                break;
            default:
                super.onLocationUpdate(locationUpdateCode, location);
                break;
        }
    }

    @Override
    public final void onSettingsChanged() {
        loadVoyage(false);
        final GeneralSettingsFragment.SettingsChangeListener listener = (GeneralSettingsFragment.SettingsChangeListener) getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot);
        if (listener != null) {
            listener.onSettingsChanged();
        }
    }

    @Override
    public final void onRefreshRequested() {
        // A refresh reloads the welcome name only, as the settings change does, and leaves the
        // group logo as it is.
        loadVoyage(false);
    }

    @Override
    public final void onDialogClosed() {
    }


    @Override
    public final void onDismissed() {
    }


    @Override
    public final void onHeightChanged(final int viewHeight) {
    }


    @Override
    public final void onPageClosed() {
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.homeBtn || view.getId() == R.id.menuBtn) {
            if (!StringUtils.isEmpty("")) {
                TaskRunner.execute(new BookingPageTask(this));
            } else {
                TaskRunner.execute(new ContactPageTask(this));
            }
        }
    }

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_load_voyage_activity);
        getApplicationContext();
        Analytics.trackScreen("Load travel");

        // These lookups must come right after setContentView, since every later step, including
        // the background results, uses these fields.
        searchContainer = findViewById(R.id.canBeHiddenForSearchLL);
        topBarLayout = findViewById(R.id.top_bar_layoutFL);
        homeButton = findViewById(R.id.homeBtn);
        if (StringUtils.isEmpty("")) {
            homeButton.setVisibility(View.GONE);
        } else {
            homeButton.setVisibility(View.VISIBLE);
            homeButton.setOnClickListener(this);
        }

        findViewById(R.id.settingTv).setOnClickListener(new SettingClickListener(this));

        headerLogo = (ImageView) findViewById(R.id.hearderLogoIV);
        // These three views are looked up with View.GONE passed in, and loadVoyage's onResult
        // later decides whether they show.
        groupInfoNameText = (TextView) findViewWithVisibility(R.id.groupInfoNameTV, View.GONE);

        welcomeLayout = findViewWithVisibility(R.id.parentWelcomeLL, View.GONE);
        welcomeUserText = (TextView) findViewWithVisibility(R.id.welcome_user_tv, View.GONE);

        final AppPreferences appSetting = AppPreferences.getInstance(getApplicationContext());
        // The logo height is the larger of a quarter of the screen height and 150dp in pixels.
        // Example: a 1920 px screen gives 480, 150dp at density 3 gives 450, so the height is 480.
        // The width is half the screen width.
        headerLogo.getLayoutParams().height = Math.max((int) (appSetting.screenHeight * 0.25),
                (int) CursorUtils.dpToPx(150, getResources().getDisplayMetrics()));
        headerLogo.getLayoutParams().width = appSetting.screenWidth / 2;

        // Both background tasks are started before fabMenu exists, which is why FabSetupTask's
        // onResult checks it for null.
        loadVoyage(true);
        TaskRunner.execute(new FabSetupTask(this));
        fabMenu = new FabMenu(findViewById(R.id.shadowView), findViewById(R.id.fabParentID), this);
        fabMenu.actionListener = new FabActionListener(this);
        // a picture shared to the app goes into the main journal, then the voyage home opens
        if (savedInstanceState == null && android.content.Intent.ACTION_SEND.equals(getIntent().getAction())) {
            // This runs only on a fresh create, so a recreated activity does not handle the same
            // shared stream a second time.
            TravelNavigator.openTripAfterDelay(getIntent().getParcelableExtra(android.content.Intent.EXTRA_STREAM), this);
        }
    }

    /**
     * A static helper that takes the activity explicitly and opens the settings menu dialog on its
     * fragment manager.
     */
    static void openSettings(final GuideLoadVoyageActivity activity) {
        SettingsMenuDialogFragment.show(activity.getSupportFragmentManager());
    }

    /**
     * Views belonging to the import action fall through to the screen opener below. The create
     * title or container shows the create voyage dialog, and any other view does nothing.
     */
    static void onFabActionClicked(final GuideLoadVoyageActivity activity, final View view) {
        if (view.getId() != R.id.fabImportTitleTV && view.getId() != R.id.fabImportLL) {
            if (view.getId() == R.id.fabCreateTitleTV || view.getId() == R.id.fabCreateLL) {
                CreateVoyageDialog.show(true, activity.getSupportFragmentManager());
            }
            return;
        }
        // import action; 48976 is the request code of the opened screen
        Navigator.openScreen(48976, activity);
    }
}
