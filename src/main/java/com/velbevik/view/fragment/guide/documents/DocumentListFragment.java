/*
 * Shows the trip's documents in a full-screen dialog fragment whose loader calls loadData to read
 * a locally stored JSON document list, then onLoadFinished hands the list to a RecyclerView adapter and
 * updates the empty view, edit button and refresh spinner. An edit mode swaps each row's open and
 * download controls for a delete control and hides the floating menu. The edit button turns it on
 * and off, and back press, swipe refresh or an empty list turn it off. New documents come from the
 * floating menu or the empty view, go through Navigator pickers, and return through
 * onActivityResult to DocumentUploader. Tapping a row builds and opens the document in the
 * background, and deleting one calls the server, rewrites the local JSON file and restarts the
 * loader. When the travel is locked, editing and adding show a travelers-only message instead.
 */
package com.velbevik.view.fragment.guide.documents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.Navigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.velbevik.view.fragment.base.PhotoDialog;
import com.velbevik.view.fragment.guide.documents.model.DocumentItem;
import com.velbevik.view.travel.TravelNavigator;
import com.velbevik.view.travel.document.DocumentBuilder;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentListFragment extends BaseListFragment implements DocumentUploader.SourceListener, PhotoDialog.Listener {

    private SwipeRefreshLayout swipeRefresh;
    private TextView editButton;
    private View backButton, emptyView;
    private FabMenu fabMenu;

    private static final Object DOCUMENT_FILE_LOCK = new Object();

    /**
     * Read from the "isLockedTravel" argument in onCreate; also checked by DocumentMenuListener
     * before any picker opens.
     */
    boolean lockedTravel;
    /**
     * Read by the adapter on every bind, so it must only change through setEditMode, which forces
     * a rebind.
     */
    boolean editMode;

    @Override
    public final RecyclerView.Adapter createAdapter(Object o) {
        return new DocumentAdapter((ArrayList<DocumentItem>)o);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList<DocumentItem> documents = (ArrayList) data;

        super.onLoadFinished(loader, documents);

        if (isActivityGone()) {
            return;
        }

        // A null list counts as empty, so the edit button is hidden and the empty view shown.
        boolean empty = documents == null || documents.size() <= 0;

        editButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

        // Leaves edit mode once the last document is gone, so the back button and floating menu
        // come back.
        if(this.editMode && empty) {
            setEditMode(false);
        }

        // Ends the spinner started by loadDocuments or by the swipe gesture.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.document_list_layout;
    }

    @Override
    public final Object loadData() {
        return loadDocumentList();
    }

    public static void showDialog(FragmentManager fragmentManager, boolean lockedTravel) {
        // Removes any dialog already shown under the same tag, so at most one instance is on
        // screen.
        BaseDialogFragment.dismissExisting(fragmentManager, DocumentListFragment.class.getName());

        final DocumentListFragment dialog = new DocumentListFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isLockedTravel", lockedTravel);
        dialog.setArguments(bundle);

        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        dialog.show(fragmentManager, DocumentListFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or a missing key both leave the travel unlocked.
        this.lockedTravel = getArguments() != null
                && getArguments().getBoolean("isLockedTravel");
    }

    public final int getNavigationId() {
        return 33;
    }

    @Override
    public final void onSourceChosen(int source) {
        // Source codes are 0 album, 1 camera, 2 file; any other value is ignored.
        if(source == 0) {
            Navigator.pickImage(false, this);
        } else if(source == 1) {
            Navigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) this);
        } else if(source == 2) {
            Navigator.pickFile((androidx.lifecycle.LifecycleOwner) this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode == Activity.RESULT_OK) {
            // 81 and 812 deliver the chosen item's Uri in the intent, 84 a photo taken with the camera
            switch (requestCode) {
                case 81:
                case 812:
                    // A cancelled or empty picker result with no intent is dropped without opening
                    // the uploader.
                    if(intent != null) {
                        onFileSelected(intent.getData());
                    }
                    break;

                case 84:
                    // The camera result carries no data, so the photo's Uri is read back through
                    // CursorUtils.
                    onFileSelected(CursorUtils.getPhotoUri(getContext()));
                    break;
            }
        }
    }

    private void onFileSelected(Uri documentUri) {
        // The uploader is hosted in the child fragment manager, so it lives and dies with this
        // dialog.
        DocumentUploader.show(this.getChildFragmentManager(), documentUri);
    }

    @Override
    public final void onRefresh() {
        loadDocuments();
    }

    final void loadDocuments() {
        // The spinner is switched on here and only switched off in onLoadFinished when the restarted
        // loader delivers.
        swipeRefresh.setRefreshing(true);
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    // Called by the edit button listener
    final void onEditClicked() {
        // Locked travels never enter edit mode; the message is shown instead.
        if(lockedTravel) {
            TravelNavigator.showTravelersOnlyMessage(getActivity());
            return;
        }
        setEditMode(!editMode);
    }

    // Called by the empty view listener
    final void onEmptyViewClicked() {
        // The connection check runs first, so an offline user sees the connection message even on
        // a locked travel.
        if(((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            if(lockedTravel) {
                TravelNavigator.showTravelersOnlyMessage(getActivity());
                return;
            }
            PhotoDialog.show(false, true, getChildFragmentManager());
        }
    }

    // Called by the swipe refresh listener
    final void onRefreshRequested() {
        // Edit mode is dropped before reloading, so freshly bound rows show open and download
        // controls.
        setEditMode(false);
        loadDocuments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // In edit mode the first back press only leaves edit mode; a second one closes the
                // dialog.
                if(editMode) {
                    setEditMode(false);
                    return;
                }
                super.onBackPressed();
            }
        };

        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void setEditMode(boolean editMode) {
        if(editMode) {
            editButton.setText("T");
            // The back button is hidden while editing, leaving the edit button as the visible way
            // out.
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            editButton.setText(getString(R.string.edit_icon));
        }

        this.editMode = editMode;

        if(this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            // A full rebind is needed because each row's delete, open and download visibility
            // depends on editMode.
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }

        // The floating add menu is hidden while editing, so adding and deleting never overlap.
        this.fabMenu.setVisibility(!editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new BackButtonListener(this));

        editButton = (TextView) view.findViewById(R.id.editBtnTV);
        // Stays hidden until onLoadFinished learns that the list is not empty.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new EditButtonListener(this));

        emptyView = view.findViewById(R.id.noDocumentLL);
        emptyView.setOnClickListener(new EmptyViewListener(this));

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);

        // The pull distance that starts a refresh comes from the activity's layout configuration.
        swipeRefresh.setDistanceToTriggerSync(((BaseMtripActivity)getActivity()).getSessionHelper().thumbnailSize);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        this.fabMenu = new FabMenu(view.findViewById(R.id.shadowView),
                view, getContext());
        this.fabMenu.actionListener = new DocumentMenuListener(this);
        this.fabMenu.setVisibility(View.VISIBLE);
        // Each item registers both its title and its layout, and DocumentMenuListener maps either
        // id to the same action.
        this.fabMenu.addItem(view.findViewById(R.id.fabFromAlbumTitleTV),
                view.findViewById(R.id.fabFromAlbumLL));
        this.fabMenu.addItem(view.findViewById(R.id.fabTakePhotoTitleTV),
                view.findViewById(R.id.fabTakePhotoLL));
        this.fabMenu.addItem(view.findViewById(R.id.fabImportDocTitleTV),
                view.findViewById(R.id.fabImportDocLL));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        editButton = null;
        backButton = null;

        // The menu is released before the reference is dropped, and the null check lets a second
        // call pass harmlessly.
        if(fabMenu != null) {
            fabMenu.release();
            fabMenu = null;
        }

        emptyView = null;
        swipeRefresh = null;
    }

    /**
     * Returns whatever was collected before any exception, so a bad file gives an empty or partial
     * list rather than a failure.
     */
    private ArrayList<DocumentItem> loadDocumentList() {
        ArrayList<DocumentItem> items = new ArrayList<>();

        try {
            int voyageId = VoyageQueries.getMainVoyageId(DatabaseHelper.getInstance(getContext()));
            AppSettings.get();

            // The main voyage's list, as the voyage sync keeps it; the delete path reopens it
            // through each item's storageId, the same voyage id.
            String filePath = FileStorage.getInstance(getContext()).getFilePath(voyageId, false);

            File file = new File(filePath);
            if (file.exists()) {
                org.json.JSONArray array = ToastUtils.readJson(file, getContext());

                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject document = array.getJSONObject(i);

                    // Entries without "presigned_url" are skipped, so the list can be shorter than
                    // the JSON array.
                    if(document.has("presigned_url")) {
                        int documentId = document.optInt("id");
                        String cacheKey = "doc_" + documentId;
                        String remoteUrl = document.optString("presigned_url");

                        DocumentItem item = new DocumentItem(documentId);
                        item.type = DocumentItem.parseType(remoteUrl);
                        item.name = document.optString("name");
                        item.description = document.optString("description");
                        // For example, id 42 gives the cache key "doc_42", which onClick joins to
                        // baseDir to form the local file path.
                        item.cacheKey = cacheKey;
                        item.baseDir = FileStorage.getInstance(getContext()).getRootPath();
                        item.url = remoteUrl;
                        item.storageId = voyageId;
                        // Holds the index in the raw JSON array, not in the filtered list;
                        // deletion matches the array entry by its id instead.
                        item.position = i;
                        item.creatorId = document.optInt("creator_id");

                        items.add(item);
                    }

                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return items;
    }

    protected final class DocumentAdapter extends RecyclerView.Adapter {
        private final ArrayList<DocumentItem> documents;

        private DocumentAdapter(ArrayList<DocumentItem> documents) {
            this.documents = documents;
        }

        @Override
        public final DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DocumentViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guide_voyage_documents_description, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DocumentViewHolder viewHolder = (DocumentViewHolder) holder;

            DocumentItem document = getDocument(position);
            viewHolder.document = document;

            String description = document.description;
            String name = document.name;

            if (!StringUtils.isEmpty(description)) {
                viewHolder.descriptionView.setVisibility(View.VISIBLE);
                viewHolder.descriptionView.setText(description);
            } else {
                viewHolder.descriptionView.setVisibility(View.GONE);
                viewHolder.descriptionView.setText("");
            }

            if(!StringUtils.isEmpty(name)) {
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setText(name);
            } else {
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.nameView.setText("");
            }

            // Delete appears only in edit mode, for a logged-in account that created the document
            // and for a positive server id.
            viewHolder.deleteButton.setVisibility(viewHolder.ownerId > 0
                    && document.creatorId == viewHolder.ownerId
                    && document.id > 0
                    && editMode ? View.VISIBLE : View.GONE);
            viewHolder.openView.setVisibility(editMode ? View.GONE : View.VISIBLE);
            viewHolder.downloadButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        }

        @Override
        public final int getItemViewType(int position) {
            return 1;
        }

        /**
         * Stable ids come from the document id; past the list's end getDocument returns null and
         * the default id is used.
         */
        @Override
        public final long getItemId(int position) {
            DocumentItem holder = getDocument(position);
            if(holder != null) {
                return holder.id;
            }
            return super.getItemId(position);
        }

        @Override
        public final int getItemCount() {
            return documents != null? documents.size():0;
        }

        private DocumentItem getDocument(int position) {
            // Positions at or past the end and a null list give null instead of throwing.
            return documents != null && position < documents.size()? documents
                    .get(position):null;
        }
    }

    final class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView descriptionView;
        public final TextView nameView;
        final View openView;
        private final View deleteView;
        final WaitingButton deleteButton;
        final WaitingButton downloadButton;

        public DocumentItem document;

        final int ownerId;

        public DocumentViewHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext();
            // The account id is read once when the holder is created and compared with creatorId
            // on every bind.
            this.ownerId = AppPreferences.getInstance(context).getAccount(context).id;

            this.descriptionView = (TextView) itemView.findViewById(R.id.descriptionTV);

            this.nameView = (TextView) itemView.findViewById(R.id.nameTV);

            itemView.setOnClickListener(this);

            this.openView = itemView.findViewById(R.id.openTV);

            this.deleteView = itemView.findViewById(R.id.deleteBtn);

            this.downloadButton = (WaitingButton) itemView.findViewById(R.id.waitingDownloadBtn);
            this.downloadButton.setWaitingTask(new WaitingButton.WaitingTask() {

                @Override
                public boolean canStart() {
                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    return activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
                }

                @Override
                public void onStart() {
                }

                // Opens the downloaded file with the data of the API response; the result is
                // assumed to be non-null.
                @Override
                public boolean onResult(Object data) {
                    ApiResponse<String> result = (ApiResponse<String>) data;
                    Navigator.openDocument(result.data, (BaseMtripActivity) getActivity());
                    return false;
                }

                @Override
                public Object execute() {
                    // Uses the holder's current document, so the id is the one bound when the
                    // download runs.
                    return DocumentApi.downloadDocument(document.id, context);
                }
            });

            this.deleteButton = (WaitingButton) itemView.findViewById(R.id.waitingDeleteBtn);
            this.deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
                @Override
                public boolean canStart() {
                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    return activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
                }

                @Override
                public void onStart() {
                    // Disabled until onDeleted re-enables it, so a second delete cannot start
                    // while one is running.
                    deleteView.setEnabled(false);
                }

                @Override
                public boolean onResult(Object data) {
                    return onDeleted((ApiResponse<String>) data);
                }

                @Override
                public Object execute() {
                    return deleteDocument();
                }

                private ApiResponse<String> deleteDocument() {
                    try {
                        DocumentItem document = DocumentViewHolder.this.document;
                        Context context = getContext();

                        ApiResponse<String> result = DocumentApi.deleteDocument(document.storageId, document.id, context);

                        // A 404 means the document is already gone on the server, so it is handled
                        // like success and its code becomes 200, and onDeleted then shows no
                        // error.
                        if(result != null && (result.isSuccess() || result.code == 404)) {
                            if(result.code == 404) {
                                result.code = 200;
                            }

                            synchronized (DOCUMENT_FILE_LOCK) {
                            File file = new File(FileStorage.getInstance(context)
                                    .getFilePath(document.storageId, false));
                            org.json.JSONArray array = ToastUtils.readJson(file, context);

                            // The entry is found by its id, so a file that changed since loading
                            // still loses only this document.
                            for (int i = 0; i < array.length(); i++) {
                                org.json.JSONObject entry = array.optJSONObject(i);
                                if (entry != null && entry.has("presigned_url")
                                        && entry.optInt("id") == document.id) {
                                    array.remove(i);
                                    break;
                                }
                            }

                            // The array is written back through getSecretString, the same form the
                            // list loader reads with readJson.
                            FileUtils.writeFile(file.getAbsolutePath(),
                                    AppPreferences.getInstance(context).getSecretString(array.toString()));
                            }

                            AppPreferences.setUserDocumentFlag(document.storageId, false, context);
                        }

                        return result;
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                    // Any exception gives null, and onDeleted shows the error for a null response.
                    return null;
                }

                private boolean onDeleted(ApiResponse<String> response) {
                    deleteView.setEnabled(true);

                    // Restarts the loader whatever the result, so the list always reflects the
                    // rewritten local file.
                    getLoaderManager().restartLoader(getLoaderId(), null, DocumentListFragment.this);
                    Analytics.logEvent("delete document");

                    if (response == null || !response.isSuccess()) {
                        Navigator.showMessage(getString(R.string.Cannot_delete_your_document___Please_try_again), getActivity());
                    }

                    RatingHelper.update(true, false, false, false, getContext());

                    return false;
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored once the fragment state is lost or before the list view exists.
            if(!isActivityGone() && recyclerView != null) {
                final DocumentItem item = document;
                // Position and item are captured at click time, because the holder may be rebound
                // before the background task finishes.
                final int position = getAdapterPosition();

                TaskRunner.runAsync(new BackgroundTask() {

                    @Override
                    public void onPrepare() {
                        WaitingDialog.show(getActivity().getSupportFragmentManager(), 145);
                    }

                    @Override
                    public Object compute() throws Exception {
                        // Documents with a negative id go under the tmp folder, the others
                        // straight under baseDir; for example, id 42 with baseDir B gives
                        // "B/doc_42".
                        String destinationFile = (item.id < 0)? (item.baseDir + "/tmp/" + item.cacheKey):
                                (item.baseDir + "/" + item.cacheKey);

                        return DocumentBuilder.buildDocument(item.id, item.url, destinationFile , getContext());
                    }

                    @Override
                    public void onResult(Object data) {

                        DocumentBuilder.Callback callback = (DocumentBuilder.Callback) data;

                        // Once state is lost the waiting dialog is not hidden, because the
                        // activity's fragment manager can no longer be used safely.
                        if (!isActivityGone()) {
                            if(callback != null) {
                                callback.open((BaseMtripActivity) getActivity(),position, null);
                            }

                            WaitingDialog.dismiss(getActivity().getSupportFragmentManager());
                        }
                    }
                });
            }
        }
    }
}
