package com.velbevik.view;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * Blocking progress for background work. showProgress and hideProgress post through the message
 * handler, so they may be called from any thread; the handler then calls onShowProgress and
 * onHideProgress on the main thread. Codes are counted separately (145 for a location search or a
 * load, 143 for a save, ...), and one progress dialog stays up while any code is shown.
 */
public abstract class BaseParseActivity extends BaseMainMtripActivity {

    private final Set<Integer> shownProgress = new HashSet<>();
    private AlertDialog progressDialog;

    public final void showProgress(int progressId) {
        postEmptyMessage(progressId);
    }

    public final void hideProgress(int progressId) {
        postMessageWithArg(progressId);
    }

    public void onShowProgress(int progressId) {
        if (isFinishing()) {
            return;
        }
        shownProgress.add(progressId);
        if (progressDialog == null) {
            ProgressBar bar = new ProgressBar(this);
            bar.setIndeterminate(true);
            FrameLayout frame = new FrameLayout(this);
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            progressDialog = new AlertDialog.Builder(this).setView(frame).create();
            progressDialog.setCanceledOnTouchOutside(false);
            // Back still closes it, so a progress that is never hidden cannot lock the screen.
            progressDialog.setOnCancelListener(dialog -> shownProgress.clear());
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void onHideProgress(int progressId) {
        shownProgress.remove(progressId);
        if (shownProgress.isEmpty() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        shownProgress.clear();
        super.onDestroy();
    }
}
