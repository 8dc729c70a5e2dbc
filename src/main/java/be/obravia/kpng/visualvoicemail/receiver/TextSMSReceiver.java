/*
 * Filters incoming text SMS while the voicemail service is enabled. Each PDU is decoded and, when
 * its sender equals a whitelist resource entry, its body is tested against four plain-SMS regular
 * expressions. A match aborts the broadcast so the message goes no further; otherwise the message
 * is only logged.
 */
package be.obravia.kpng.visualvoicemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import java.util.regex.Pattern;

public class TextSMSReceiver extends BroadcastReceiver {
	
	/**
	 * Each pattern is compiled from string resources the first time it is needed and kept in this
	 * receiver instance. A body that matches an earlier pattern never causes the later ones to be
	 * compiled.
	 */
	private Pattern mRegexNL;
	private Pattern mRegexEn;
	private Pattern mRegexFr;
	private Pattern mRegexTk;	

	@Override
	public void onReceive(Context context, Intent intent) {
		// if vvm is enabled, whitelisted messages matching a plain-SMS pattern are not broadcast further
		if (SettingsManager.getInstance(context.getApplicationContext()).isEnabled()) {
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
	
					String[] wl_senders = context.getResources().getStringArray(R.array.receiver_text_whitelist);
	
					for (int j = 0; j < wl_senders.length; j++) {
						// TextUtils.equals accepts a null sender address, which counts as unequal
						// to any non-null whitelist entry.
						if (TextUtils.equals(fromAddress, wl_senders[j])) {
							DebugLogger.getInstance().log("apptrakt_vvm", recMsgString);
							if (isMessageIllegal(context, recMsgString)) {
								abortBroadcast();
	
								DebugLogger.getInstance().log("obravia_vvm", "Message is illegal, killed");
	
								// The break only leaves the whitelist loop; the remaining PDUs of
								// the same intent are still checked.
								break;
							} else {
								DebugLogger.getInstance().log("apptrakt_vvm", "Message is not illegal" + recMsgString);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first pattern whose find succeeds, which matches anywhere in the body
	 * rather than the whole body. It returns false only after all four patterns fail.
	 */
	private boolean isMessageIllegal(Context context, String recMsgString) {
		boolean holdFire = false;
		
		if (mRegexNL == null) {
			mRegexNL = Pattern.compile(context.getString(R.string.regex_plain_sms_nl));
		}
		if (mRegexNL.matcher(recMsgString).find()) {
			holdFire = true;
		} else {
			if (mRegexEn == null) {
				mRegexEn = Pattern.compile(context.getString(R.string.regex_plain_sms_en));
			}
			if (mRegexEn.matcher(recMsgString).find()) {
				holdFire = true;
			} else {
				if (mRegexFr == null) {
					mRegexFr = Pattern.compile(context.getString(R.string.regex_plain_sms_fr));
				}
				if (mRegexFr.matcher(recMsgString).find()) {
					holdFire = true;
				} else {
					if (mRegexTk == null) {
						mRegexTk = Pattern.compile(context.getString(R.string.regex_plain_sms_tk));
					}
					if (mRegexTk.matcher(recMsgString).find()) {
						holdFire = true;
					}
				}
			}
		}
		
		return holdFire;
	}
}
