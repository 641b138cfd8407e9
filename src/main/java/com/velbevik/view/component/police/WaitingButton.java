package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Button that runs a WaitingTask when tapped: canStart on the main thread, then onStart, execute on
 * a background thread and onResult back on the main thread. While the task runs, the label gives
 * way to a spinner and taps are ignored. With auto end on (the default), the spinner stops after
 * onResult unless onResult returns true; with it off, the task ends the loading itself.
 */
public class WaitingButton extends FrameLayout implements View.OnClickListener {

    /**
     * Work behind a WaitingButton.
     */
    public interface WaitingTask<T> {

        /**
         * Main thread, on tap: false stops here (invalid input, no connection...).
         */
        boolean canStart();

        /**
         * Main thread, just before execute.
         */
        void onStart();

        /**
         * Background thread.
         */
        T execute();

        /**
         * Main thread. True keeps the button loading for a further step.
         */
        boolean onResult(T result);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AppCompatTextView label;
    private final ProgressBar spinner;
    private WaitingTask task;
    private boolean autoEndLoading = true;
    private boolean loading;
    /**
     * Changes on every run and on release, so a result of an older run is dropped.
     */
    private int runId;

    public WaitingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        label = new AppCompatTextView(context);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        // Sorted by attribute id, as obtainStyledAttributes requires.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
        try {
            if (a.hasValue(0)) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
            }
            ColorStateList colors = a.getColorStateList(1);
            if (colors != null) {
                label.setTextColor(colors);
            }
            label.setText(a.getText(2));
        } finally {
            a.recycle();
        }
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));

        setClickable(true);
        setOnClickListener(this);
    }

    public void setWaitingTask(WaitingTask task) {
        this.task = task;
    }

    public void setAutoEndLoading(boolean autoEndLoading) {
        this.autoEndLoading = autoEndLoading;
    }

    public void setText(int resId) {
        label.setText(resId);
    }

    @Override
    public void onClick(View v) {
        final WaitingTask current = task;
        if (current == null || loading || !isEnabled() || !current.canStart()) {
            return;
        }
        current.onStart();
        startLoading();
        final int run = ++runId;
        EXECUTOR.execute(() -> {
            Object result = null;
            try {
                result = current.execute();
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            final Object finalResult = result;
            mainHandler.post(() -> deliver(run, current, finalResult));
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(int run, WaitingTask current, Object result) {
        if (run != runId || task != current) {
            return;
        }
        boolean keepLoading = current.onResult(result);
        if (autoEndLoading && !keepLoading) {
            stopLoading();
        }
    }

    public void startLoading() {
        loading = true;
        label.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        loading = false;
        spinner.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the task and any result still on its way, for when the screen goes away.
     */
    public void release() {
        runId++;
        task = null;
        mainHandler.removeCallbacksAndMessages(null);
        stopLoading();
    }
}
