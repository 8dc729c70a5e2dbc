/*
 * Exercises the login that opens each call to the host's server. registeredHost prepares each test
 * in order: the SMS centre answers a STATUS request, its text is parsed into the config, and a
 * listener copies every ApiResult into results. The tests then run CloseNut and check the first
 * result, the server's nut state and, after a refusal, the renewed password. The last test checks
 * on its own that the session reader hands over the final server line and then ends.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.SslBufferedReader;
import be.obravia.kpng.visualvoicemail.Utils.ThreadStreamReader;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.CloseNut;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The DIGEST-MD5 login every server session of the app starts with. */
@RunWith(RobolectricTestRunner.class)
public class ApiAuthTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The listener appends to this list while the test thread polls it in waitFor, so it needs a
	 * list that allows both at once.
	 */
	private final List<ApiManager.ApiResult> results = new CopyOnWriteArrayList<ApiManager.ApiResult>();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	private Host registeredHost() throws Exception {
		Host host = new Host("R");
		// get(0) is the first reply SMS; its element 1 is the text that VVMSms.parse turns into a
		// StatusSms.
		String[] status = host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0);
		ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(status[1], app));
		// The listener is added once per test, so results holds only the outcomes of that test's
		// calls.
		ApiManager.getInstance(app).addApiResultListener(results::add);
		return host;
	}

	@Test
	public void digestOfTheStoredAccountIsAccepted() throws Exception {
		try (Host host = registeredHost()) {
			ApiManager.getInstance(app).makeCall(new CloseNut());
			// The first result decides the test; the wait gives up after 15000 ms.
			assertTrue(host.waitFor(() -> !results.isEmpty(), 15000));
			assertEquals(ApiManager.ApiResult.SUCCESS, results.get(0));
			assertTrue(host.server.isNutClosed());
		}
	}

	/** A refused login is reported, and the STATUS SMS it sends brings the new password that runs the call. */
	@Test
	public void wrongPasswordIsRefusedThenRenewedByStatusSms() throws Exception {
		try (Host host = registeredHost()) {
			// The server now expects a password that the stored config does not hold, so the first
			// login is refused.
			host.server.setPassword("changed-secret");
			ApiManager.getInstance(app).makeCall(new CloseNut());
			assertTrue(host.waitFor(() -> !results.isEmpty(), 15000));
			assertEquals(ApiManager.ApiResult.FAILURE_AUTHENTICATION, results.get(0));
			assertFalse(host.server.isNutClosed());
			// The test makes no second call. SUCCESS must come from the call being run again once
			// the STATUS SMS brings the new password.
			assertTrue(host.waitFor(() -> results.contains(ApiManager.ApiResult.SUCCESS), 15000));
			assertTrue(host.server.isNutClosed());
			// The renewed password has been written into the config.
			assertEquals("changed-secret", ConfigManager.getInstance(app).getConfig().mPw);
		}
	}

	/** A refusal that does not say "failure" ends the login as refused too. */
	@Test
	public void refusalInOtherWordsIsRefused() throws Exception {
		try (Host host = registeredHost()) {
			host.server.setPassword("changed-secret");
			// A refusal worded without "failure" must still map to FAILURE_AUTHENTICATION.
			host.server.setRejection("NO invalid credentials");
			ApiManager.getInstance(app).makeCall(new CloseNut());
			assertTrue(host.waitFor(() -> !results.isEmpty(), 15000));
			assertEquals(ApiManager.ApiResult.FAILURE_AUTHENTICATION, results.get(0));
		}
	}

	/** The session's reader gives the server's last line, then the end of its stream. */
	@Test
	public void sessionReaderEndsWithTheServersStream() throws Exception {
		// 1024 is the buffer size. The reader runs on its own thread, started next, and copies
		// from the byte stream.
		ThreadStreamReader stream = new ThreadStreamReader(1024, new ByteArrayInputStream("* BYE logging out\r\n".getBytes()));
		new Thread(stream).start();
		BufferedReader in = new SslBufferedReader(new InputStreamReader(stream.getInputStream()), stream);
		assertEquals("* BYE logging out", in.readLine());
		// null means the end of the stream once the source has run out, so the reader does not
		// block.
		assertNull(in.readLine());
	}
}
