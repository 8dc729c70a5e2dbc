/*
 * Robolectric tests of what the app does with SMS from the operator: a new voicemail is fetched
 * and notified, a mailbox-update SMS resyncs, a plain voicemail notice from the operator is held
 * back, and a download that failed without mobile data is retried. Each test opens a Host with
 * subscriber state "R", and most register through SyncTest first. Host.waitFor drives the main
 * looper and carries the app's SMS until a condition holds. Closing the Host lets the app's server
 * calls end, and tearDown drops the app's singletons so the next test's new application is used.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsMessage;

import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.operator.VvmServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

	/**
	 * The same application Host uses, so its system services are the ones Host sets up.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/** Registered, with the earlier voicemails synced. */
	private void registerSynced(Host host) {
		SyncTest.register(host);
		// Without this, registration would leave a full sync pending, and that sync would mix with
		// the single download each test watches for.
		PreferencesManager.getInstance(app).setHasToSyncVoicemails(false);
	}

	/** Handles what is delivered now, then lets the Scheduler's delayed download start. */
	private static void idlePastSchedulerDelay() {
		shadowOf(Looper.getMainLooper()).idle();
		// Moves the main looper's clock 5 seconds forward so that the Scheduler's delayed task
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private boolean notified(int newCount) {
		List<Notification> all = notifications().getAllNotifications();
		// Holds only for exactly one notification whose title is the count, a space and
		// R.string.notification_subtitle, for example "1 " followed by that string.
		return all.size() == 1 && (newCount + " " + app.getString(R.string.notification_subtitle)).equals(
				all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void newVoicemailSmsFetchesItAndNotifies() throws Exception {
		try (Host host = new Host("R")) {
			registerSynced(host);
			// The server's first voicemail gets id "1", which is the id the repo is checked for
			// below.
			host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
			idlePastSchedulerDelay();
			assertTrue(host.waitFor(() -> notified(1), 20000));
			assertTrue(SyncTest.repo().findById("1").isVisible());
			assertTrue(SyncTest.repo().findById("1").isReallySaved(app));
		}
	}

	/** The notification shows the time of a voicemail from today, though midnight UTC fell between. */
	@Test
	public void voicemailFromTodayShowsItsTimeAcrossMidnightUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// Milliseconds since midnight UTC. For example, at 20:00 UTC this is 72,000,000.
		long sinceMidnightUtc = now % 86400000L;
		// A zone whose today began before midnight UTC and is not yet over, and a voicemail of
		// today from before midnight UTC.
		int offset = (int) (86400000L - sinceMidnightUtc) / 2;
		TimeZone.setDefault(new SimpleTimeZone(offset, "here"));
		try (Host host = new Host("R")) {
			registerSynced(host);
			// Dated one hour before UTC midnight in that example, which is 23:00 UTC yesterday and
			// 01:00 local today.
			host.server.addVoicemail("0471111111", new Date(now - sinceMidnightUtc - offset / 2), 3, VvmServer.silentAmr(3));
			idlePastSchedulerDelay();
			assertTrue(host.waitFor(() -> notified(1), 20000));
			String text = notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			// The text must end in a dash and a clock time hh:mm, the form used for a voicemail
			// from today.
			assertTrue(text, text.matches(".*- \\d\\d:\\d\\d"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void mailboxUpdateSmsResyncs() throws Exception {
		try (Host host = new Host("R")) {
			registerSynced(host);
			// Host set deliverBinarySms as the SMS centre's deliverer. It is cleared here, and the
			// app learns of the change from the SYNC SMS delivered by hand below.
			host.smsCenter.setDeliverer(null);
			// The app's local copy of the server's voicemail "1", which the resync should mark as
			// deleted.
			SyncTest.storedVoiceMail("1", true, false, true);
			host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
			// Deleted through the phone's voicemail menu: the operator tells of the change.
			host.server.inbox().get(0).flags.add("\\Deleted");
			host.deliverBinarySms(Host.SMS_NUMBER, "SYNC:ev=MBU;c=0;dt=01/01/2026 10:00  +0100");
			idlePastSchedulerDelay();
			assertTrue(host.waitFor(() -> SyncTest.repo().findById("1").isDeleted(), 20000));
		}
	}

	/** One SMS at a time: Robolectric gives a manifest receiver one pending result for all queued broadcasts. */
	private static void deliver(Host host, String from, String body) {
		host.deliverTextSms(from, body);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void plainVoicemailNoticeIsSwallowedWhileEnabled() throws Exception {
		List<String> passed = new ArrayList<String>();
		// Records the body of each SMS_RECEIVED broadcast that reaches an ordinary receiver, so
		// the SMS the app holds back are the ones missing from the list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getMessageBody());
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		try (Host host = new Host("R")) {
			deliver(host, Host.SMS_NUMBER, "You have 2 new voicemails");
			deliver(host, Host.SMS_NUMBER, "Your bill is ready");
			deliver(host, "0471111111", "You have 2 new voicemails, says a friend");
			SettingsManager.getInstance(app).setEnabled(false);
			deliver(host, Host.SMS_NUMBER, "U heeft 1 nieuw spraakbericht");
			// Only the first notice is missing. It came from the operator's number while the app
			// was enabled. The bill, the same words from another number, and a notice sent after
			// disabling all pass.
			assertEquals(List.of("Your bill is ready", "You have 2 new voicemails, says a friend", "U heeft 1 nieuw spraakbericht"), passed);
		}
	}

	/** A voicemail announced while the device has no mobile data: its download fails. */
	private void voicemailArrivesWithoutData(Host host) {
		registerSynced(host);
		host.setMobileData(false);
		host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
		idlePastSchedulerDelay();
		// The app stops calling the server once the download attempt has failed. The wait for this
		// is short because no download can succeed yet.
		assertTrue(host.waitFor(() -> !ApiManager.getInstance(app).isCalling(), 5000));
	}

	@Test
	public void schedulerAlarmRetriesTheDownload() throws Exception {
		try (Host host = new Host("R")) {
			voicemailArrivesWithoutData(host);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			assertEquals(4, alarms.getScheduledAlarms().size());
			assertTrue(notifications().getAllNotifications().isEmpty());

			host.setMobileData(true);
			// Once data is back, the next scheduled alarm is fired by hand, and it runs the
			// download again.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			assertTrue(host.waitFor(() -> notified(1), 20000));
		}
	}

	@Test
	public void connectivityChangeRunsThePendingDownload() throws Exception {
		try (Host host = new Host("R")) {
			voicemailArrivesWithoutData(host);
			assertTrue(notifications().getAllNotifications().isEmpty());

			host.setMobileData(true);
			// Host.setMobileData only changes the active network info, so the broadcast a real
			// device would send is sent here.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idlePastSchedulerDelay();
			assertTrue(host.waitFor(() -> notified(1), 20000));
		}
	}
}
