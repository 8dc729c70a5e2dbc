/*
 * Reports whether the GPS location provider is turned on, through a lazily created shared instance
 * that takes its context from AbstractHelper.
 */
package com.obravia.android.core.helper2.location;

import android.content.Context;
import android.location.LocationManager;

import com.obravia.android.core.helper2.AbstractHelper;

/**
 * Gives access to several specific location information
 * 
 */
public class LocationHelper extends AbstractHelper {

	private static LocationHelper _instance;

	public static LocationHelper get() {
		if (_instance == null) {
			_instance = new LocationHelper();
		}

		return _instance;
	}

	private LocationHelper() {
	}

	public boolean isGpsEnabled()
	{
		LocationManager lManager = (LocationManager)this.getContext().getSystemService(Context.LOCATION_SERVICE);
		// This reflects the provider's enabled setting, not whether a position fix exists.
		return lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
