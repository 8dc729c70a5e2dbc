/*
 * Shows an unread-count badge on the app's launcher icon, choosing a mechanism from the device
 * manufacturer string. HTC and Sony launchers are sent broadcast intents that carry the count as
 * text. Samsung gets a row written to its badge content provider. Any other manufacturer gets
 * nothing. The package name and the launch activity's component, both read from the context,
 * identify which icon to badge.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class BadgeUtil
{
    /**
     * Read once when the class loads; every call compares against a lowercased copy of it.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;

    private static final CharSequence HTC = "htc";
    private static final CharSequence SONY = "sony";
    private static final CharSequence SAMSUNG = "samsung";

    private static final String SONY_UPDATE_ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String SONY_ACTIVITY_NAME = "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
    private static final String SONY_BADGE_VALUE = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
    private static final String SONY_PACKAGE_NAME = "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
    private static final String SONY_MESSAGE_VISIBLE = "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE";

    private static final String HTC_UPDATE_ACTION = "com.htc.launcher.action.UPDATE_SHORTCUT";
    private static final String HTC_PACKAGE = "packagename";
    private static final String HTC_COUNT = "count";
    private static final String HTC_BADGE_VALUE = "com.htc.launcher.extra.COUNT";
    private static final String HTC_COMPONENT = "com.htc.launcher.extra.COMPONENT";
    private static final String HTC_NOTIFICATION_ACTION = "com.htc.launcher.action.SET_NOTIFICATION";

    private static final String SAMSUNG_CONTENT = "content://com.sec.badge/apps";
    private static final String SAMSUNG_PACKAGE_NAME = "package";
    private static final String SAMSUNG_CLASS_NAME = "class";
    private static final String SAMSUNG_BADGE_VALUE = "badgecount";
    private static final String SAMSUNG_ICON = "icon";
    private static final String SAMSUNG_RESOLUTION = "package=? AND class=?";

    /**
     * Checks run in the order HTC, Sony, Samsung, and only the first match acts, so a manufacturer
     * string containing two of these names is treated as the earlier one. A badge value of 0 is
     * sent like any other number.
     */
    public static void showBadge(Context applicationContext, int badgevalue)
    {
        String packName = applicationContext.getPackageName();
        // The launch intent's component names the activity whose icon carries the badge; the Sony
        // and Samsung paths use its class name, the HTC path its short flattened form.
        ComponentName c = applicationContext.getPackageManager()
                .getLaunchIntentForPackage(applicationContext.getPackageName()).getComponent();

        // Locale.US keeps the lowercasing independent of the device language, so a locale with
        // special case rules cannot change the letters being matched.
        if (MANUFACTURER.toLowerCase(Locale.US).contains(HTC))
        {
            // HTC is sent two broadcasts, one keyed by package name and one by component, each
            // carrying the count as a string.
            Intent htcIntent = new Intent(HTC_UPDATE_ACTION);
            htcIntent.putExtra(HTC_PACKAGE, packName);
            htcIntent.putExtra(HTC_COUNT, Integer.toString(badgevalue));
            applicationContext.sendBroadcast(htcIntent);

            Intent appNotificationIntent = new Intent(HTC_NOTIFICATION_ACTION);
            appNotificationIntent.putExtra(HTC_COMPONENT, c.flattenToShortString());
            appNotificationIntent.putExtra(HTC_BADGE_VALUE, Integer.toString(badgevalue));
            applicationContext.sendBroadcast(appNotificationIntent);

        }
        else if (MANUFACTURER.toLowerCase(Locale.US).contains(SONY))
        {
            Intent sonyIntent = new Intent(SONY_UPDATE_ACTION);
            sonyIntent.putExtra(SONY_ACTIVITY_NAME, c.getClassName());
            // The show flag is set to true on every call, including a count of 0.
            sonyIntent.putExtra(SONY_MESSAGE_VISIBLE, true);
            sonyIntent.putExtra(SONY_BADGE_VALUE, Integer.toString(badgevalue));
            sonyIntent.putExtra(SONY_PACKAGE_NAME, packName);
            applicationContext.sendBroadcast(sonyIntent);

        }
        else if (MANUFACTURER.toLowerCase(Locale.US).contains(SAMSUNG))
        {
            ContentResolver localContentResolver = applicationContext.getContentResolver();
            Uri localUri = Uri.parse(SAMSUNG_CONTENT);

            ContentValues localContentValues = new ContentValues();
            localContentValues.put(SAMSUNG_PACKAGE_NAME, packName);
            localContentValues.put(SAMSUNG_CLASS_NAME, c.getClassName());
            // Samsung takes the count as an integer, unlike the string form used in the
            // broadcasts.
            localContentValues.put(SAMSUNG_BADGE_VALUE, badgevalue);
            localContentValues.put(SAMSUNG_ICON, "");

            // Any exception from the content provider is swallowed, and the badge is then left
            // unchanged.
            try
            {
                // The row matching this package and activity class is updated first, and the same
                // values are inserted only when no row matched, so repeated calls update the
                // existing row instead of inserting again.
                int updatedRows = localContentResolver.update(localUri, localContentValues, SAMSUNG_RESOLUTION, new String[]{packName, c.getClassName()});
                if(updatedRows == 0)
                {
                    localContentResolver.insert(localUri,localContentValues);
                }
            }
            catch (Exception ex)
            {
                // do nothing atm
            }
        }
    }

}
