/*
 * On every connectivity change, re-registers the Scheduler's alarms. Then, if a data connection
 * exists and preferences say voicemails are waiting to sync, it asks the Scheduler to download
 * messages.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.Scheduler;

import com.obravia.android.core.helper2.network.NetworkHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "obravia_vvm";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.getInstance().log(TAG, "Connectivity changed !");

        // Restore alarms
        Scheduler.getInstance(context).restoreAlarms();

        // Check if we have a connection and if we have voicemails we need to sync to the backend
        if (NetworkHelper.get().hasDataConnection() && PreferencesManager.getInstance(context).hasToSyncVoiceMails()) {
            // Without a data connection nothing here clears the pending-sync flag, so a later
            // connectivity change checks it again.
            DebugLogger.getInstance().log(TAG, "We need to sync voicemails");

            Scheduler.getInstance(context).scheduleDownloadMessages(false);
        }
    }
}
