/*
 * Callback contract receiving a finished Runnable task and its tag.
 */
package com.obravia.android.core.util.asyncqueue.listener;

public interface OnTaskFinishedListener {
	public void onTaskFinished(Runnable task, Object tag);
}
