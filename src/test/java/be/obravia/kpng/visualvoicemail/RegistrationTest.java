package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import be.obravia.kpng.visualvoicemail.activity.StartActivity;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Test
	public void freshInstallOpensTermsAndTickingEnablesNext() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
		Button nextButton = (Button) tutorial.findViewById(R.id.next_button);
		assertFalse(nextButton.isEnabled());
		tutorial.findViewById(R.id.lin_terms).performClick();
		assertTrue(nextButton.isEnabled());
	}
}
