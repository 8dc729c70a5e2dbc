/*
 * Shows the about screen with HTML-formatted terms and the installed version name, reports the
 * screen to analytics each time it starts, and sends the action bar's home button to the
 * dashboard.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;

import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.about);
		
		((TextView)findViewById(R.id.txt_terms)).setText(Html.fromHtml(getString(R.string.about)));
		
		PackageInfo pInfo;
		try {
			// If the package lookup or the version text fails, the exception is swallowed and the
			// version view keeps whatever text it already had.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			((TextView)findViewById(R.id.txt_terms_version)).setText(getString(R.string.txt_about_version) + version);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Settings/About");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intentHome = new Intent(this, DashboardActivity.class);
			// If a dashboard is already in the task, CLEAR_TOP closes every activity above it
			// instead of stacking another dashboard over this screen.
			intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHome);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
