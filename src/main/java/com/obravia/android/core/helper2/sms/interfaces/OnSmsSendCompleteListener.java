/*
 * Callback that receives each reported send outcome together with the id its send carried.
 */
package com.obravia.android.core.helper2.sms.interfaces;

import com.obravia.android.core.helper2.sms.SmsStatus;

public interface OnSmsSendCompleteListener {
	public abstract void  OnSmsSendComplete (SmsStatus pStatus, int pSmsId);
}
