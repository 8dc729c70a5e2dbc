/*
 * Base for plain activities that asks MultipleInstancesChecker for conflicting apps on creation. A
 * non-empty list sets blocked and shows a BlockDialog whose cancellation finishes the activity,
 * while an empty list runs the no-argument onCreate hook where subclasses set up their screen.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import be.obravia.kpng.visualvoicemail.activity.util.AppInfo;
import be.obravia.kpng.visualvoicemail.activity.util.MultipleInstancesChecker;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class BaseActivity extends SherlockActivity {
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
			// Subclass setup runs only here, so a blocked activity never builds its own views.
			onCreate();
		}
	}

	protected void onCreate() {
		//needed in order to make sure that the base activity does not check every time for multiple instances
	}

}
