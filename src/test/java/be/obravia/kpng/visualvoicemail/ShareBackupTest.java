/*
 * Tests sharing and backing up voicemails announced to Host's server. Shares wait for the AMR
 * download and are checked through the chooser's inner intent and the copied files. Backups are
 * checked through BackupManager's files, its meta index, its result codes and the messages shown.
 * DetailTest announces and opens voicemails, and DeleteUndoTest selects rows and picks action-mode
 * items. amr() reads the expected bytes from the server's inbox.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;


import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareBackupTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void voicemailsAreSharedAsTheirAmrFilesAndBackedUp() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			// Backups go to external storage, so it is marked mounted first.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			VoiceMail a = DetailTest.announce(host, "0470000001", format.parse("2024-03-05 09:41"), 5);
			VoiceMail b = DetailTest.announce(host, "0470000002", format.parse("2024-03-04 18:02"), 6);
			DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			ListView list = (ListView) dash.findViewById(R.id.all_fragment_lst);

			// share: the AMRs are fetched first, then offered
			DeleteUndoTest.select(dash, list, a, b);
			DeleteUndoTest.pickEditItem(dash, R.id.action_forward);
			// The share is offered only after the AMR files are fetched, so this waits for a
			// started activity; peek leaves it for getNextStartedActivity.
			assertTrue(host.waitFor(() -> shadowOf(dash).peekNextStartedActivity() != null, 15000));
			// The started intent is a chooser carrying the real share intent in EXTRA_INTENT.
			Intent share = shadowOf(dash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
			assertEquals("Voicemails", share.getStringExtra(Intent.EXTRA_SUBJECT));
			List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(2, streams.size());
			// Each copy sits in a sharing folder, named from the message time as yyyyMMdd_HHmm,
			// the caller's number in +32 form, a dash and the voicemail id, with an .amr suffix.
			assertTrue(streams.get(0).getPath().endsWith("/sharing/20240305_0941_+32470000001-" + a.getId() + ".amr"));
			assertTrue(streams.get(1).getPath().endsWith("/sharing/20240304_1802_+32470000002-" + b.getId() + ".amr"));
			assertArrayEquals(amr(host, a), Files.readAllBytes(new File(streams.get(0).getPath()).toPath()));
			assertArrayEquals(amr(host, b), Files.readAllBytes(new File(streams.get(1).getPath()).toPath()));

			// backup
			DeleteUndoTest.select(dash, list, a, b);
			DeleteUndoTest.pickEditItem(dash, R.id.action_save);
			assertTrue(host.waitFor(() -> shows(dash, "The voicemails were saved."), 5000));
			assertArrayEquals(amr(host, a), Files.readAllBytes(BackupManager.getBackupFile(app, a).toPath()));
			assertArrayEquals(amr(host, b), Files.readAllBytes(BackupManager.getBackupFile(app, b).toPath()));
			String meta = new String(Files.readAllBytes(BackupManager.getMetaFile(app).toPath()));
			// The meta file must carry an id entry for both voicemails.
			assertTrue(meta.contains("\"id\": \"" + a.getId() + "\"") && meta.contains("\"id\": \"" + b.getId() + "\""));
		}
	}

	@Test
	public void oneVoicemailIsSharedUnderItsCallersNameOrAsItsDownloadedFile() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			// The contact is stored under the +32 form while the voicemail comes from the 0 form,
			// so the name appears only if the app matches both. The subject and file name use the
			// name, and the text keeps the formatted number.
			DetailTest.Contacts.add("+32470999888", "Alice", 3, 5);
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 09:41");
			VoiceMail vm = DetailTest.announce(host, "0470999888", date, 4);
			DetailActivity detail = DetailTest.open(vm);

			shadowOf(detail).clickMenuItem(R.id.action_forward);
			assertTrue(host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 15000));
			Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("Voicemail from Alice Tuesday 05 03 2024 - 09:41", share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Voicemail from +32 470 99 98 88, shared with Visual Voicemail: http://localhost/visualvoicemail",
					share.getStringExtra(Intent.EXTRA_TEXT));
			Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
			assertTrue(stream.getPath().endsWith("/sharing/20240305_0941_Alice-" + vm.getId() + ".amr"));
			assertArrayEquals(amr(host, vm), Files.readAllBytes(new File(stream.getPath()).toPath()));

			// no copy can be made while a plain file takes the sharing folder's name
			File sharing = new File(stream.getPath()).getParentFile();
			for (File copy : sharing.listFiles()) {
				copy.delete();
			}
			sharing.delete();
			sharing.createNewFile();
			shadowOf(detail).clickMenuItem(R.id.action_forward);
			share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(vm.getFileLocation(app), stream.getPath());
		}
	}

	/** One share manager shares twice, each share offered once its own download is in. */
	@Test
	public void aSecondShareOnTheSameManagerIsOfferedAfterItsDownload() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(), 5);
			VoiceMail b = DetailTest.announce(host, "0470000002", new Date(), 6);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Each call must return false and start its own activity within 15 seconds, so a
			// manager stuck after its first share fails on the second voicemail's id.
			ShareManager shareManager = new ShareManager(activity);
			for (VoiceMail vm : new VoiceMail[] { a, b }) {
				assertFalse(shareManager.shareVoiceMails(activity, Arrays.asList(vm.getId()), success -> { }));
				assertTrue(vm.getId(), host.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null, 15000));
			}
		}
	}

	@Test
	public void backupReportsWhatCouldNotBeSavedAndMissingStorage() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// one voicemail the server no longer holds, and one it does
			host.deliverBinarySms(Host.SMS_NUMBER, "SYNC:ev=NM;id=99;c=1;t=v;s=0470000009;dt=05/03/2024 09:41 +0100;l=5");
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(), 5);
			// The SYNC SMS put id 99 into the repository, where find returns it.
			VoiceMail gone = DetailTest.repo().find("99");
			DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			ListView list = (ListView) dash.findViewById(R.id.all_fragment_lst);

			DeleteUndoTest.select(dash, list, a, gone);
			DeleteUndoTest.pickEditItem(dash, R.id.action_save);
			// One of the two fails, so the count is 1; the held voicemail is written and the other
			// is not.
			assertTrue(host.waitFor(() -> shows(dash, "1 voicemails could not be saved."), 15000));
			assertTrue(BackupManager.getBackupFile(app, a).exists());
			assertFalse(BackupManager.getBackupFile(app, gone).exists());

			// once that message is gone, with no storage
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			// Removing the earlier file lets its absence afterwards prove this run wrote nothing.
			BackupManager.getBackupFile(app, a).delete();
			DeleteUndoTest.select(dash, list, a);
			DeleteUndoTest.pickEditItem(dash, R.id.action_save);
			assertTrue(host.waitFor(() -> shows(dash, "No storage is available to save voicemails."), 2000));
			assertFalse("nothing written without storage", BackupManager.getBackupFile(app, a).exists());
		}
	}

	/** A backup of no voicemails ends with a complete index, heard or not; without storage it is only reported. */
	@Test
	public void anEmptyBackupEndsWithACompleteIndex() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			List<BackupManager.BackupResult> results = new ArrayList<BackupManager.BackupResult>();
			BackupManager backup = new BackupManager(app);
			// Collects every result; an empty id list must still report DONE and write an empty
			// JSON array as index.
			backup.setResultListener(results::add);
			backup.backupVoiceMails(new ArrayList<String>());
			assertTrue(results.contains(BackupManager.BackupResult.DONE));
			assertEquals("[]", new String(Files.readAllBytes(BackupManager.getMetaFile(app).toPath())));

			BackupManager.getMetaFile(app).delete();
			// A second manager without a listener rebuilds the deleted index the same way.
			new BackupManager(app).backupVoiceMails(new ArrayList<String>());
			assertEquals("[]", new String(Files.readAllBytes(BackupManager.getMetaFile(app).toPath())));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			results.clear();
			backup = new BackupManager(app);
			backup.setResultListener(results::add);
			backup.backupVoiceMails(new ArrayList<String>());
			// With storage removed NO_SDCARD is the only result.
			assertEquals(Arrays.asList(BackupManager.BackupResult.NO_SDCARD), results);
		}
	}

	/**
	 * Inbox entries are looked up by id minus one, so id 2 reads element 1; this holds while the
	 * server numbers messages from 1 in inbox order.
	 */
	static byte[] amr(Host host, VoiceMail vm) {
		return host.server.inbox().get((int) Long.parseLong(vm.getId()) - 1).amr();
	}

	/** Whether a message (a Crouton) with this text is on the screen. */
	static boolean shows(Activity activity, String text) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.remove(0);
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
				return true;
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return false;
	}
}
