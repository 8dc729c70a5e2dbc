/*
 * Contract shared by ImprovedActivity and ImprovedFragmentActivity so that ImprovedActivityHelper
 * can drive either one. It holds the lifecycle callbacks the helper calls back into, paired
 * register and unregister methods for each listener type, and lookups of views and strings by
 * resource name rather than numeric id. Implementations must also be Activity subclasses, since
 * the helper casts to Activity.
 */
package com.obravia.android.core.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obravia.android.core.app.ImprovedActivityHelper.OnActivityResultListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnCreateDialogListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnDestroyListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnPauseListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnResumeListener;
import com.obravia.android.core.app.ImprovedActivityHelper.OnSaveInstanceStateListener;

public interface IImprovedActivity {

    public void onCreate(Bundle savedInstanceState);

    public void registerOnResumeListener(OnResumeListener listener);

    public void unregisterOnResumeListener(OnResumeListener listener);

    public void registerOnPauseListener(OnPauseListener listener);

    public void unregisterOnPauseListener(OnPauseListener listener);

    public void registerOnDestroyListener(OnDestroyListener listener);

    public void unregisterOnDestroyListener(OnDestroyListener listener);

    public void registerOnSaveInstanceStateListener(OnSaveInstanceStateListener listener);

    public void unregisterOnSaveInstanceStateListener(OnSaveInstanceStateListener listener);

    public void registerOnActivityResultListener(OnActivityResultListener listener);

    public void unregisterOnActivityResultListener(OnActivityResultListener listener);

    public void registerOnCreateDialogListener(OnCreateDialogListener listener);

    public void unregisterOnCreateDialogListener(OnCreateDialogListener listener);

    /**
     * Name-based counterparts of the Activity lookups that take an int resource id.
     */
    public View findViewById(String idStr);

    public String getString(String name);

    public void onResume();

    /**
     * Called by the helper from onResume with the time in milliseconds since the app lost focus,
     * only when that gap reaches the helper's minimum resume interval.
     */
    public void onAppResume(long pauseDuration);

    public void onPause();

    public Dialog onCreateDialog(int id, Bundle args);

    public void startActivity(Intent intent);

    public void startActivityForResult(Intent intent, int requestCode);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

}
