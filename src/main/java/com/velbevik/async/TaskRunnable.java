/*
 * Runs a task's compute on the executor thread and hands the result, or null if compute threw, to
 * a ResultPoster on the main thread.
 */
package com.velbevik.async;

import com.velbevik.tools.ErrorLogger;

import java.util.concurrent.ExecutorService;

final class TaskRunnable implements Runnable {

	private final TaskRunner taskRunner;
	private final BackgroundTask task;
	private final ExecutorService executor;

	public TaskRunnable(TaskRunner taskRunner, BackgroundTask task, ExecutorService executor) {
		this.taskRunner = taskRunner;
		this.task = task;
		this.executor = executor;
	}

	@Override
	public final void run() {
		Object onBackground = null;

		try {
			onBackground = task.compute();
		} catch (Exception e) {
			// The exception is logged instead of rethrown, so it never leaves run.
			ErrorLogger.log(e, false);
		} finally {
			// the result (null on failure) is delivered on the main thread unless the executor was shut down
			if (! executor.isShutdown() && ! executor.isTerminated()) {
				taskRunner.mainHandler.post(new ResultPoster(task, onBackground));
			}
		}
	}
}
