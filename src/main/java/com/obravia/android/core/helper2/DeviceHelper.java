/*
 * Reads device identity values: a hashed device id and, from the telephony service, the subscriber
 * id, line number and network code. The telephony values fall back to an empty string when they
 * are absent or can't be read.
 */
package com.obravia.android.core.helper2;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obravia.android.core.helper2.network.NetworkHelper;
import com.obravia.android.core.security.SHA1;

import org.jetbrains.annotations.Nullable;

public class DeviceHelper extends AbstractHelper
{
	private static DeviceHelper _instance = null;

	private static final String TAG = "obravia_devicehelper";

	public static DeviceHelper get()
	{
		if (_instance == null)
		{
			_instance = new DeviceHelper();
		}
		
		return _instance;
	}
	
	private DeviceHelper()
	{
	}

	public String getDeviceId()
	{
		String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String macAddress = NetworkHelper.get().getMacAddress();

		// Hashes ANDROID_ID followed by the MAC address, or the MAC address alone when ANDROID_ID
		// is null, so the result changes if either value changes.
		android_id = (android_id != null ? SHA1.sha1(android_id + macAddress) : SHA1.sha1(macAddress));

		return android_id;

	}

	/**
	 * Returns the IMSI.
	 * 
	 * @return IMSI
	 */
	public String getImsi()
	{
		String imsi = "";
		try
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			imsi = mTelephonyMgr.getSubscriberId();

			if (imsi == null)
				imsi = "";

		}
		catch (Exception e)
		{
		}
		return imsi;
	}

	/**
	 * Returns the phonenumber.
	 * 
	 * @return Phonenumber
	 */
	@Nullable
	public String getPhoneNumber()
	{
		// Returns an empty string, not null, when the number is unknown or any exception occurs.
		String phone = "";
		try
		{
			TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			phone = tMgr.getLine1Number();
			if (phone == null)
				phone = "";
		}
		catch (Exception e)
		{

		}

		return phone;
	}

	/**
	 * Return the MNC
	 * 
	 * @return Mobile Network Code
	 */
	public String getMnc()
	{
		TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getSimOperator();

		if (networkOperator != null)
		{
			try
			{
				// The SIM operator is the 3-digit MCC followed by the MNC. Parsing drops leading
				// zeros, so "12305" gives "5", and a short or non-numeric value falls through to
				// "".
				int mnc = Integer.parseInt(networkOperator.substring(3));
				LogcatHelper.get().d(TAG, String.valueOf(mnc));
				return String.valueOf(mnc);
			}
			catch (Exception e)
			{
			}
		}

		return "";

	}
}
