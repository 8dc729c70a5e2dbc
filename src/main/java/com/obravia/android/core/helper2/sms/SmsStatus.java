/*
 * The outcomes that SmsHelper's sent and delivered receivers report to listeners.
 */
package com.obravia.android.core.helper2.sms;

public enum SmsStatus {
	SMS_SENT,
	SMS_DELIVERED,
	SMS_FAILED
}
