package com.velbevik.offline.export;

import android.content.Intent;

import com.velbevik.async.BackgroundTask;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

/**
 * Shares a journal picture, given its file name, through the system chooser; nothing is offered
 * when the file is not on the device.
 */
public final class ExportJournalTask extends BackgroundTask<Intent> {
    private final BaseMtripActivity activity;
    private final String fileName;

    public ExportJournalTask(BaseMtripActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void onPrepare() {
        activity.showProgress(145);
    }

    @Override
    protected Intent compute() {
        String path = FileStorage.getInstance(activity).getFilePath(fileName);
        return new File(path).exists() ? IntentSender.create(path, activity) : null;
    }

    @Override
    public void onResult(Intent intent) {
        activity.hideProgress(145);
        IntentSender.send(intent, activity);
    }
}
