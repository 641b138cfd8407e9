/*
 * On the main thread, replays the progress values recorded with addArgs through onProgress, then
 * calls onResult. An exception from either step is logged.
 */
package com.velbevik.async;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;

final class ResultPoster implements Runnable {

	private final BackgroundTask job;
	private final Object result;
	private final Tracer nullProgress = null;

	public ResultPoster(BackgroundTask job, Object result) {
		this.job = job;
		this.result = result;
	}

	@Override
	public final void run() {
		try {
			job.replayArgs();
			job.onResult(result);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}	
}
