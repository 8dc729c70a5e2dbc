package be.obravia.kpng.visualvoicemail.activity.util;

import android.graphics.drawable.Drawable;

/**
 * Name and icon of an installed app, as shown in the block dialog.
 */
public class AppInfo {
	private String mAppName;
	private Drawable mAppIcon;

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appName) {
		this.mAppName = appName;
	}

	public Drawable getAppIcon() {
		return mAppIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.mAppIcon = appIcon;
	}
}
