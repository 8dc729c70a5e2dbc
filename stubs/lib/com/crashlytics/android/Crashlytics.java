// Stand-in for the Crashlytics kit (com.crashlytics.android): reports go to logcat only, nothing
// is sent out.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static final String TAG = "Crashlytics";

	public final Core core = new Core();

	/** The kit given to Fabric.with, or null before that. */
	public static Crashlytics getInstance() {
		return Fabric.getKit(Crashlytics.class);
	}

	public static class Core {

		private String mUserIdentifier;

		public void setUserIdentifier(String identifier) {
			mUserIdentifier = identifier;
		}

		public void logException(Throwable throwable) {
			Log.e(TAG, "non-fatal exception (user " + mUserIdentifier + ")", throwable);
		}
	}
}
