/*
 * Shows the terms text from an HTML-formatted string resource, records a screen view on each
 * start, and sends the home button to the dashboard.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;

import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate() {
        setContentView(R.layout.terms);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView txtTerms = (TextView) findViewById(R.id.txt_terms);
        // Html.fromHtml turns the markup in the string into styled text for the TextView.
        txtTerms.setText(Html.fromHtml(getString(R.string.tutorial_terms)));
    }

    @Override
    protected void onStart() {
        super.onStart();

        ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Settings/Terms");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home goes to the dashboard with CLEAR_TOP, not back to the settings screen that
            // opened this one.
            Intent intentHome = new Intent(this, DashboardActivity.class);
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentHome);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
