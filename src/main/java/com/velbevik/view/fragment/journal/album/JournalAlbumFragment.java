package com.velbevik.view.fragment.journal.album;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.net.ApiClient;
import com.velbevik.net.Downloader;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.FileImportTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.location2.TripLocation;
import com.velbevik.enums.MapMode;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.journal.JournalMediaHelper;
import com.velbevik.view.fragment.journal.album.gallery.callback.AlbumCallbacks;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class JournalAlbumFragment extends PictureFragment implements AlbumCallbacks.Listener {

    @Override
    public final void onRequestGranted(int action) {
        super.onRequestGranted(action);
        if (action == 23) {
            JournalMediaHelper.showMediaPicker(getCurrentFileName(), this);
        }
    }

    @Override
    public Cursor createCursor() {
        try {
            Cursor cursor = JournalQueries.queryPictureEntries(DatabaseHelper.getInstance(getContext()));
            Bundle bundle = getArguments();
            if (bundle != null) {
                String localId = bundle.getString("KY_JEIDLOCAL1");
                if (!StringUtils.isEmpty(localId)) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        if (localId.equalsIgnoreCase(cursor.getString(0))) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            }
            return cursor;
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        return null;
    }

    @Override
    public final Picture loadPictureItem(String fileName) {
        TripLocation tl = JournalQueries.findFirstByImageFile(fileName, DatabaseHelper.getInstance(getContext()));
        return new Picture(tl);
    }

    @Override
    public final void onActivityResultIntent(Intent intent) {
        new FileImportTask(83, this, getContext()).execute(intent.getData(), poiId);
    }

    @Override
    public final void onPictureUpdated(int poiPk, Picture item) {
        Navigator.showOnMap(item.poiPk, -1, true, poiPk, MapMode.TRIP_JOURNAL, getActivity());
    }

    @Override
    public final org.mapsforge.a.a.a_2 getPictureLocation() {
        return Poi.getLocation(poiId, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final boolean hasPicture(String fileName) {
        return JournalQueries.findFirstByImageFile(fileName, DatabaseHelper.getInstance(getContext())) != null;
    }

    @Override
    public final void saveToDownloads(String fileName) {
        JournalMediaHelper.showMediaPicker(fileName, this);
    }

    @Override
    public final void onLocationPicked(double lat, double lon, String fileName) {
        JournalQueries.updateLocation(fileName, lat, lon, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final boolean canLocate() {
        return true;
    }

    @Override
    public final boolean canEdit() {
        return true;
    }

    @Override
    public final boolean canDelete() {
        return true;
    }

    @Override
    public final boolean canShare() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 23:
                JournalMediaHelper.showMediaPicker(getCurrentFileName(), this);
                break;
        }
    }

    @Override
    public final Picture loadPicture(String fileName) {
        return JournalQueries.findByImageFileName(fileName, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final void onPictureLoaded(Picture picture) {
        TripLocation tl = JournalQueries.findFirstByImageFile(picture.imageFileName, DatabaseHelper.getInstance(getContext()));
        if (tl != null) {
            onPhotoSelected(tl.sourceId, false);
        }
    }

    @Override
    public final void showPicture(String fileName, Cursor item) {
        super.showPicture(fileName, item);

        if (item != null && Database.getInt(item, "ZJOURNALENTRY_ZCREATORID") == AppPreferences.getAccountShareId(getContext())) {
            editCaptionView.setVisibility(View.VISIBLE);
        } else {
            editCaptionView.setVisibility(View.GONE);
        }
        if (item != null && Database.getInt(item, "ZJOURNALENTRY_ZCREATORID") == AppPreferences.getAccountShareId(getContext())) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPhotoSelected(String fileName, boolean locate) {
        if (getParentFragment() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getParentFragment()).onPhotoSelected(fileName, locate);
            return;
        }
        if (getActivity() instanceof AlbumCallbacks.Listener) {
            ((AlbumCallbacks.Listener) getActivity()).onPhotoSelected(fileName, locate);
        }
    }

    @Override
    public final boolean pictureExists(String fileName) {

        String localId = JournalQueries.removeEntry(fileName, DatabaseHelper.getInstance(getContext()));
        if (!StringUtils.isEmpty(localId)) {
            ArrayList<String> localIds = new ArrayList<>();
            Bundle bundle = getArguments();
            String[] localIdsOld = bundle.getStringArray("KY_JEIDLOCAL");
            if (localIdsOld != null) {
                for (String id : localIdsOld) {
                    if (!localId.equalsIgnoreCase(id))
                        localIds.add(id);
                }
                if (localIds.isEmpty()) {
                    bundle.remove("KY_JEIDLOCAL");
                } else {
                    bundle.putStringArray("KY_JEIDLOCAL", localIds.toArray(new String[0]));
                }
            }
        }

        return true;
    }

    @Override
    public final void onExport(final String fileName) {
        super.onExport(fileName);
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public void onResult(Object response) {
                ApiResponse rsp = (ApiResponse) response;
                if (ApiResponse.isSuccess(rsp)) {
                    String url = (String) rsp.data;

                    Downloader.download(url, FileStorage.getInstance(getContext()).getFilePath(fileName), getContext(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            showMessageById(145);
                            Navigator.showMessage(getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "") + "\n" + e.getMessage(), getActivity());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActivityGone()) return;
                            showMessageById(145);
                            ImageLoader.loadWithCacheDir(fileName, photoView, true);
                            ToastUtils.show(R.string.Done, getActivity());
                        }
                    });
                    return;
                }
                showMessageById(145);
                Navigator.showMessage(getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "") + (rsp != null ? StringUtils.getMessage((String) rsp.data) : ""), getActivity());
            }

            @Override
            public void onPrepare() {
                showActivityMessage(145);
            }

            @Override
            public Object compute() throws Exception {
                Context context = getContext();
                TripLocation tl = JournalQueries.findFirstByImageFile(fileName, DatabaseHelper.getInstance(context));
                if (tl == null) return null;

                ApiResponse rsp = ApiClient.fetchFile(tl.typeId, tl.sortIndex, context);
                if (rsp == null) {
                    rsp = new ApiResponse<>(HttpURLConnection.HTTP_NOT_FOUND);
                    rsp.data = "\n(" + tl.typeId + "/" + tl.sortIndex + ")";
                } else if (ApiResponse.isSuccess(rsp)) {
                    deleteFile(fileName);
                }
                return rsp;
            }
        });
    }
}
