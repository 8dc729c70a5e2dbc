/*
 * Support-library FragmentActivity counterpart of ImprovedActivity with the same delegation to an
 * ImprovedActivityHelper, so fragment-based screens get the same listener fan-out and app-resume
 * reporting. Because the focus timestamp is static in the helper class, moving between activities
 * of either base is timed the same way. Unlike the plain base it exposes its helper through
 * getHelper, letting callers reach it directly.
 */
package com.obravia.android.core.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obravia.android.core.app.ImprovedActivityHelper.OnActivityResultListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnCreateDialogListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnDestroyListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnPauseListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnResumeListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnSaveInstanceStateListener;

public class ImprovedFragmentActivity extends FragmentActivity implements IImprovedActivity {

	/**
	 * Shorthand reference to the activity for use inside anonymous classes.
	 */
	protected ImprovedFragmentActivity self = this;
    private ImprovedActivityHelper helper = new ImprovedActivityHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the title-less window; layouts must be set after this returns.
        helper.afterOnCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.afterOnResume();
    }

    public void onAppResume(long pauseDuration) {
    	// override to use
    }

    @Override
    public void onPause() {
        // Order matters: the background timestamp is taken before the framework pause, while pause
        // listeners run only after it has completed.
        helper.beforeOnPause();
        super.onPause();
        helper.afterOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.afterOnDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        helper.onSaveInstanceState(outState);
    }

    @Override
    public void startActivity(Intent intent) {
    	// Flags the next pause as an in-app launch so no background period is recorded.
    	helper.beforeStartActivity(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	helper.beforeStartActivityForResult(intent, requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result listeners run only after FragmentActivity has handled the result itself.
        helper.afterOnActivityResult(requestCode, resultCode, data);
    }

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// The framework's dialog is dropped; whatever the listeners produce is returned, possibly
		// null.
		super.onCreateDialog(id, args);
		return helper.onCreateDialog(id, args);
	}

    /**
     * Registration methods forward unchanged; the helper ignores duplicates.
     */
    public void registerOnResumeListener(OnResumeListener listener) {
		helper.registerOnResumeListener(listener);
	}

	public void unregisterOnResumeListener(OnResumeListener listener) {
		helper.unregisterOnResumeListener(listener);
	}

	public void registerOnPauseListener(OnPauseListener listener) {
		helper.registerOnPauseListener(listener);
	}

	public void unregisterOnPauseListener(OnPauseListener listener) {
		helper.unregisterOnPauseListener(listener);
	}

	public void registerOnDestroyListener(OnDestroyListener listener) {
		helper.registerOnDestroyListener(listener);
	}

	public void unregisterOnDestroyListener(OnDestroyListener listener) {
		helper.unregisterOnDestroyListener(listener);
	}

	public void registerOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
		helper.registerOnSaveInstanceStateListener(listener);
	}

	public void unregisterOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
		helper.unregisterOnSaveInstanceStateListener(listener);
	}

	public void registerOnActivityResultListener(OnActivityResultListener listener) {
		helper.registerOnActivityResultListener(listener);
	}

	public void unregisterOnActivityResultListener(OnActivityResultListener listener) {
		helper.unregisterOnActivityResultListener(listener);
	}

	public void registerOnCreateDialogListener(OnCreateDialogListener listener) {
		helper.registerOnCreateDialogListener(listener);
	}

	public void unregisterOnCreateDialogListener(OnCreateDialogListener listener) {
		helper.unregisterOnCreateDialogListener(listener);
	}

	public View findViewById(String idStr) {
		// Resolves the name through ResourceHelper.Res before the id-based lookup.
		return helper.findViewById(idStr);
    }

    public String getString(String name) {
    	return helper.getString(name);
    }

	/**
	 * Returns the live helper, so registrations made through it affect this activity's dispatch.
	 */
	public ImprovedActivityHelper getHelper() {
		return helper;
	}

}
