/*
 * Holds the lifecycle logic behind both activity bases: each base calls the matching before or
 * after method from its own callback, and the helper fans the event out to registered listeners.
 * It also detects when the whole app returns from the background: a static timestamp set on pause
 * is shared across activities and cleared on the next resume, while the per-instance
 * mTriggeredOnPause suppresses it when the pause comes from this activity starting another. View
 * and string lookups translate resource names to ids.
 */
package com.obravia.android.core.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obravia.android.core.helper2.ResourceHelper;

import java.util.Vector;

/**
 * Shared lifecycle logic for both activity bases; listener lists ignore duplicate registration.
 * Each dispatch walks a copy of its list, so a listener may unregister itself from its callback.
 */
public class ImprovedActivityHelper {

	public interface OnResumeListener {
		public void onResume();
	}

	public interface OnPauseListener {
		public void onPause();
	}

	public interface OnDestroyListener {
		public void onDestroy();
	}

	public interface OnSaveInstanceStateListener {
		public void onSaveInstanceState(Bundle outState);
	}

	public interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public interface OnCreateDialogListener {
		public Dialog onCreateDialog(int id, Bundle args);
	}

	/**
	 * Zero means no pending background period; set in beforeOnPause and read by whichever activity
	 * resumes next.
	 */
	private static long sLostFocusMillis = 0;
	/**
	 * Minimum gap in milliseconds before onAppResume is reported; static, so
	 * setMsMinResumeInterval affects every activity.
	 */
	private static long msMinResumeInterval = 5000;
	/**
	 * True from a startActivity call until the next resume of this activity.
	 */
	private boolean mTriggeredOnPause = false;

	private Vector<OnResumeListener> mOnResumeListeners = new Vector<OnResumeListener>();
	private Vector<OnPauseListener> mOnPauseListeners = new Vector<OnPauseListener>();
	private Vector<OnDestroyListener> mOnDestroyListeners = new Vector<OnDestroyListener>();
	private Vector<OnSaveInstanceStateListener> mOnSaveInstanceStateListeners = new Vector<OnSaveInstanceStateListener>();
	private Vector<OnActivityResultListener> mOnActivityResultListeners = new Vector<OnActivityResultListener>();
	private Vector<OnCreateDialogListener> mOnCreateDialogListeners = new Vector<OnCreateDialogListener>();

	private IImprovedActivity mImprovedActivity;
	private Activity mActivity;

	public ImprovedActivityHelper(IImprovedActivity activity) {
		mImprovedActivity = activity;
		// Throws ClassCastException unless the implementation is an Activity.
		mActivity = (Activity) activity;
	}

	public void afterOnCreate(Bundle savedInstanceState) {
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void afterOnResume() {
    	synchronized (mOnResumeListeners) {
	    	for (OnResumeListener listener : new Vector<OnResumeListener>(mOnResumeListeners)) {
	    		listener.onResume();
	    	}
    	}

    	// Example with the default 5000: paused at 10000 and resumed at 17000 gives 7000, so
    	// onAppResume(7000) fires; resumed at 12000 gives 2000 and nothing fires. The stamp is
    	// cleared either way, so only one resume consumes it.
    	if (sLostFocusMillis != 0) {
    		long now = System.currentTimeMillis();
    		long timePassed = now - sLostFocusMillis;

    		if (timePassed >= msMinResumeInterval) {
	    		mImprovedActivity.onAppResume(timePassed);
    		}

    		sLostFocusMillis = 0;
    	}

    	// Re-arms timing so the next pause that is not a launch counts as leaving the app.
    	mTriggeredOnPause = false;
	}

	public void beforeOnPause() {
		// A launch from this activity leaves the stamp untouched, so the launched activity's
		// resume sees zero and reports nothing.
		if (!mTriggeredOnPause) {
			sLostFocusMillis = System.currentTimeMillis();
		}
	}

	public void afterOnPause() {
		synchronized (mOnPauseListeners) {
        	for (OnPauseListener listener : new Vector<OnPauseListener>(mOnPauseListeners)) {
        		listener.onPause();
        	}
    	}
	}

	public void afterOnDestroy() {
		synchronized (mOnDestroyListeners) {
			for (OnDestroyListener listener : new Vector<OnDestroyListener>(mOnDestroyListeners)) {
        		listener.onDestroy();
        	}
    	}
	}

	public void onSaveInstanceState(Bundle outState) {
		synchronized (mOnSaveInstanceStateListeners) {
			for (OnSaveInstanceStateListener listener : new Vector<OnSaveInstanceStateListener>(mOnSaveInstanceStateListeners)) {
				listener.onSaveInstanceState(outState);
			}
		}
	}

	public void beforeStartActivity(Intent intent) {
		mTriggeredOnPause = true;
	}

	public void beforeStartActivityForResult(Intent intent, int requestCode) {
		mTriggeredOnPause = true;
	}

	public void afterOnActivityResult(int requestCode, int resultCode, Intent data) {
		synchronized (mOnActivityResultListeners) {
			for (OnActivityResultListener listener : new Vector<OnActivityResultListener>(mOnActivityResultListeners)) {
				listener.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Asks every listener and keeps the last non-null dialog: with results d1, null, d2 the answer
	 * is d2; with no listeners or all null it is null.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog finalResult = null;
		synchronized (mOnCreateDialogListeners) {
			for (OnCreateDialogListener listener : new Vector<OnCreateDialogListener>(mOnCreateDialogListeners)) {
				Dialog tempResult = listener.onCreateDialog(id, args);

				if (tempResult != null) {
					finalResult = tempResult;
				}
			}
		}

		return finalResult;
	}

	public void registerOnResumeListener(OnResumeListener listener) {
		// contains and remove compare with equals; Vector's own methods synchronize on the list,
		// the same lock held during dispatch.
		if (!mOnResumeListeners.contains(listener)) {
			mOnResumeListeners.add(listener);
		}
	}

	public void unregisterOnResumeListener(OnResumeListener listener) {
		mOnResumeListeners.remove(listener);
	}

	public void registerOnPauseListener(OnPauseListener listener) {
		if (!mOnPauseListeners.contains(listener)) {
			mOnPauseListeners.add(listener);
		}
	}

	public void unregisterOnPauseListener(OnPauseListener listener) {
		mOnPauseListeners.remove(listener);
	}

	public void registerOnDestroyListener(OnDestroyListener listener) {
		if (!mOnDestroyListeners.contains(listener)) {
			mOnDestroyListeners.add(listener);
		}
	}

	public void unregisterOnDestroyListener(OnDestroyListener listener) {
		mOnDestroyListeners.remove(listener);
	}

	public void registerOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
		if (!mOnSaveInstanceStateListeners.contains(listener)) {
			mOnSaveInstanceStateListeners.add(listener);
		}
	}

	public void unregisterOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
		mOnSaveInstanceStateListeners.remove(listener);
	}

	public void registerOnActivityResultListener(OnActivityResultListener listener) {
		if (!mOnActivityResultListeners.contains(listener)) {
			mOnActivityResultListeners.add(listener);
		}
	}

	public void unregisterOnActivityResultListener(OnActivityResultListener listener) {
		mOnActivityResultListeners.remove(listener);
	}

	public void registerOnCreateDialogListener(OnCreateDialogListener listener) {
		if (!mOnCreateDialogListeners.contains(listener)) {
			mOnCreateDialogListeners.add(listener);
		}
	}

	public void unregisterOnCreateDialogListener(OnCreateDialogListener listener) {
		mOnCreateDialogListeners.remove(listener);
	}

	public View findViewById(String idStr) {
		// The id from ResourceHelper.Res goes straight to the framework lookup, which returns null
		// when the current layout has no view with it.
		return mActivity.findViewById(ResourceHelper.Res.id(idStr));
    }

    public String getString(String name) {
    	return mActivity.getString(ResourceHelper.Res.string(name));
    }

	public static long getMsMinResumeInterval() {
		return msMinResumeInterval;
	}

	public static void setMsMinResumeInterval(long msMinResumeInterval) {
		ImprovedActivityHelper.msMinResumeInterval = msMinResumeInterval;
	}

}
