/*
 * Drives DashboardActivity under Robolectric against a Host and checks the dialog that each sync
 * problem raises, plus the listeners and password handling around it. Each test opens a Host in
 * try-with-resources and calls SyncTest.register to set up the registered state. It then bends one
 * condition (mobile data, server, stored voicemails, IMSI, password) and opens the dashboard
 * through SyncTest.openDashboard, which idles the main looper 5 s. Dialogs that come from a sync
 * reply are awaited with host.waitFor on dialogMessage. Dialogs raised while the dashboard opens
 * are asserted at once. Host.resetApp runs after every test, pass or fail.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import stubs.operator.VvmServer;

/** The dashboard's dialogs around the sync: no mobile data, server failure, full mailbox, changed SIM, refused login. */
@RunWith(RobolectricTestRunner.class)
public class SyncDialogsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/**
	 * Only the latest AlertDialog Robolectric recorded is read, and null comes back when none was
	 * shown or that one is no longer showing. So a dismissed earlier dialog cannot make a later
	 * wait succeed.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void noMobileDataAndAFailingServerShowTheirDialogs() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			// Mobile data is turned off before the dashboard opens, so its first check already
			// meets the no-data case.
			host.setMobileData(false);
			ActivityController<DashboardActivity> controller = SyncTest.openDashboard();
			DashboardActivity dashboard = controller.get();
			String apn = dashboard.getString(R.string.error_not_on_data_network);
			assertTrue(host.waitFor(() -> apn.equals(dialogMessage()), 10000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling runs the click's work on the main looper, so the APN settings intent has been
			// started before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());

			// With data back but the server stopped, only the server failure is left for the next
			// attempt.
			host.setMobileData(true);
			host.server.stop();
			// The lifecycle cycle takes the same dashboard through pause to resume again, so its
			// start-up checks rerun without building a new activity; the 5 s idle matches
			// openDashboard's.
			controller.pause().stop().restart().start().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			String unknown = dashboard.getString(R.string.error_unknown);
			assertTrue(host.waitFor(() -> unknown.equals(dialogMessage()), 10000));
		}
	}

	@Test
	public void thirtyStoredVoicemailsGiveTheMailboxFullDialog() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			// Voicemail sync is turned off and greeting sync on, so the run below has to reach the
			// full-mailbox case from the 30 stored rows alone.
			PreferencesManager.getInstance(app).setHasToSyncVoicemails(false);
			PreferencesManager.getInstance(app).setHasToSyncGreetings(true);
			for (int i = 1; i <= 30; i++) {
				// Ids "1" to "30", all visible, not new and not deleted; 30 is the count this test
				// expects to trigger the dialog.
				SyncTest.storedVoiceMail("" + i, false, false, true);
			}
			DashboardActivity dashboard = SyncTest.openDashboard().get();
			String full = dashboard.getString(R.string.error_mailbox_full);
			assertTrue(host.waitFor(() -> full.equals(dialogMessage()), 15000));
		}
	}

	@Test
	public void changedSimOffersToDeleteAndRestart() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			// The stored IMSI is overwritten after register, so it no longer matches the SIM and
			// the dashboard sees a changed SIM.
			PreferencesManager.getInstance(app).setImsi("206209999999999");
			SyncTest.storedVoiceMail("1", true, false, true);
			DashboardActivity dashboard = SyncTest.openDashboard().get();
			// No wait here: the dialog must already be showing when openDashboard's 5 s idle ends.
			assertEquals(dashboard.getString(R.string.error_new_user_delete), dialogMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Accepting must finish the dashboard, start TutorialActivity, drop the config and
			// delete the voicemail stored above, leaving no uids.
			assertTrue(dashboard.isFinishing());
			assertEquals(TutorialActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
			assertFalse(ConfigManager.getInstance(app).hasConfig());
			assertTrue(SyncTest.repo().getAllUids().isEmpty());
		}
	}

	@Test
	public void aSimOfAnotherOperatorGetsTheUnknownSubscriberDialog() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			String foreign = "208011234567890";
			// Both the SIM and the stored IMSI get the same foreign value, so the SIM counts as
			// unchanged; only its prefix differs from the 206 value used above.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(foreign);
			PreferencesManager.getInstance(app).setImsi(foreign);
			DashboardActivity dashboard = SyncTest.openDashboard().get();
			assertEquals(dashboard.getString(R.string.error_subscriber_unknown), dialogMessage());
		}
	}

	@Test
	public void aClosedDashboardNoLongerListens() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			ActivityController<DashboardActivity> controller = SyncTest.openDashboard();
			// Destroying must unregister the dashboard from both managers; their private lists are
			// read through listeners().
			controller.pause().stop().destroy();
			assertFalse(listeners(ApiManager.getInstance(app), "mListeners").contains(controller.get()));
			assertFalse(listeners(SmsManager.getInstance(app), "mStatusListeners").contains(controller.get()));
		}
	}

	/** The listeners a manager of the app keeps. */
	static List<?> listeners(Object manager, String field) throws Exception {
		// getDeclaredField looks only at the manager's runtime class, not its superclasses. A
		// wrong name throws NoSuchFieldException, and a field that holds no List fails the cast.
		Field listeners = manager.getClass().getDeclaredField(field);
		listeners.setAccessible(true);
		return (List<?>) listeners.get(manager);
	}

	@Test
	public void refusedLoginAsksTheOperatorForTheAccount() throws Exception {
		try (Host host = new Host("R")) {
			SyncTest.register(host);
			// The server's password no longer matches the one registration stored, so the first
			// login is refused.
			host.server.setPassword("changed-1");
			DashboardActivity dashboard = SyncTest.openDashboard().get();
			// The STATUS reply brings the new password; the syncs it starts log in with it.
			assertTrue(host.waitFor(() -> "changed-1".equals(ConfigManager.getInstance(app).getConfig().mPw)
					&& !ApiManager.getInstance(app).isCalling(), 15000));
			// register set the voicemail sync flag; once the syncs with the new password are done
			// it must be cleared.
			assertFalse(PreferencesManager.getInstance(app).hasToSyncVoiceMails());

			// Blocked: a new voicemail's download is refused, and the STATUS reply gives the blocked dialog.
			host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
			// The SMS center's state changes to "B" and the password changes again, so the next
			// STATUS reply follows the blocked path.
			host.smsCenter.setState("B");
			host.server.setPassword("changed-2");
			// The first idle runs what is already queued; idleFor then moves the clock 5 s so
			// delayed work starts too.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			String blocked = dashboard.getString(R.string.error_subscriber_blocked);
			assertTrue(host.waitFor(() -> blocked.equals(dialogMessage()), 10000));
		}
	}
}
