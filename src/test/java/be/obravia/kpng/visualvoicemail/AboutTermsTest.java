/*
 * Checks the About and Terms screens. Each one shows its own text, and each one's home item sends
 * the user back to DashboardActivity with the clear-top flag set. Both screens go through the
 * shared assertUpOpensDashboard check.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.AboutActivity;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.TermsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutTermsTest {

	/**
	 * Resets the app after every test, so one test's screens and settings do not carry into the
	 * next.
	 */
	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertUpOpensDashboard(Activity activity) {
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), home.getComponent().getClassName());
		// The mask keeps only the clear-top bit, so any other flags on the intent cannot fail the
		// comparison.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void aboutShowsTheVersionAndTermsTheText() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(text(about, R.id.txt_terms).startsWith("Visual Voicemail"));
		assertEquals("Version 1.5.7", text(about, R.id.txt_terms_version));
		assertUpOpensDashboard(about);

		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		String shown = text(terms, R.id.txt_terms);
		// Passing shown as the failure message prints the actual text. The text must open with the
		// title and show no raw <p> tags.
		assertTrue(shown, shown.startsWith("Terms and conditions") && !shown.contains("<p>"));
		assertUpOpensDashboard(terms);
	}
}
