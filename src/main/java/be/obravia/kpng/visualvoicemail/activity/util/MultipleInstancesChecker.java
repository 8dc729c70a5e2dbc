/*
 * Lists other installed builds of the app from a fixed set of package names, skipping the running
 * package, and returns each one found as an AppInfo with its label and icon.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class MultipleInstancesChecker {
	public ArrayList<AppInfo> checkForInstances(Context context) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		String[] packages = new String[] { "be.basecompany.vvm.base.debug",
				"be.basecompany.vvm.base", "be.basecompany.vvm.contact",
				"be.basecompany.vvm.turk.telekom", "be.basecompany.vvm.jim",
				"be.basecompany.vvm.rtl" };

		for (String packageName : packages) {
			// The comparison ignores case, so the running package is skipped however its name is
			// cased.
			if (!context.getApplicationContext().getPackageName()
					.equalsIgnoreCase(packageName)) {
				// A package that is not installed throws NameNotFoundException, which is
				// swallowed, so it simply does not appear; an empty list means none were found.
				try {
					PackageInfo pInfo = context.getPackageManager()
							.getPackageInfo(packageName, 1);
					AppInfo app = new AppInfo();
					app.setAppName(pInfo.applicationInfo.loadLabel(
							context.getPackageManager()).toString());
					app.setAppIcon(pInfo.applicationInfo.loadIcon(context
							.getPackageManager()));
					apps.add(app);
				} catch (PackageManager.NameNotFoundException e) {}
			}
		}
		return apps;
	}
}
