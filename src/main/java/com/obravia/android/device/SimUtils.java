package com.obravia.android.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.jetbrains.annotations.NotNull;

public class SimUtils {
	
	private static TelephonyManager getTelephonyManager(@NotNull Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Check if device has a SIM card
	 * @return true if sim card is available
	 */
	public static boolean hasSimCard(@NotNull Context context) {
	    // Only ABSENT and UNKNOWN count as no card; locked or not-ready states still return true.
	    int simState = getTelephonyManager(context).getSimState();
	    boolean result = false;

	    switch (simState) {
	        case TelephonyManager.SIM_STATE_ABSENT: result = false;
	        break;
	        case TelephonyManager.SIM_STATE_UNKNOWN: result = false;
	        break;
	        default: result = true;
	        break;
	    }
	    
	    return result;
	}
	
	/**
	 * Get the serial of the SIM card
	 * @return the serial number of SIM 
	 */
	public static String getSimSerial(@NotNull Context context) {
		// Returns whatever the telephony service reports, which may be null when no SIM serial is
		// available.
		return getTelephonyManager(context).getSimSerialNumber();
	}
}
