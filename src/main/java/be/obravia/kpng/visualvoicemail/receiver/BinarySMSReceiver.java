/*
 * Passes incoming binary SMS from whitelisted senders to SmsManager. Each PDU in the intent is
 * decoded, and its body is handed on once for every whitelist resource entry equal to the sender.
 * Handing on happens when the service is enabled, when preferences hold a wish to enable it, or
 * when they hold a wish to disable it. When SmsManager reports the body as handled, the broadcast
 * is aborted so later receivers don't get it.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

public class BinarySMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Get bundle
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Get PDUs
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (int i = 0; i < pdus.length; i++) {
				// Convert to SmsMessage object
				SmsMessage recMsg = SmsMessage.createFromPdu((byte[]) pdus[i]);
				
				// Get contents
				String recMsgString = recMsg.getMessageBody();

				// Get sender address
				String fromAddress = recMsg.getOriginatingAddress();
				DebugLogger.getInstance().log("obravia_vvm", "sender binary: " + fromAddress);

				String[] wl_senders = context.getResources().getStringArray(R.array.receiver_text_whitelist);

				// The loop doesn't stop at a match, so a sender listed twice in the whitelist gets
				// its body handed on twice.
				for (int j = 0; j < wl_senders.length; j++) {
					if (fromAddress.equals(wl_senders[j])) {
						if (SettingsManager.getInstance(context.getApplicationContext()).isEnabled()) {
							if (SmsManager.getInstance(context).onMessageReceived(recMsgString)) {
								abortBroadcast();
							}
						} else {
							if (PreferencesManager.getInstance(context.getApplicationContext()).wantsToEnable()) {
								if (SmsManager.getInstance(context).onMessageReceived(recMsgString)) {
									abortBroadcast();
								}
							} else {
								if (PreferencesManager.getInstance(context.getApplicationContext()).wantsToDisable()) {
									// The disable wish is cleared before handling, so only one
									// message passes under it.
									PreferencesManager.getInstance(context.getApplicationContext()).setWantsToDisable(false);
									if (SmsManager.getInstance(context).onMessageReceived(recMsgString)) {
										abortBroadcast();
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
