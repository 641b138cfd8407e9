/*
 * Shows the journal entry list with pull-to-refresh, sticky section headers and a floating menu
 * for adding videos, photos, album pictures, notes and check-ins. loadJournalData queries guide
 * and journal state in the background. Through showLoadResult it then stops the spinner, updates
 * the empty state and the menu, and asks the view model for entries, which come back via
 * EntriesObserver into the adapter. Picked or captured media return through onActivityResult to
 * import tasks that finish in handleImportResult. Sync broadcasts are received only between
 * onResume and onPause, and view fields are nulled in onDestroy, so callbacks check them or
 * isActivityGone before touching the UI.
 */
package com.velbevik.view.fragment.journal.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.OfflineManager;
import com.velbevik.offline.export.ExportJournalTask;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.BaseSubjectListFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.velbevik.view.fragment.journal.JournalVideoActivity;
import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.journal.list.dialog.EntryDetailDialog;
import com.velbevik.view.fragment.journal.list.dialog.JournalSyncDialog;
import com.velbevik.view.fragment.journal.album.AlbumDialogFragment;
import com.velbevik.view.fragment.journal.album.gallery.callback.AlbumCallbacks;
import com.velbevik.view.fragment.journal.list.dialog.album.EntryDialogFragment;
import com.velbevik.view.fragment.journal.list.viewmodel.JournalViewModel;
import com.velbevik.view.fragment.picture.EditNoteFragment;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.velbevik.view.guide.GuideListDialog;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class JournalListFragment extends BaseMtripFragment implements PictureFragment.DeleteCallback, RefreshRequestListener, AlbumCallbacks.Listener, JournalSyncDialog.DismissListener, GuideListDialog.OnGuideItemSelectedListener, EditNoteFragment.OnNoteSavedListener {


 // part of EDIT mode
    public final void setEditMode(boolean editMode) {
        // The flag drives the view model query, the menu's visibility and whether rows open videos
        // and albums, so the list is reloaded right after it changes.
        this.editMode = editMode;
        loadJournalData();
    }

    /**
     * Without a connection the spinner is stopped at once. A logged-out user gets the login
     * selection instead. Otherwise ConnectionCheckTask decides between the sync dialog and a full
     * load.
     */
    void refreshFromSwipe() {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        if (!activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (AppPreferences.isLoggedIn(getContext())) {
            TaskRunner.execute(new ConnectionCheckTask(this));
        } else {
            refreshLayout.setRefreshing(false);
            LoginSelectionDialog.showLoginSelection(53, 53, getSafeFragmentManager());
        }
    }

    /**
     * Connectivity is checked again here because ConnectionCheckTask calls this after its
     * background query. refreshLayout may already be null after onDestroy, hence the guard.
     */
    void checkConnectionAndLoad() {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();

        if (!activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            if (refreshLayout!= null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        loadJournalData();
    }

    /**
     * Finishes both import tasks on the main thread. A non-null location is reported upward
     * through onPhotoSelected and the list reloads; null shows a toast only when showErrors is
     * set. Exceptions are logged and not rethrown. Progress code 145, shown in the tasks'
     * onPrepare, is hidden in finally, but not when the activity is already gone.
     */
    void handleImportResult(TripLocation result, boolean showErrors) {
        if (isActivityGone()) {
            return;
        }

        try {
            if (result != null) {
                onPhotoSelected(result.sourceId, showErrors);
                loadJournalData();
            } else if (showErrors) {
                ToastUtils.show(R.string
                                .An_error_occurred_while_importing_the_picture___Please_try_again__,
                     getActivity());
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            ((BaseMtripActivity) getActivity()).hideProgress(145);
        }
    }

    /**
     * Updates that arrive with no list view, no data or no activity are dropped. After the list is
     * submitted, the decorations are invalidated so StickyHeaderDecoration recomputes section
     * starts against the new entries.
     */
    void onEntriesChanged(JournalAdapter adapter, ArrayList result) {
        if (recyclerView == null) {
            return;
        }
        if (result == null) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        adapter.journalEntries.submitList(result, null);
        recyclerView.invalidateItemDecorations();
    }

    /**
     * Each action has both a title view and a layout, and both ids lead to the same action.
     */
    void handleFabClick(View v) {
        switch (v.getId()) {
            case R.id.fabTakeVideoTitleTV:
            case R.id.fabTakeVideoLL: {
                // The video picker opens only when both guards return non-null. It allows several
                // videos, and its result returns with request code 8181, which onActivityResult
                // imports as video.
                if (ArgumentKeys.getPermissionGuard(this) != null && LocationAccess.getInstance(this) != null) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("video/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ArgumentKeys.startActivityForResult(intent, 8181, this);
                }

            }
            break;

            case R.id.fabTakePhotoTitleTV:
            case R.id.fabTakePhotoLL: {
                // Request code 84 is matched in onActivityResult, which reads the photo URI from
                // CursorUtils instead of the result intent.
                Navigator.takePhoto(84, (LifecycleOwner) this);
            }
            break;

            case R.id.fabFromAlbumTitleTV:
            case R.id.fabFromAlbumLL: {
                Navigator.pickImage(true, this);
            }
            break;

            case R.id.fabWriteNoteTitleTV:
            case R.id.fabWriteNoteLL: {
                // Saving in the editor comes back through onNoteSaved.
                EditNoteFragment.showEditor(getChildFragmentManager(), null, true);
            }
            break;

            case R.id.fabCheckInTitleTV:
            case R.id.fabCheckInLL: {
                AppSettings.reset();
                BaseSubjectListFragment.show(getChildFragmentManager());
                break;
            }

        }
    }

    /** A new note from "Write a note" (no file name) becomes a note entry (type 2) of the main journal. */
    @Override
    public final void onNoteSaved(final String fileName, final String note, final long date) {
        // The entry is saved off the main thread; the list reloads whatever saveEntry returns, as
        // long as the activity is still there.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                TripLocation entry = new TripLocation(2, Journal.loadMainJournal(true, helper).idLocal);
                entry.notes = note;
                entry.createdAt = date;
                return JournalQueries.saveEntry(entry, true, true, helper);
            }

            @Override
            public void onResult(Object result) {
                if (!isActivityGone()) {
                    loadJournalData();
                }
            }
        });
    }

    @Override
    public final void onDeleted() {
        // On delete only the entries are reloaded, not the guide or sync state.
        updateEntries();
    }

    /**
     * Every entry reload goes through the view model with the current edit mode, and the results
     * arrive in EntriesObserver.
     */
    private void updateEntries() {
        viewModel.loadEntries(editMode);
    }

    /**
     * Result of the background state query. In loadJournalData, syncRequired holds whether entries
     * exist and canUpload whether syncing applies. Both load paths call showLoadResult with false
     * for sync, so from here only syncReceiver can lead to requestRefresh.
     */
    static final class LoadResult {
        final boolean guideAvailable;
        final boolean syncRequired;
        final boolean canUpload;

        private LoadResult(boolean guideAvailable, boolean syncRequired, boolean canUpload) {
            this.guideAvailable = guideAvailable;
            this.syncRequired = syncRequired;
            this.canUpload = canUpload;
        }
    }

    /**
     * onPrepare turns the spinner on, compute reads the flags, and onResult shows them and updates
     * the rating; showLoadResult turns the spinner off again.
     */
    public final void loadJournalData() {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public void onPrepare() {
                if (isActivityGone()) {
                    return;
                }
                if (refreshLayout!= null)
                    refreshLayout.setRefreshing(true);
            }

            @Override
            public Object compute() throws Exception {
                DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                Context ctx = getContext();
                // Syncing applies when some journal is syncable, or when at least one journal
                // exists and auto-sync is on. For example, no syncable journal, two journals and
                // auto-sync on give true.
                final boolean isSync = Journal.hasSyncableJournal(ctx)
                        || (Journal.countJournals(helper) > 0
                        && AppPreferences.isAutoSyncJournal(ctx));
                return new LoadResult(GuideQueries.hasAppGuide(helper),
                                      Journal.hasEntries(helper),
                                      isSync);
            }

            @Override
            public void onResult(Object result) {
                LoadResult load = (LoadResult) result;
                if (isActivityGone()) {
                    return;
                }
                if (load != null) {
                    showLoadResult(load.guideAvailable, false);
                    // The rating helper receives canUpload; this is the only use of that flag in
                    // this path.
                    RatingHelper.updateRating(0, true, load.canUpload, getContext());
                }
            }
        });
    }

    /**
     * Applies a state query to the screen. Once the view fields are nulled it does nothing.
     * Otherwise it stops the spinner, updates the empty state, hides the menu in edit mode,
     * reloads the entries and, if syncRequired is set, asks the host to refresh.
     */
    private void showLoadResult(boolean guideAvailable, boolean syncRequired) {
        if (refreshLayout == null || shadowComponent == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        JournalMainFragment.updateEmptyState(guideAvailable, getView(), shadowComponent, getContext());
        shadowComponent.setVisibility(!editMode ? View.VISIBLE : View.GONE);
        updateEntries();
        if (syncRequired) {
            requestRefresh();
        }
    }

    @Override
    public final void requestRefresh() {
        // The parent fragment is tried first, then the activity; if neither implements
        // RefreshRequestListener, the request is dropped.
        if (getParentFragment() instanceof RefreshRequestListener) {
            ((RefreshRequestListener) getParentFragment()).requestRefresh();
        } else if (getActivity() instanceof RefreshRequestListener) {
            ((RefreshRequestListener) getActivity()).requestRefresh();
        }
    }

    /**
     * Read once in onCreate from AppPreferences.getAccountShareId and handed to rows through
     * getGuideId.
     */
    private int guideId;
    RecyclerView recyclerView;
    private JournalViewModel viewModel;
    SwipeRefreshLayout refreshLayout;
    /**
     * Only broadcasts with this action reach syncReceiver, and only while the fragment is resumed.
     */
    private IntentFilter syncFilter = new IntentFilter("ba11.com.example.guides.alicante");
    private boolean editMode;
    /**
     * Also acts as a guard: showLoadResult skips all work while this is null.
     */
    private FabMenu shadowComponent;
    /**
     * Applies the guide and sync flags sent in a local broadcast. Missing extras count as false,
     * and a true sync flag makes showLoadResult ask the host to refresh.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityGone() || intent == null) {
                return;
            }

            boolean guideAvailable = intent.getBooleanExtra("HAS_GUIDE", false);
            boolean syncRequired = intent.getBooleanExtra("au_sync_j", false);
            showLoadResult(guideAvailable, syncRequired);
        }
    };
    /**
     * isEditMode returns the live field, so rows see a change from setEditMode without a new
     * adapter.
     */
    private RowListener adapterCallbacks = new RowListener() {
        @Override
        public final boolean isEditMode() {
            return editMode;
        }

        @Override
        public final void showAlbum(String journalIdLocal) {
            AlbumDialogFragment.show(journalIdLocal, getChildFragmentManager());
        }

        @Override
        public final void showEntryDialog(int entryCode, long textId) {
            EntryDialogFragment.show(entryCode, textId, getChildFragmentManager());
        }

        @Override
        public final void onRemove(String idLocal) {
            // The row is marked removed in the background. A null result skips the reload, while
            // true and false both reload the entries.
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                    return JournalQueries.markRemoved(idLocal, helper);
                }

                @Override
                public void onResult(Object result) {
                    Boolean success = (Boolean) result;
                    if (isActivityGone() || success == null) {
                        return;
                    }
                    updateEntries();
                }
            });
        }

        @Override
        public final void openVideo(String videoUri, String imageUri, int typeCode, int entryCode, int userId, String localId) {
            // Rows open no media while in edit mode; openAlbum follows the same rule.
            if (editMode) {
                return;
            }
            FragmentActivity context = getActivity();
            // The extras carry the local id, file names, type and entry codes and user id to
            // JournalVideoActivity.
            Intent intent = new Intent(context, JournalVideoActivity.class);
            intent.putExtra("KY_JEIDLOCAL1", localId);
            intent.putExtra("videoFileName", videoUri);
            intent.putExtra("pictureName", imageUri);
            intent.putExtra("journalIdShare", typeCode);
            intent.putExtra("entryIdShare", entryCode);
            intent.putExtra("user_id", userId);
            Navigator.startActivity(intent, false, context);
        }

        @Override
        public final void openAlbum(String albumCode) {
            if (editMode) {
                return;
            }
            EntryDetailDialog.show(albumCode, getChildFragmentManager());
        }

        @Override
        public final void onExport(String albumCode) {
            BaseMtripActivity activity = (BaseMtripActivity) getActivity();
            // Blank album codes are ignored; otherwise ExportJournalTask runs with the activity.
            if (!StringUtils.isBlank(albumCode)) {
                TaskRunner.execute(new ExportJournalTask(activity, albumCode));
            }
        }

        @Override
        public final int getGuideId() {
            return guideId;
        }

        @Override
        public final void onSyncRequest() {
            // Same gate as the swipe refresh, except that a logged-in user gets the sync dialog
            // directly, without the background syncable check.
            BaseMtripActivity parent = (BaseMtripActivity) getActivity();

            if (!parent.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }

            if (AppPreferences.isLoggedIn(getContext())) {
                JournalSyncDialog.show(getChildFragmentManager());
            } else {
                LoginSelectionDialog.showLoginSelection(53, 53,
                        getSafeFragmentManager());
            }
        }
    };

    @Override
    public final void onSyncComplete() {
        // Pulls guides through ContentSync in the background, then shows the fresh state and tells
        // the parent fragment or activity that the journal changed.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public void onPrepare() {
                if (isActivityGone()) {
                    return;
                }
                if (refreshLayout!= null)
                    refreshLayout.setRefreshing(true);
            }

            @Override
            public Object compute() throws Exception {
                Context ctx = getContext();
                DatabaseHelper helper = DatabaseHelper.getInstance(ctx);
                ContentSync.syncGuides(true, true, ctx);
                // canUpload is fixed to true here; this path does not update the rating.
                return new LoadResult(GuideQueries.hasAppGuide(helper),
                                      Journal.hasEntries(helper),
                                      true);
            }

            @Override
            public void onResult(Object result) {
                LoadResult load = (LoadResult) result;
                if (isActivityGone()) {
                    return;
                }
                if (load != null) {
                    showLoadResult(load.guideAvailable, false);
                    notifyJournalChanged();
                }
            }
        });
    }

    void notifyJournalChanged() {
        // Same forwarding order as requestRefresh: parent fragment first, then activity, else
        // nothing.
        if (getParentFragment() instanceof JournalMainFragment.OnJournalChangedListener) {
            ((JournalMainFragment.OnJournalChangedListener) getParentFragment()).onJournalChanged();
        } else if (getActivity() instanceof JournalMainFragment.OnJournalChangedListener) {
            ((JournalMainFragment.OnJournalChangedListener) getActivity()).onJournalChanged();
        }
    }

    @Override
    public final void onGuideItemSelected(int purposeCode, String sku) {
        // Only the Check_In purpose is handled; any other code is ignored.
        if (purposeCode == R.string.Check_In) {
            AppSession.setSessionKey(sku, getContext());
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    // The selection is stored and the settings reloaded before the offline state
                    // for that sku is computed.
                    Context ctx = getContext();
                    DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                    GuideQueries.updateSelection(sku, helper);
                    AppSettings.getInstance(ctx).refresh(ctx);
                    DatabaseHelper.getInstance(getContext());
                    AppSettings.reset();
                    return OfflineManager.computeDownloadStatus(sku, false, -1, false, false, ctx);
                }

                @Override
                public void onResult(Object result) {
                    OfflineState state = (OfflineState) result;
                    if (isActivityGone()) {
                        return;
                    }

                    // A complete guide opens the subject list. An incomplete one that needs no
                    // data starts the download and also opens the list. One that needs data only
                    // starts the download. A null state does nothing.
                    if (state != null && (state.isComplete() || !state.isDataRequired())) {
                        if (!state.isComplete()) {
                            OfflineManager.startDownloadService(state.guideId, false, -1, false, (BaseMtripActivity) getActivity());
                        }
                        BaseSubjectListFragment.show(getChildFragmentManager());
                    } else if (state != null) {
                        OfflineManager.startDownloadService(state.guideId, false, -1, false, (BaseMtripActivity) getActivity());
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.journal_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);
        // Order matters here. recyclerView must be set before the sticky decoration's callback
        // reads it. The adapter must exist before the observer that feeds it. shadowComponent is
        // created before loadJournalData because showLoadResult returns early while it is null.
        refreshLayout = v.findViewById(R.id.swiperefresh);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
        refreshLayout.setColorSchemeResources(R.color.mainColor);
        refreshLayout.setOnRefreshListener(new JournalRefreshListener(this));
        refreshLayout.setDistanceToTriggerSync(ViewDimens.SYNC_TRIGGER_DISTANCE);

        // setup recycler
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());

        // A negative index appends the decoration; header titles and positions come from
        // JournalSectionCallback.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(getContext(),
                                                  (int) getResources().getDimension(R.dimen.dip_margin_left_nav),
                                                  new JournalSectionCallback(this)), -1);
        // setup VM
        viewModel = ViewModelProviders.of(this, null).get(JournalViewModel.class);

        // Observing with the view's lifecycle owner stops updates once the view is destroyed, even
        // while the fragment itself lives on.
        final JournalAdapter adapter = new JournalAdapter(adapterCallbacks);

        // observe the journal entries
        viewModel.entries.observe(getViewLifecycleOwner(), new EntriesObserver(this, adapter));

        recyclerView.setAdapter(adapter);

        shadowComponent = new FabMenu(v.findViewById(R.id.shadowView), v, getContext());
        shadowComponent.actionListener = new FabClickListener(this);
        loadJournalData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts sent while the fragment is paused
        // are missed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, syncFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // 81 imports pictures and 8181 imports videos from the result intent; both may carry
            // several items.
            case 81:
                importIntent(data, true);
                break;
            case 84: {
                // The photo URI comes from CursorUtils, not from the result intent.
                Uri u = CursorUtils.getPhotoUri(getContext());
                TaskRunner.execute(new UriImportTask(this, u));
            }
            break;
            case 8181:
                importIntent(data, false);
                break;

        }
    }

    private void importIntent(final Intent data, boolean isPicture) {
        // Import errors are always shown for picker results.
        TaskRunner.execute(new ImportIntentTask(this, isPicture, data, true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, edit mode stays false.
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean("isEditMode");
        }
        guideId = AppPreferences.getAccountShareId(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the view fields makes later background callbacks skip UI work through their null
        // checks; shadowComponent is released before it is dropped.
        refreshLayout = null;
        if (shadowComponent != null) {
            shadowComponent.release();
            shadowComponent = null;
        }
        adapterCallbacks = null;
        recyclerView = null;
    }

    @Override
    public final void onPhotoSelected(String newCode, boolean isPicture) {
        // The parent fragment is tried first, then the activity; if neither implements
        // AlbumCallbacks.Listener, the call is dropped.
        if (getParentFragment() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getParentFragment()).onPhotoSelected(newCode, isPicture);
        } else if (getActivity() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getActivity()).onPhotoSelected(newCode, isPicture);
        }
    }

    public interface SyncCompleteListener {
        void onSyncComplete();
    }
}
