/*
 * Runs doInBackground on a shared cached thread pool and posts progress and the result to the main
 * looper. A volatile cancel flag, read on the main thread just before each posted callback runs,
 * drops updates and results from a cancelled task. execute returns the task itself, so a caller
 * can chain it or keep it for cancel.
 */
package com.ixlevel.zhaoyoudian.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a background thread, tasks in parallel, and hands progress and the
 * result to the main thread. A cancelled task gets no onPostExecute.
 */
public abstract class UserTask<Params, Progress, Result> {

	/**
	 * A cached pool starts a thread for each task that finds none idle, so tasks never wait on one
	 * another.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/** set by subclasses while they work. */
	public volatile boolean isRunning = false;

	/**
	 * Written by cancel on any thread and read on the main thread, so it is volatile.
	 */
	private volatile boolean mCancelled = false;
	private Future<?> mFuture = null;

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		mFuture = sExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked when the post runs, not when it was queued, so a cancel that
						// comes after doInBackground returns still drops the result.
						if (!mCancelled)
							onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mCancelled)
					onProgressUpdate(values);
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set first, so callbacks are dropped even when mFuture is still null (cancel
		// before execute) and false is returned.
		mCancelled = true;
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
