// Stand-in for the Fabric SDK (io.fabric.sdk.android): keeps the kits given to with() so getKit()
// finds them; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

	private static Fabric sInstance;

	private final List<Kit> mKits = new ArrayList<Kit>();

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (sInstance == null) {
			sInstance = new Fabric();
		}
		for (Kit kit : kits) {
			sInstance.mKits.add(kit);
		}
		return sInstance;
	}

	/** Returns the kit of that class given to with(), or null when none was. */
	public static synchronized <T extends Kit> T getKit(Class<T> type) {
		if (sInstance != null) {
			for (Kit kit : sInstance.mKits) {
				if (type.isInstance(kit)) {
					return type.cast(kit);
				}
			}
		}
		return null;
	}
}
