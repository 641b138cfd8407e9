package com.velbevik.view.fragment.journal;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

/**
 * Plays the video of a journal entry: the file on the device when it is there, else the entry's
 * media streamed from the server (journalIdShare and entryIdShare name it there).
 */
public class JournalVideoActivity extends BaseMtripActivity {
    private VideoView videoView;
    private View progressView;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.journal_video_activity);
        videoView = findViewById(R.id.journalVideoView);
        progressView = findViewById(R.id.journalVideoProgress);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(player -> {
            progressView.setVisibility(View.GONE);
            videoView.start();
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            showError();
            return true;
        });

        String videoFileName = getIntent().getStringExtra("videoFileName");
        String path = StringUtils.isBlank(videoFileName) ? null : FileStorage.getInstance(this).getFilePath(videoFileName);
        if (path != null && new File(path).exists()) {
            videoView.setVideoURI(Uri.fromFile(new File(path)));
            return;
        }
        final int journalIdShare = getIntent().getIntExtra("journalIdShare", -1);
        final int entryIdShare = getIntent().getIntExtra("entryIdShare", -1);
        if (journalIdShare <= 0 || entryIdShare <= 0) {
            showError();
            return;
        }
        TaskRunner.execute(new BackgroundTask<ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> compute() {
                return ApiClient.fetchMediaUrl(journalIdShare, entryIdShare, getApplicationContext());
            }

            @Override
            public void onResult(ApiResponse<String> response) {
                if (isFinishing() || videoView == null) {
                    return;
                }
                if (ApiResponse.isSuccess(response) && !StringUtils.isBlank(response.data)) {
                    videoView.setVideoURI(Uri.parse(response.data.trim()));
                } else {
                    showError();
                }
            }
        });
    }

    private void showError() {
        progressView.setVisibility(View.GONE);
        ToastUtils.show(R.string.The_video_could_not_be_played, this);
    }

    @Override
    protected String getScreenName() {
        return "Journal-Video";
    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }
}
