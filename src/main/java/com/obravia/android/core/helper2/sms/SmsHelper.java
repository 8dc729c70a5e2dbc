/*
 * Sends text messages through the platform SmsManager and reports each outcome to listeners. One
 * shared instance registers two broadcast receivers, one for the sent action and one for the
 * delivered action. Each send attaches pending intents that the system broadcasts back, and an
 * integer id extra in them routes the result. fireSmsSendComplete hands a result to a per-send
 * listener kept in an id-keyed map, then to an optional global listener. Sends made with a
 * listener take their id from a counter, while a plain send carries no id.
 */
package com.obravia.android.core.helper2.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.obravia.android.core.helper2.AbstractHelper;
import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.core.helper2.sms.interfaces.OnSmsSendCompleteListener;

import java.util.HashMap;

public class SmsHelper  extends AbstractHelper {
	
	private static final String TAG = "obravia_smshelper";
	
	private static SmsHelper _instance;
	/**
	 * Next id for a listener send. It starts at 1 and goes up on every such call, so an id is
	 * skipped when an earlier id is reused.
	 */
	private int mLastId = 1;	
	/**
	 * These action names are used both for the outgoing intents and for the receiver filters, so
	 * the two must match for any result to arrive.
	 */
	private final String SENT = "SMS_SENT";
    private final String DELIVERED = "SMS_DELIVERED";
    private OnSmsSendCompleteListener mSmsSendCompleteListener;
    
    private final String KEY_SMS_ID = "smsId";
    /**
     * Per-send listeners, keyed by the id carried in the broadcast extras.
     */
    private HashMap<Integer, OnSmsSendCompleteListener> mSingleListeners = new HashMap<Integer, OnSmsSendCompleteListener>();
    
	/**
	 * Only get() calls this, so each receiver is registered once for the life of the instance.
	 */
	private SmsHelper() {
		getContext().registerReceiver(new BroadcastReceiver() {
		            @Override
		            public void onReceive(Context context, Intent intent) {
		            	// A broadcast without the extra is reported as id 0, which the counter
		            	// never hands out.
		            	int smsId = 0;
		            	if(intent.hasExtra(KEY_SMS_ID))
		                	smsId = intent.getExtras().getInt(KEY_SMS_ID);            	
		                // The system sets this code on the sent broadcast. Each listed error code
		                // maps to SMS_FAILED, and any unlisted code fires nothing.
		                switch (getResultCode())
		                {
		                case Activity.RESULT_OK:
		                	fireSmsSendComplete(SmsStatus.SMS_SENT, smsId);
		                    break;
		                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                	fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
		                	break;
		                case SmsManager.RESULT_ERROR_NO_SERVICE:
		                	fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
		                    break;
		                case SmsManager.RESULT_ERROR_NULL_PDU:
		                	fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
		                    break;
		                case SmsManager.RESULT_ERROR_RADIO_OFF:
		                	fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
		                    break;
		                }
		            }
		        }, new IntentFilter(SENT));

		        //---when the SMS has been delivered---
		        getContext().registerReceiver(new BroadcastReceiver() {
		            @Override
		            public void onReceive(Context context, Intent intent) {
		            	int smsId = 0;
		            	if(intent.hasExtra(KEY_SMS_ID))
		                	smsId = intent.getExtras().getInt(KEY_SMS_ID);
		                // For the delivery report, OK means delivered and CANCELED means failed;
		                // other codes fire nothing.
		                switch (getResultCode())
		                {
		                    case Activity.RESULT_OK:
		                    	fireSmsSendComplete(SmsStatus.SMS_DELIVERED, smsId);
		                        break;
		                    case Activity.RESULT_CANCELED:
		                    	fireSmsSendComplete(SmsStatus.SMS_FAILED, smsId);
		                      break;
		                }
		            }
		        }, new IntentFilter(DELIVERED)); 		
	}
	
	public static SmsHelper get() {
		if (_instance == null)
			_instance = new SmsHelper();
		return _instance;
	}
	
	/**
	 * Replaces any earlier global listener; null turns global reports off.
	 */
	public void setSmsSendCompleteListener(OnSmsSendCompleteListener pSmsSendCompleteListener) {
		mSmsSendCompleteListener = pSmsSendCompleteListener;
	}		
	
	 public void sendSms (String pMessage, String pNumber) {
		 LogcatHelper.get().d(TAG, pMessage + " to " + pNumber);
		if ((pMessage != null) && (pNumber != null)) {
			SmsManager sm = SmsManager.getDefault();			
			
			// With request code 0 and no extras, every plain send shares one pending intent per
			// action, so its outcomes reach only the global listener.
			PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(SENT), 0);
		    PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(DELIVERED), 0);		    
			sm.sendTextMessage(pNumber, null, pMessage, sentPI, deliveredPI);			
		}
	}
	
	 public void sendSms (String pMessage, String pNumber, OnSmsSendCompleteListener pOnSendCompleteListener) {
		 LogcatHelper.get().d(TAG, pMessage + " to " + pNumber);
		// Example: with mLastId at 1, a new listener gets id 1 and mLastId becomes 2.
		int lSmsId = mLastId;
		mLastId ++;
		// A listener already waiting in the map, matched by equals, reuses its earlier id. For
		// example, sending twice with the same listener gives id 1 both times while mLastId
		// reaches 3.
		if(mSingleListeners.containsValue(pOnSendCompleteListener)) {
			for(Integer i : mSingleListeners.keySet()) {
				if(mSingleListeners.get(i).equals(pOnSendCompleteListener)) {
					lSmsId = i;
					break;
				}
			}
		} else {
			// A per-send listener stays in the map until its send is delivered or failed.
			mSingleListeners.put(lSmsId, pOnSendCompleteListener);
		}
		if ((pMessage != null) && (pNumber != null)) {
			SmsManager sm = SmsManager.getDefault();
			
			Intent sent = new Intent(SENT);
			Intent delivered = new Intent(DELIVERED);
			
			sent.putExtra(KEY_SMS_ID, lSmsId);
			delivered.putExtra(KEY_SMS_ID, lSmsId);

			// a distinct request code per id keeps the extras of earlier pending intents from being reused
			PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), lSmsId, sent, 0);
		    PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), lSmsId, delivered, 0);	 
			sm.sendTextMessage(pNumber, null, pMessage, sentPI, deliveredPI);
		}
	}

	 /**
	  * The caller picks the id and no listener is stored, so a result reaches a per-send listener
	  * only if that id is already in the map.
	  */
	 public void sendSms(String pMessage, String pNumber, int pSmsId) {
			if ((pMessage != null) && (pNumber != null)) {
				SmsManager sm = SmsManager.getDefault();
				
				Intent sent = new Intent(SENT);
				Intent delivered = new Intent(DELIVERED);
				
				sent.putExtra(KEY_SMS_ID, pSmsId);
				delivered.putExtra(KEY_SMS_ID, pSmsId);

				PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), pSmsId, sent, 0);
			    PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), pSmsId, delivered, 0);
				sm.sendTextMessage(pNumber, null, pMessage, sentPI, deliveredPI);
			}
		}
	 
	 /**
	  * True only when the device has the telephony feature and reports a phone type other than
	  * none.
	  */
	 public boolean isAbleToSendSMS() {
		   boolean toReturn = false;
		   boolean hasTelephony = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		   if (hasTelephony) {
		  	    TelephonyManager tmgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		  	    if(tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
		  	       toReturn = true; //can SMS
		  	    }
		   }
		   return toReturn;
		}
	 
	 /**
	  * A per-send listener is called first, then the global one, so one event can reach two
	  * listeners. A delivered or failed outcome is the last for its send, so it also drops the
	  * per-send listener.
	  */
	 private void fireSmsSendComplete(SmsStatus pStatus, int pSmsId) {
		 if(mSingleListeners.containsKey(pSmsId))
			 (pStatus == SmsStatus.SMS_SENT ? mSingleListeners.get(pSmsId) : mSingleListeners.remove(pSmsId)).OnSmsSendComplete(pStatus, pSmsId);
		 if (mSmsSendCompleteListener != null)
			 mSmsSendCompleteListener.OnSmsSendComplete(pStatus, pSmsId);
		 
	 }

	    public Boolean isMobileAvailable() {
	    	// check for mobile network
	    	TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// True when the network operator code is null or non-empty; an empty code gives false.
			return (tel.getNetworkOperator() == null || !tel.getNetworkOperator().equals(""));
	    }
}
