package com.obravia.android.core.util;

import android.os.AsyncTask;

/**
 * AsyncTask of the library. execute() queues the task behind the other tasks, as AsyncTask does;
 * executeByForce() runs it on the thread pool at once, so it does not wait for a long task ahead
 * of it.
 */
public abstract class ObraviaAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeByForce(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
