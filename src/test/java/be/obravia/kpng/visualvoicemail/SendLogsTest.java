/*
 * Tests mailing the debug log from MailActivity. One test runs a GreenMail SMTP server and reads
 * back the single message it receives. The other runs no server and checks that the failure shows
 * and the send button comes back. Both detect the outcome by the message text appearing in the
 * activity's view tree.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.MailActivity;
import be.obravia.kpng.visualvoicemail.receiver.TextSMSReceiver;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;


import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/** True when a view on the screen, such as a Crouton, shows the text. */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean shows(Activity activity, int text) {
		return shows(activity.getWindow().getDecorView(), activity.getString(text));
	}

	/**
	 * Reads the whole part and decodes it as UTF-8.
	 */
	private static String text(BodyPart part) throws Exception {
		return new String(part.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	@Test
	public void logsAreMailedToTheSmtpServer() throws Exception {
		// GreenMail's test SMTP setup is started before the click so the app can connect, and the
		// finally block stops it even when an assertion fails.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try (Host host = new Host("R")) {
			MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
			View send = mail.findViewById(R.id.btn_send);
			send.performClick();
			assertTrue(host.waitFor(() -> shows(mail, R.string.stats_send_success), 15000));
			assertFalse(send.isEnabled());

			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("support@localhost", received[0].getAllRecipients()[0].toString());
			// Part 0 holds the version line as plain text and part 1 the log attachment, which
			// must contain the TextSMSReceiver receiver line.
			MimeMultipart parts = new MimeMultipart(received[0].getDataHandler().getDataSource());
			assertEquals("Version 1.5.7 (1510)", text(parts.getBodyPart(0)));
			BodyPart log = parts.getBodyPart(1);
			assertEquals("vvm_log", log.getFileName());
			assertTrue(text(log).contains("Receiver name:" + TextSMSReceiver.class.getName()));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void withTheServerDownTheFailureShowsAndSendStaysUsable() throws Exception {
		try (Host host = new Host("R")) {
			MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
			View send = mail.findViewById(R.id.btn_send);
			send.performClick();
			// With no SMTP server the send fails; the button is hidden at once on click, then
			// shown and enabled again, with the loading spinner hidden, once the failure appears.
			assertEquals(View.GONE, send.getVisibility());
			assertTrue(host.waitFor(() -> shows(mail, R.string.stats_send_failure_unknown), 15000));
			assertTrue(send.isEnabled());
			assertEquals(View.VISIBLE, send.getVisibility());
			assertEquals(View.GONE, mail.findViewById(R.id.prg_loading).getVisibility());
		}
	}
}
