package com.velbevik.view.fragment.journal.album;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velbevik.net.ApiClient;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

public class AlbumVideoFragment extends BaseMtripFragment {

    private PlayerView playerView;
    private SimpleExoPlayer player;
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
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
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
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    private void initializePlayer() {
        try {
            Context context = getContext();
            player = new SimpleExoPlayer.Builder(context).build();
            playerView.setPlayer(player);

            FileStorage fileStorage = FileStorage.getInstance(context);
            final String fileName = fileStorage.getFilePath(videoFileName);
            if (!StringUtils.isEmpty(videoFileName) && new File(fileName).exists()) {
                player.setMediaItem(MediaItem.fromUri(CursorUtils.getUriForFile(context, new File(fileName))));

                player.setPlayWhenReady(true);
                if(playbackPosition > 0) {
                    player.seekTo(windowIndex, playbackPosition);
                }
                player.prepare();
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

        TaskRunner.execute(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return ApiClient.fetchMediaUrl(journalId, entryId, getContext());
            }

            @Override
            public void onPrepare() {
                buttonPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object response) {
                ApiResponse<String> rsp = (ApiResponse<String>) response;
                if (isActivityGone()) return;

                if (rsp != null && rsp.isSuccess() && !StringUtils.isEmpty(rsp.data)) {
                    try {
                        buttonPlay.setVisibility(View.GONE);
                        player.setPlayWhenReady(true);
                        player.setMediaItem(MediaItem.fromUri(Uri.parse(rsp.data)));
                        player.prepare();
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
