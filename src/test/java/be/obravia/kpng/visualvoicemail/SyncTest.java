/*
 * Tests the dashboard's sync end to end against the Host's VvmServer, and the voicemail parser and
 * repository on their own. The static helpers register, openDashboard, repo and storedVoiceMail
 * are also used by SyncDialogsTest: register leaves the registered state with a sync due,
 * storedVoiceMail writes a voicemail to the default database, and openDashboard builds the
 * activity and idles the main looper 5 s. Parser tests feed canned IMAP replies through
 * GreetingsTest.replies and capture what is sent in a buffer. Process-wide changes, BadgeUtil's
 * maker and the default time zone, are put back in finally blocks; Host.resetApp runs after each
 * test.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailAdapter;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import com.obravia.android.core.util.ISO8601Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import stubs.operator.VvmServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/** The state registration leaves: the account from the operator's STATUS SMS, this SIM, a sync due. */
	static void register(Host host) {
		// host.register() gives the context PreferencesManager needs; setting the voicemail sync
		// flag on top makes the next dashboard start a download.
		PreferencesManager.getInstance(host.register()).setHasToSyncVoicemails(true);
	}

	/** Opens the dashboard and lets the Scheduler's delayed download start. */
	static ActivityController<DashboardActivity> openDashboard() {
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		// Five seconds of simulated time let the delayed download posted during setup start before
		// the caller looks at anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return controller;
	}

	static VoiceMailRepo repo() {
		// The default database hands back its repository by model class; the cast gives access to
		// VoiceMailRepo's own queries such as getAllUids and getNewVoicMailCount.
		return (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
	}

	static VoiceMail storedVoiceMail(String id, boolean isNew, boolean deleted, boolean visible) {
		VoiceMail vm = new VoiceMail();
		// The fixed values show up in other tests: caller 0473333333 comes back as
		// tel:+32473333333 in the photo test, and duration 9 is what the full sync must keep for a
		// known uid.
		vm.setId(id);
		vm.setFromWho("0473333333");
		vm.setDate(new ISO8601Date(System.currentTimeMillis()));
		vm.setDuration(9);
		vm.setNew(isNew);
		vm.setDeleted(deleted);
		vm.setIsVisible(visible);
		repo().add(vm);
		return vm;
	}

	/** BadgeUtil reads the device maker once; an HTC launcher takes the count as a broadcast. */
	private static void setBadgeMaker(String maker) throws Exception {
		// Class.forName with initialize true runs BadgeUtil's static initializer now, so it cannot
		// later overwrite the maker written below.
		Class.forName(BadgeUtil.class.getName(), true, BadgeUtil.class.getClassLoader());
		Field field = BadgeUtil.class.getDeclaredField("MANUFACTURER");
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		// The value goes straight into the static field's storage through Unsafe, with no Field
		// access check in the way.
		unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), maker);
	}

	private String lastBadgeCount() {
		String count = null;
		// Every recorded HTC shortcut broadcast is scanned and the last one's count wins; with
		// none the result stays null.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.htc.launcher.action.UPDATE_SHORTCUT".equals(intent.getAction())) {
				count = intent.getStringExtra("count");
			}
		}
		return count;
	}

	@Test
	public void dashboardDownloadsAndListsTheServersVoicemail() throws Exception {
		// With the maker "htc", the badge count is sent as a broadcast that lastBadgeCount can
		// read; finally puts the real maker back.
		setBadgeMaker("htc");
		try (Host host = new Host("R")) {
			host.smsCenter.setDeliverer(null);
			host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
			register(host);
			DashboardActivity dashboard = openDashboard().get();
			ListView list = (ListView) dashboard.findViewById(R.id.all_fragment_lst);
			// Waits up to 20 s for the one server voicemail to be downloaded and listed.
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 20000));
			TextView newTab = (TextView) dashboard.getSupportActionBar().getTabAt(1).getCustomView();
			// The New tab shows its label with the count in parentheses, " (1)" for one new
			// voicemail.
			assertEquals(dashboard.getString(R.string.tab_new) + " (1)", newTab.getText().toString());
			assertNotSame("the tab's font from the assets", Typeface.DEFAULT, newTab.getTypeface());
			assertEquals("1", lastBadgeCount());
			assertTrue(repo().findById("1").isReallySaved(app));
		} finally {
			setBadgeMaker(android.os.Build.MANUFACTURER);
		}
	}

	@Test
	public void aRowsPhotoDialsAnUnknownCallerAndOpensAContactOnceTheRowIsReused() throws Exception {
		try (Host host = new Host("R")) {
			// host.register() is called directly, without the sync flag that register() adds, so
			// the list holds only the two stored rows.
			host.register();
			DetailTest.Contacts.add("+32470999888", "Alice", 3, 5);
			VoiceMail known = storedVoiceMail("1", false, false, true);
			known.setFromWho("+32470999888");
			repo().update(known);
			VoiceMail unknown = storedVoiceMail("2", false, false, true);
			DashboardActivity dashboard = openDashboard().get();
			ListView list = (ListView) dashboard.findViewById(R.id.all_fragment_lst);
			View row = DeleteUndoTest.row(list, unknown);
			row.findViewById(R.id.img_contact).performClick();
			// The caller with no contact gets a dial intent for its number.
			assertEquals("tel:+32473333333", shadowOf(dashboard).getNextStartedActivity().getDataString());

			// the list reuses the row for the contact's voicemail
			list.getAdapter().getView(1 - list.indexOfChild(row), row, list);
			row.findViewById(R.id.img_contact).performClick();
			assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, shadowOf(dashboard).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void fullSyncMergesServerUidsFlagsAndAudio() throws Exception {
		try (Host host = new Host("R")) {
			host.smsCenter.setDeliverer(null);
			register(host);
			// Local uid 1 is new and undeleted, and uid 7 is already deleted. The server gets two
			// messages the test expects as uids 1 and 2: the first flagged \Deleted, the second
			// \Seen.
			storedVoiceMail("1", true, false, true);
			storedVoiceMail("7", true, true, true);
			host.server.addVoicemail("0471111111", new Date(), 3, VvmServer.silentAmr(3));
			host.server.addVoicemail("0472222222", new Date(), 4, VvmServer.silentAmr(4));
			host.server.inbox().get(0).flags.add("\\Deleted");
			host.server.inbox().get(1).flags.add("\\Seen");

			AtomicReference<Boolean> finished = new AtomicReference<Boolean>();
			DownloadAllMessages call = new DownloadAllMessages();
			// The listener stores the call's Boolean result; null means it has not finished, which
			// is what the wait watches for.
			call.setFinishedListener(finished::set);
			ApiManager.getInstance(app).makeCall(call);
			assertTrue(host.waitFor(() -> finished.get() != null, 20000));
			assertTrue(finished.get());

			// Known uid: stored data kept, server flag applied; unknown uid: header read, hidden until shown.
			VoiceMail known = repo().findById("1");
			// Uid 1 keeps its stored duration 9, not the server's 3, and takes the server's
			// \Deleted flag.
			assertEquals(9, known.getDuration());
			assertTrue(known.isDeleted());
			assertFalse(known.isReallySaved(app));
			VoiceMail added = repo().findById("2");
			// Uid 2 is built from the server header: duration 4 and caller +32472222222. Because
			// of \Seen it is not new, and it stays hidden, with its audio saved byte for byte.
			assertEquals(4, added.getDuration());
			assertEquals("+32472222222", added.getFromWho());
			assertFalse(added.isNew());
			assertFalse(added.isDeleted());
			assertFalse(added.isVisible());
			assertArrayEquals(host.server.inbox().get(1).amr(), Files.readAllBytes(new File(added.getFileLocation(app)).toPath()));
			// Uid 7 is not on the server and is removed from the repository.
			assertNull(repo().findById("7"));
		}
	}

	/** A server that can't be reached: the queued call is told it did not run. */
	@Test
	public void unreachableServerFinishesTheQueuedCallAsFailed() throws Exception {
		try (Host host = new Host("R")) {
			register(host);
			host.server.stop();
			AtomicReference<Boolean> finished = new AtomicReference<Boolean>();
			DownloadAllMessages call = new DownloadAllMessages();
			call.setFinishedListener(finished::set);
			// With the server stopped, the finished listener must be called with false rather than
			// left at null.
			ApiManager.getInstance(app).makeCall(call);
			assertTrue(host.waitFor(() -> finished.get() != null, 20000));
			assertFalse(finished.get());
		}
	}

	/** A message both seen and deleted on the server is marked read and deleted. */
	@Test
	public void seenAndDeletedFlagsAreBothTaken() throws Exception {
		VoiceMail vm = storedVoiceMail("3", true, false, true);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		VoiceMailParser.getInstance().updateFlags(Arrays.asList(vm), new PrintWriter(sent, true),
				GreetingsTest.replies(sent, "* 1 FETCH (UID 3 FLAGS (\\Seen \\Deleted))", "05 OK FETCH completed"));
		assertFalse(vm.isNew());
		assertTrue(vm.isDeleted());
	}

	/** A body that declares its boundary: delimiters are two dashes and that value, the closing one too. */
	@Test
	public void audioIsSavedFromABodyWithItsOwnBoundary() throws Exception {
		VoiceMail vm = storedVoiceMail("5", true, false, true);
		byte[] amr = VvmServer.silentAmr(1);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		assertTrue(VoiceMailParser.getInstance().downloadAmr(app, vm, new PrintWriter(sent, true), GreetingsTest.replies(sent,
				"* 1 FETCH (UID 5 BODY[TEXT] {330}", "Content-Type: multipart/mixed; boundary=\"b1\"", "",
				"--b1", "Content-Type: text/plain", "", "Audio message attached.",
				"--b1", "Content-Type: audio/amr", "Content-Description: voicemail_5_amr", "",
				Base64.getEncoder().encodeToString(amr), "--b1--", ")", "5 OK FETCH completed")));
		assertArrayEquals(amr, Files.readAllBytes(new File(vm.getFileLocation(app)).toPath()));
	}

	/** Two voicemails of one local day, with midnight UTC between them, share one date header. */
	@Test
	public void oneLocalDayAcrossMidnightUtcHasOneHeader() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone of UTC+2 with no daylight saving, so local times are certain.
		TimeZone.setDefault(new SimpleTimeZone(2 * 3600000, "here"));
		try (Host host = new Host("R")) {
			host.register();
			long midnightUtc = 1766016000000L; // 2025-12-18T00:00Z, 02:00 here
			for (String id : new String[] { "1", "2" }) {
				VoiceMail vm = storedVoiceMail(id, false, false, true);
				// Thirty minutes either side of midnight UTC gives 01:30 and 02:30 local time: one
				// local day, but two UTC days.
				vm.setDate(new ISO8601Date(midnightUtc + (id.equals("1") ? -1800000 : 1800000)));
				repo().update(vm);
			}
			ListView list = (ListView) openDashboard().get().findViewById(R.id.all_fragment_lst);
			DeleteUndoTest.row(list, repo().findById("1"));
			int headers = 0;
			for (int i = 0; i < list.getChildCount(); i++) {
				// A row counts as a header when its placeholder's title block is visible; both
				// rows share one local day, so exactly one should show it.
				if (((VoiceMailAdapter.PlaceHolder) list.getChildAt(i).getTag()).mLinTitle.getVisibility() == View.VISIBLE) {
					headers++;
				}
			}
			assertEquals(1, headers);
		} finally {
			// Put back so later tests in the same JVM see the real zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void newCountTakesOnlyVisibleUndeletedNewVoicemails() {
		storedVoiceMail("1", true, false, true);
		storedVoiceMail("2", false, false, true);
		storedVoiceMail("3", true, true, true);
		storedVoiceMail("4", true, false, false);
		storedVoiceMail("5", true, false, true);
		// Of the five, only ids 1 and 5 are new, undeleted and visible; 3 is deleted, 4 hidden and
		// 2 not new, so the count is 2.
		assertEquals(2, repo().getNewVoicMailCount());
	}
}
