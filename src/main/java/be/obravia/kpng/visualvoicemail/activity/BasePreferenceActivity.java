/*
 * Preference-activity base with the same startup gate: MultipleInstancesChecker runs on creation,
 * and a non-empty result sets blocked and shows a BlockDialog that finishes the activity when
 * cancelled. An empty result calls the no-argument onCreate hook that subclasses override to build
 * their preferences.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.activity.util.AppInfo;
import be.obravia.kpng.visualvoicemail.activity.util.MultipleInstancesChecker;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.ArrayList;

public class BasePreferenceActivity extends SherlockPreferenceActivity {
	private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	public boolean blocked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MultipleInstancesChecker checker = new MultipleInstancesChecker();
		apps = checker.checkForInstances(this);
		if (apps.size() > 0) {
			blocked = true;
			BlockDialog dialog = new BlockDialog(this, apps);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		} else {
			blocked = false;
			// Subclass setup is reached only on this branch, so a blocked screen never loads its
			// own preferences.
			onCreate();
		}
	}

	protected void onCreate() {
		// needed in order to make sure that the base activity does not check
		// every time for multiple instances
	}

}
