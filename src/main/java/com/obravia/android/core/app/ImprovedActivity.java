/*
 * Plain Activity base that hands each lifecycle step to one ImprovedActivityHelper, which owns the
 * listener lists and the app-resume timing. Super is called first for create, resume, destroy,
 * save and result, so listeners see an updated activity; pause and activity launches notify the
 * helper before super. Every register and unregister method is a one-line delegate. Subclasses
 * override onAppResume to react to the app returning from the background.
 */
package com.obravia.android.core.app;

import android.app.Activity;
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

public class ImprovedActivity extends Activity implements IImprovedActivity {

    /**
     * Lets anonymous inner classes in subclasses reach the activity without a qualified this.
     */
    protected ImprovedActivity self = this;
    /**
     * Created during field initialization, before onCreate, so the helper holds this activity for
     * its whole lifetime.
     */
    private ImprovedActivityHelper helper = new ImprovedActivityHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper requests a title-less window, so subclasses must call setContentView only
        // after super.onCreate returns.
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
        // Stamps the time the app lost focus before the framework pause runs, unless this activity
        // just launched another one; pause listeners then run after super.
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
        // Marks the coming pause as in-app navigation so it is not timed as leaving the app.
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
        helper.afterOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The framework result is discarded; only the dialog picked by the helper's listeners is
        // returned, which may be null.
        super.onCreateDialog(id, args);
        return helper.onCreateDialog(id, args);
    }

    @Override
    public void registerOnResumeListener(OnResumeListener listener) {
        helper.registerOnResumeListener(listener);
    }

    @Override
    public void unregisterOnResumeListener(OnResumeListener listener) {
        helper.unregisterOnResumeListener(listener);
    }

    @Override
    public void registerOnPauseListener(OnPauseListener listener) {
        helper.registerOnPauseListener(listener);
    }

    @Override
    public void unregisterOnPauseListener(OnPauseListener listener) {
        helper.unregisterOnPauseListener(listener);
    }

    @Override
    public void registerOnDestroyListener(OnDestroyListener listener) {
        helper.registerOnDestroyListener(listener);
    }

    @Override
    public void unregisterOnDestroyListener(OnDestroyListener listener) {
        helper.unregisterOnDestroyListener(listener);
    }

    @Override
    public void registerOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
        helper.registerOnSaveInstanceStateListener(listener);
    }

    @Override
    public void unregisterOnSaveInstanceStateListener(OnSaveInstanceStateListener listener) {
        helper.unregisterOnSaveInstanceStateListener(listener);
    }

    @Override
    public void registerOnActivityResultListener(OnActivityResultListener listener) {
        helper.registerOnActivityResultListener(listener);
    }

    @Override
    public void unregisterOnActivityResultListener(OnActivityResultListener listener) {
        helper.unregisterOnActivityResultListener(listener);
    }

    @Override
    public void registerOnCreateDialogListener(OnCreateDialogListener listener) {
        helper.registerOnCreateDialogListener(listener);
    }

    @Override
    public void unregisterOnCreateDialogListener(OnCreateDialogListener listener) {
        helper.unregisterOnCreateDialogListener(listener);
    }

    @Override
    public View findViewById(String idStr) {
        // Overloads Activity.findViewById(int): the name is mapped to an id through
        // ResourceHelper.Res.
        return helper.findViewById(idStr);
    }

    @Override
    public String getString(String name) {
        // Same name-to-id mapping for string resources, overloading Context.getString(int).
        return helper.getString(name);
    }

}
