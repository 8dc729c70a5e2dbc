/*
 * Drives first-run registration through the tutorial under Robolectric against Host, whose SMS
 * centre answers the app's STATUS and ACTIVATE messages according to a one-letter state. Most
 * tests open a Host with a starting state in try-with-resources and move from StartActivity to
 * TutorialActivity with register(). They then check the error dialog, the SMS last recorded by the
 * shadow SmsManager, or the activity started next. Posted work is run by idling or advancing the
 * shadow main looper, and Host.waitFor waits up to a time limit for a condition.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.StartActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/** Starts the app, ticks the terms and presses Next. */
	private ActivityController<TutorialActivity> register() {
		// With no stored account StartActivity forwards to the tutorial; Robolectric only records
		// that intent, so the tutorial is built from it here.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, next).setup();
		// Next stays disabled until the terms row is ticked; the controller is returned so callers
		// can reach the activity or tear it down.
		controller.get().findViewById(R.id.lin_terms).performClick();
		controller.get().findViewById(R.id.next_button).performClick();
		return controller;
	}

	/**
	 * Null both when no alert dialog was ever created and when the latest one is no longer
	 * showing, so a dismissed error does not count as current.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * All three conditions must hold in the same check within 15 seconds: tutorial finishing, the
	 * server's nut closed and ApiManager with no call running, so the dashboard check comes after
	 * the server exchange.
	 */
	private static void assertOpensDashboard(Host host, TutorialActivity tutorial) {
		assertTrue(host.waitFor(() -> tutorial.isFinishing() && host.server.isNutClosed()
				&& !ApiManager.getInstance(tutorial).isCalling(), 15000));
		assertEquals(DashboardActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void foreignSimShowsTheErrorAndSendsNoStatus() throws Exception {
		try (Host host = new Host("R")) {
			// Set before Next so the check it triggers sees this id, which must be refused before
			// any STATUS SMS goes out.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("208011234567890");
			register();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.error_customer_unknown), dialogMessage());
			assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
		}
	}

	@Test
	public void newSubscriberClosesTheNutAndOpensTheDashboard() throws Exception {
		try (Host host = new Host("N")) {
			TutorialActivity tutorial = register().get();
			assertOpensDashboard(host, tutorial);
		}
	}

	/** P: ACTIVATE; the first one goes unanswered, is sent again after the timeout, then N follows. */
	@Test
	public void provisionedSubscriberIsActivatedWithRetry() throws Exception {
		try (Host host = new Host("P")) {
			TutorialActivity tutorial = register().get();
			ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
			assertEquals("STATUS", sms.getLastSentTextMessageParams().getText());
			sms.clearLastSentTextMessageParams();
			// Takes the SMS centre's first reply to STATUS, element 0 the sender and element 1 the
			// body, and delivers it as a binary SMS.
			String[] status = host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0);
			host.deliverBinarySms(status[0], status[1]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("ACTIVATE", sms.getLastSentTextMessageParams().getText());
			sms.clearLastSentTextMessageParams();

			// Advancing the clock by activation_timeout_ms fires the retry, so ACTIVATE is sent a
			// second time and the status line shows the retrying text.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.activation_timeout_ms)));
			assertEquals("ACTIVATE", sms.getLastSentTextMessageParams().getText());
			assertEquals(app.getString(R.string.error_retrying_activating), ((TextView) tutorial.findViewById(R.id.txt_status)).getText().toString());
			assertOpensDashboard(host, tutorial);
			assertEquals("R", host.smsCenter.getState());
		}
	}

	/** P, and no ACTIVATE is answered: activation stops after the configured attempts, each P starting anew. */
	@Test
	public void unansweredActivationStopsAtTheMaximumAttempts() throws Exception {
		try (Host host = new Host("P")) {
			register();
			ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
			sms.clearLastSentTextMessageParams();
			String[] status = host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0);
			Duration timeout = Duration.ofMillis(app.getResources().getInteger(R.integer.activation_timeout_ms));
			// Two rounds check that each new P status resets the attempt count. With
			// activation_max_attempts of, say, 3, a round sees three ACTIVATE messages, one per
			// timeout. The idle after the third sends none and shows the exceeded dialog.
			for (int round = 0; round < 2; round++) {
				host.deliverBinarySms(status[0], status[1]);
				for (int i = 0; i < app.getResources().getInteger(R.integer.activation_max_attempts); i++) {
					assertEquals("ACTIVATE", sms.getLastSentTextMessageParams().getText());
					sms.clearLastSentTextMessageParams();
					shadowOf(Looper.getMainLooper()).idleFor(timeout);
				}
				assertNull(sms.getLastSentTextMessageParams());
				assertEquals(app.getString(R.string.error_activation_exceeded_dialog), dialogMessage());
			}
		}
	}

	@Test
	public void unknownOrBlockedSubscriberShowsTheErrorAndEnablesPrevious() throws Exception {
		try (Host host = new Host("U")) {
			// One Host serves both cases; setState changes the SMS centre's answer before each
			// fresh registration.
			String[][] cases = { { "U", app.getString(R.string.error_subscriber_unknown) }, { "B", app.getString(R.string.error_subscriber_blocked) } };
			for (String[] c : cases) {
				host.smsCenter.setState(c[0]);
				ActivityController<TutorialActivity> controller = register();
				TutorialActivity tutorial = controller.get();
				// Previous is disabled while registration runs and comes back only with the error
				// dialog, and the tutorial stays open.
				assertFalse(tutorial.findViewById(R.id.prev_button).isEnabled());
				assertTrue(c[0], host.waitFor(() -> c[1].equals(dialogMessage()), 10000));
				assertTrue(tutorial.findViewById(R.id.prev_button).isEnabled());
				assertFalse(tutorial.isFinishing());
				// Tears this case's activity down before the next case builds a new tutorial.
				controller.pause().stop().destroy();
			}
		}
	}

	/** The account stored as the app stores a STATUS SMS; then the app starts in a new process. */
	@Test
	public void laterStartOpensTheDashboard() throws Exception {
		// A STATUS message in the text form VVMSms.parse reads; storing it as the app would and
		// then calling resetApp stands for a later launch with a saved account.
		String status = "STATUS:st=R;rc=0;srv=localhost;u=" + Host.USER + ";pw=" + Host.PASSWORD + ";pw_len=4-8;g_len=60;vs_len=10";
		ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(status, app));
		Host.resetApp();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(DashboardActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}
}
