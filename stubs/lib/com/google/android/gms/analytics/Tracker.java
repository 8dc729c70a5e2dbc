// Stand-in for Google Analytics v4 (com.google.android.gms.analytics): a tracker that writes its
// hits to logcat instead of sending them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private static final String TAG = "Analytics";

	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	/** The screen name stays on the tracker and goes with every later hit. */
	public void setScreenName(String screenName) {
		mFields.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new HashMap<String, String>(mFields);
		fields.putAll(hit);
		Log.d(TAG, "hit (not sent): " + fields);
	}
}
