/*
 * Runs BackgroundTask jobs on one of two single-thread executors and delivers their results on the
 * main thread. Every entry point goes through run. run calls onPrepare on the calling thread, then
 * queues a TaskRunnable that computes off the main thread and posts the result through
 * mainHandler. Each executor has one thread, so tasks on the same executor run one at a time in
 * submission order.
 */
package com.velbevik.async;

import android.os.Handler;
import android.os.Looper;

import com.velbevik.tools.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskRunner {
	private static TaskRunner instance = null;

	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
	
	private TaskRunner() {
	}
	
	/**
	 * The single instance is created lazily on first use.
	 */
	private static TaskRunner getInstance() {
		if (instance == null) {
			instance = new TaskRunner();
		}
		return instance;
	}
	
	private <R> void execute(ExecutorService executor, BackgroundTask<R> task) {
		run(false, executor, task);
	}

	private <R> void executeSerial(BackgroundTask<R> task) {
		// executeSerial always uses executor. runAsync, executeAsync, executeSingle, executeOnMain
		// and submit therefore share one queue, and only executeOnSecondary uses serialExecutor.
		execute(executor, task);
	}

	private <R> Future<?> run(boolean canReturnValue, ExecutorService executor, BackgroundTask<R> task) {
		try {
			task.onPrepare();
		} catch (Exception e) {
			// A failure in onPrepare is logged, and the task is still queued.
			ErrorLogger.log(e, false);
		}
		Runnable worker = new TaskRunnable(this, task, executor);
		if (canReturnValue) {
			return executor.submit(worker);
		} else {
			executor.execute(worker);
			return null;
		}
	}

	public static <R> void execute(BackgroundTask<R> task) {
		getInstance().executeSerial(task);
	}

	public static <R> void runAsync(BackgroundTask<R> task) {
		getInstance().executeSerial(task);
	}

	public static <R> void executeAsync(BackgroundTask<R> task) {
		getInstance().executeSerial(task);
	}

	public static <R> void executeOnSecondary(BackgroundTask<R> task) {
		TaskRunner runner = getInstance();
		runner.execute(runner.serialExecutor, task);
	}

	public static <R> void executeSingle(BackgroundTask<R> task) {
		getInstance().executeSerial(task);
	}
	
	/**
	 * cancel(true) may interrupt a running task. Returning null lets callers write f = cancel(f).
	 */
	public static Future<?> cancel(Future<?> future) {
		if (future != null) {
			future.cancel(true);
		}
		return null;
	}
	
	public static <R> Future<?> submit(BackgroundTask<R> task) {
		TaskRunner runner = getInstance();
		return runner.run(true, runner.executor, task);
	}
	
	public static <R> void executeOnMain(BackgroundTask<R> task) {
		getInstance().executeSerial(task);
	}
}
