package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
		DetailTest.endOfSession();
		Host.resetApp();
	}

	@Test
	public void voicemailsAreSharedAsTheirAmrFilesAndBackedUp() throws Exception {
		try (Host host = new Host("R")) {
			long t0 = System.currentTimeMillis();
			Context app = DetailTest.registered(host);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			VoiceMail a = DetailTest.announce(host, "0470000001", format.parse("2024-03-05 09:41"), 5);
			VoiceMail b = DetailTest.announce(host, "0470000002", format.parse("2024-03-04 18:02"), 6);
			DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			ListView list = (ListView) dash.findViewById(R.id.all_fragment_lst);

			// share: the AMRs are fetched first, then offered
			DeleteUndoTest.select(dash, list, a, b);
			DeleteUndoTest.pickEditItem(dash, R.id.action_forward);
			assertTrue(host.waitFor(() -> shadowOf(dash).peekNextStartedActivity() != null, 15000));
			System.out.println("T shared " + (System.currentTimeMillis() - t0));
			Intent share = shadowOf(dash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
			assertEquals("Voicemails", share.getStringExtra(Intent.EXTRA_SUBJECT));
			List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(2, streams.size());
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
			assertTrue(meta.contains("\"id\": \"" + a.getId() + "\"") && meta.contains("\"id\": \"" + b.getId() + "\""));
			System.out.println("T backup " + (System.currentTimeMillis() - t0));
		}
	}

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
