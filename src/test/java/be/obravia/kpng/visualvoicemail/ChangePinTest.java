/*
 * Drives the PIN change screen against the host's server. open asks the SMS centre for a STATUS
 * text and swaps in the wanted pw_len range. It then loads that text into ConfigManager and builds
 * the screen, so the screen reads the limits. enter clears the recorded alerts, fills the three
 * fields, presses Change and idles the main looper, and assertDialog compares the latest alert's
 * message. The tests cover four cases: a good PIN reaching the server, refusals with their
 * messages, local checks that send nothing, and a destroyed screen leaving ApiManager's listeners.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import be.obravia.kpng.visualvoicemail.activity.ChangePasswordActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void newPinIsSetOnTheServer() throws Exception {
		try (Host host = new Host("R")) {
			ChangePasswordActivity activity = open(host, "pw_len=4-8");
			enter(activity, Host.PIN, "2468", "2468");
			// The test waits until the screen has finished and ApiManager has ended its call, so
			// getPin reads the PIN once it is stored.
			assertTrue(host.waitFor(() -> activity.isFinishing() && !ApiManager.getInstance(app).isCalling(), 15000));
			assertEquals("2468", host.server.getPin());
			assertEquals(ChangePasswordActivity.RESULT_SUCCESS, shadowOf(activity).getResultCode());
		}
	}

	@Test
	public void aClosedScreenNoLongerListensToTheServer() throws Exception {
		try (Host host = new Host("R")) {
			ChangePasswordActivity shown = open(host, "pw_len=4-8");
			// A second screen, destroyed at once, that must no longer be listed beside the live
			// one.
			ActivityController<ChangePasswordActivity> closed = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
			closed.pause().stop().destroy();
			// Reads ApiManager's private mListeners list through SyncDialogsTest's helper.
			List<?> listeners = SyncDialogsTest.listeners(ApiManager.getInstance(app), "mListeners");
			assertTrue(listeners.contains(shown));
			assertFalse(listeners.contains(closed.get()));
		}
	}

	@Test
	public void serverAnswersGiveTheirMessage() throws Exception {
		try (Host host = new Host("R")) {
			ChangePasswordActivity activity = open(host, "pw_len=4-8");
			// Each row holds the current PIN, the new PIN (also used as the confirmation), and the
			// name of the string resource the dialog must show.
			String[][] cases = { { Host.PIN, "1111", "error_change_password_too_weak" }, { "0000", "2468", "error_change_password_mismatch" },
					{ Host.PIN, "24a8", "error_change_password_illegal_chars" } };
			for (String[] change : cases) {
				enter(activity, change[0], change[1], change[1]);
				// The test waits for the call to end and for an alert to appear. enter cleared the
				// earlier alert, so this can only be the alert for this row.
				assertTrue(host.waitFor(() -> !ApiManager.getInstance(app).isCalling() && ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
				assertDialog(change[2]);
			}
			// None of the three attempts changed the stored PIN.
			assertEquals(Host.PIN, host.server.getPin());
		}
	}

	/** validateData: each missing or wrong field gives its message and nothing is sent. */
	@Test
	public void invalidFieldsAreRefusedWithoutACall() throws Exception {
		try (Host host = new Host("R")) {
			ChangePasswordActivity activity = open(host, "pw_len=4-8");
			enter(activity, "", "", "");
			// With every field empty, each field gets its own error. The new PIN and its
			// confirmation share the missing-new message.
			assertEquals(app.getString(R.string.error_change_password_password_missing_old), field(activity, R.id.txt_current_pass).getError());
			assertEquals(app.getString(R.string.error_change_password_password_missing_new), field(activity, R.id.txt_new_pass).getError());
			assertEquals(app.getString(R.string.error_change_password_password_missing_new), field(activity, R.id.txt_new_pass_confirm).getError());
			// Refused locally: no alert was raised.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			enter(activity, Host.PIN, "2468", "2469");
			assertEquals(app.getString(R.string.error_change_password_password_confirm_incorrect), field(activity, R.id.txt_new_pass_confirm).getError());
			// The error that the current PIN field showed in the first round is gone now that the
			// field is filled.
			assertNull(field(activity, R.id.txt_current_pass).getError());

			// 3 and 9 digits sit just outside the 4-8 range; both give the range message with no
			// server call.
			enter(activity, Host.PIN, "246", "246");
			assertDialog("The new PIN must have 4 to 8 digits.");
			enter(activity, Host.PIN, "246813579", "246813579");
			assertDialog("The new PIN must have 4 to 8 digits.");
			assertFalse(ApiManager.getInstance(app).isCalling());

			// A fresh screen, opened on a 4-4 range, gives the single-length wording.
			activity = open(host, "pw_len=4-4");
			enter(activity, Host.PIN, "24680", "24680");
			assertDialog("The new PIN must have 4 digits.");
			assertFalse(ApiManager.getInstance(app).isCalling());
			assertEquals(Host.PIN, host.server.getPin());
		}
	}

	private ChangePasswordActivity open(Host host, String pinLength) {
		// replace only changes the text when it contains "pw_len=4-8" exactly. Otherwise the
		// server's range is kept.
		String status = host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0)[1].replace("pw_len=4-8", pinLength);
		ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(status, app));
		return Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
	}

	private static EditText field(ChangePasswordActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static void enter(ChangePasswordActivity activity, String current, String pin, String confirmation) {
		// Clears the alerts recorded so far, so later checks see only the dialog from this press,
		// or none.
		ShadowAlertDialog.reset();
		field(activity, R.id.txt_current_pass).setText(current);
		field(activity, R.id.txt_new_pass).setText(pin);
		field(activity, R.id.txt_new_pass_confirm).setText(confirmation);
		activity.findViewById(R.id.btn_change).performClick();
		// Runs the work the click posted on the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDialog(String messageOrName) {
		// getIdentifier returns 0 when no string resource has that name. The argument is then
		// compared as the literal message: "error_change_password_too_weak" resolves to a
		// resource, "The new PIN must have 4 digits." does not.
		int id = app.getResources().getIdentifier(messageOrName, "string", app.getPackageName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(id == 0 ? messageOrName : app.getString(id), shadowOf(dialog).getMessage().toString());
	}
}
