/*
 * Base class for TaskRunner jobs. onPrepare runs on the caller's thread before queuing, compute on
 * a worker thread, and onResult on the main thread. Values passed to addArgs during compute are
 * only stored, then replayed through onProgress just before onResult.
 */
package com.velbevik.async;

import java.util.ArrayList;

public abstract class BackgroundTask<Result>{
	
	private ArrayList<Object[]> parameters;
	
	protected abstract Result compute() throws Exception;

	protected void onProgress(Object... progress) {
		// do nothing by default
	}
	
	public void onResult(Result result) {
		// do nothing here by default
	}
	
	public void onPrepare() {
		// do nothing here by default
	}

	public final void replayArgs() {
		if (parameters == null) {
			return;
		}
		
		for (Object[] each : parameters) {
			onProgress(each);
		}
	}
	
	protected final void addArgs(Object... params) {
		if (parameters == null) {
			parameters = new ArrayList<Object[]>();
		}
		// Each call is kept as its own array, so replayArgs calls onProgress once per addArgs
		// call, in order.
		parameters.add(params);
	}
}
