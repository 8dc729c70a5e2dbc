/*
 * Runs once per process start to detect a fresh install or a newer versionCode, calling the
 * overridable onFirstLaunch and onUpgrade hooks, then forces the menu button to be treated as
 * absent via reflection on ViewConfiguration.
 */
package com.obravia.android.core.app;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // check for a version upgrade
        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
        // -1 marks that no version was ever stored; on a first launch both hooks fire,
        // onFirstLaunch and then onUpgrade(-1, currentVersion), since -1 is below any real
        // versionCode.
        int version = preferences.getInt("version", -1);
        if (version == -1) {
            onFirstLaunch();
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            if (version < currentVersion) {
                onUpgrade(version, currentVersion);
            }
            // Skipped if the package lookup throws, so the hooks would fire again on the next
            // start.
            preferences.edit().putInt("version", currentVersion).commit();
        } catch (PackageManager.NameNotFoundException e) {
        }

        // disable perminant key so menu button can be used
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
    }

    public void onFirstLaunch() {

    }

    public void onUpgrade(int oldVersion, int newVersion) {

    }

}
