/*
 * Covers first launch under Robolectric: without an account StartActivity forwards to the
 * tutorial, whose Next button stays disabled until the terms row is clicked. With a Host in state
 * R, pressing Next finishes the tutorial, starts DashboardActivity and leaves an account in
 * ConfigManager.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.StartActivity;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/**
	 * Robolectric only records the intent StartActivity starts, so the tutorial is built from it;
	 * the assertion fails early if the app went elsewhere.
	 */
	private TutorialActivity openTutorial() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
	}

	@Test
	public void freshInstallOpensTermsAndTickingEnablesNext() {
		TutorialActivity tutorial = openTutorial();
		Button nextButton = (Button) tutorial.findViewById(R.id.next_button);
		assertFalse(nextButton.isEnabled());
		tutorial.findViewById(R.id.lin_terms).performClick();
		assertTrue(nextButton.isEnabled());
	}

	@Test
	public void readySubscriberIsRegisteredAndOpensTheDashboard() throws Exception {
		try (Host host = new Host("R")) {
			TutorialActivity tutorial = openTutorial();
			tutorial.findViewById(R.id.lin_terms).performClick();
			tutorial.findViewById(R.id.next_button).performClick();
			assertTrue(host.waitFor(() -> tutorial.isFinishing(), 10000));
			assertEquals(DashboardActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
			// Proves the SMS centre's answer was stored, not just that the screens changed.
			assertTrue(ConfigManager.getInstance(tutorial).hasConfig());
		}
	}
}
