package com.velbevik.view.fragment.journal.album;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.az;
import com.google.android.exoplayer2.cc;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velbevik.api.ApiClient;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.network.ApiResponse;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

public class AlbumVideoFragment extends BaseMtripFragment {

    private PlayerView playerView;
    private cc player;
    private View buttonPlay;

    public String videoFileName;
    private int journalId;
    private int entryId;
    private int windowIndex = 0;
    private long playbackPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_album_video_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playerView = view.findViewById(R.id.video_view);
        buttonPlay = view.findViewById(R.id.buttonPG);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.s();
            windowIndex = player.q();
            player.E();
            player = null;
        }
    }

    private void initializePlayer() {
        try {
            Context context = getContext();
            player = new cc.a_2(context).a();
            playerView.setPlayer(player);

            FileStorage fileStorage = FileStorage.getInstance(context);
            final String fileName = fileStorage.getFilePath(videoFileName);
            if (!StringUtils.isEmpty(videoFileName) && new File(fileName).exists()) {
                player.a(az.a(CursorUtils.fileToUri(context, new File(fileName))));

                player.a(true);
                if(playbackPosition > 0) {
                    player.a(windowIndex, playbackPosition);
                }
                player.k();
            } else {
                fetchVideo();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
    }

    private void fetchVideo() {

        if (!checkConnectivity(R.string.You_are_not_connected_to_the_Internet))
            return;

        TaskRunner.executeWithProgress(new BackgroundTask() {

            @Override
            public Object run() throws Exception {
                return ApiClient.fetchVideo(journalId, entryId, getContext());
            }

            @Override
            public void onError() {
                buttonPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object response) {
                ApiResponse<String> rsp = (ApiResponse<String>) response;
                if (isActivityGone()) return;

                if (rsp != null && rsp.isOk() && !StringUtils.isEmpty(rsp.data)) {
                    try {
                        buttonPlay.setVisibility(View.GONE);
                        player.a(true);
                        player.a(az.a(Uri.parse(rsp.data)));
                        player.k();
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                } else {
                    String msg = getString(R.string.An_error_occurred_while_importing_the_video___Please_try_again__) + "(470)";
                    ToastUtils.show(msg, getActivity());
                }
            }
        });
    }

    @Override
    public final void onDialogAction(int action, String tag, Object object) {
        super.onDialogAction(action, tag, object);
        switch (action) {
            case 14778:
                fetchVideo();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;

        videoFileName = args.getString("videoFileName");
        journalId = args.getInt("journalIdShare");
        entryId = args.getInt("entryIdShare");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoFileName = null;
        buttonPlay = null;
    }
}
