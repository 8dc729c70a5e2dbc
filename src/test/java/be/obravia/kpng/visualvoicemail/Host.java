package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;

import com.android.internal.telephony.GsmAlphabet;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stubs.operator.SmsCenter;
import stubs.operator.VvmServer;

/**
 * The host's part, for the start and the tests: the SIM and mobile data of the Robolectric device,
 * the operator's VVM server and SMS centre on this machine, and the SMS carried between them and
 * the app (what the app sends goes to the SMS centre, its answers come back as the broadcasts
 * Android sends for a received SMS).
 */
public class Host implements AutoCloseable {
	public static final String USER = "0470123456";
	public static final String PASSWORD = "vvm-secret";
	public static final String PIN = "1357";
	/** R.string.config_sms_number, and the sender in R.array.receiver_text_whitelist. */
	public static final String SMS_NUMBER = "8080";
	/** The port the manifest gives BinarySMSReceiver for the operator's binary SMS. */
	public static final int VVM_PORT = 5499;
	/** The SIM's IMSI, with the prefix of R.string.imsi_start_with_required. */
	public static final String IMSI = "206201234567890";

	public final VvmServer server;
	public final SmsCenter smsCenter;
	private final Context app = RuntimeEnvironment.getApplication();

	public Host(String subscriberState) throws Exception {
		this(subscriberState, USER, PASSWORD, PIN);
	}

	/** The operator's side with the given account: its user, password and voicemail PIN. */
	public Host(String subscriberState, String user, String password, String pin) throws Exception {
		server = new VvmServer(user, password, pin, 443);
		server.start();
		SSLContext.setDefault(server.clientContext());
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		smsCenter = new SmsCenter(server, SMS_NUMBER, SMS_NUMBER);
		smsCenter.setState(subscriberState);
		smsCenter.setDeliverer(this::deliverBinarySms);

		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
		setMobileData(true);
	}

	/** The state registration leaves: the account from the SMS centre's STATUS SMS, and this SIM. */
	public Context register() {
		String status = smsCenter.onSmsFromApp(SMS_NUMBER, "STATUS").get(0)[1];
		ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(status, app));
		PreferencesManager.getInstance(app).setImsi(IMSI);
		return app;
	}

	public void setMobileData(boolean connected) {
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Lets the app's server session end before the server stops, so none runs into the next test. */
	@Override
	public void close() throws Exception {
		waitFor(() -> !ApiManager.getInstance(app).isCalling(), 20000);
		server.stop();
	}

	/**
	 * Drops the app's singletons after a test: Robolectric gives each test a new application, while
	 * the app's classes, and the instances they keep with the old context in them, stay loaded.
	 */
	public static void resetApp() throws Exception {
		// The app's server sessions run one after the other in AsyncTask's serial queue: the ones
		// the test left are let end first, and their results delivered.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			// an ended test's results reaching its closed screens
		}
		// Crouton's queue is static too: a message left from one test would hold back the next one's.
		Crouton.cancelAllCroutons();
		Path classes = Paths.get("target/classes");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(classes)) {
			files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
		}
		for (Path file : files) {
			String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
			if (!name.startsWith("be.obravia") && !name.startsWith("com.obravia") || name.contains("$")) {
				continue;
			}
			Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& (field.getType() == type || field.getName().equals("sDefaultDB"))) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/**
	 * Runs the main looper, with the app's background work going on, and carries the SMS the app
	 * sends until the condition holds; false when it does not within the time.
	 */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			carrySentSms();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Hands the SMS the app sent to the SMS centre, reports it sent and delivers the answers. */
	private void carrySentSms() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		if (sent == null) {
			return;
		}
		sms.clearLastSentTextMessageParams();
		if (sent.getSentIntent() != null) {
			app.sendOrderedBroadcast(shadowOf(sent.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		}
		for (String[] reply : smsCenter.onSmsFromApp(sent.getDestinationAddress(), sent.getText())) {
			deliverBinarySms(reply[0], reply[1]);
		}
	}

	/** The operator's SMS to the VVM port, as Android broadcasts a received data SMS. */
	public void deliverBinarySms(String from, String body) {
		// User data header: 16-bit application port addressing, to VVM_PORT from port 0.
		byte[] header = { 0x05, 0x04, (byte) (VVM_PORT >> 8), (byte) VVM_PORT, 0, 0 };
		// Android adds the data sms://localhost:PORT that the manifest filters on; Robolectric's
		// manifest receivers keep only their actions and would refuse an intent with data.
		broadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED"), pdu(from, body, header));
	}

	/** A plain text SMS, as Android broadcasts a received SMS. */
	public void deliverTextSms(String from, String body) {
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"), pdu(from, body, null));
	}

	private void broadcast(Intent intent, byte[] pdu) {
		intent.putExtra("pdus", new Object[] { pdu });
		intent.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(intent, null);
		// Received one at a time, as on a device: Robolectric's receivers take no second SMS
		// before they have finished the first.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SMS-DELIVER PDU in the GSM 7-bit alphabet, with the user data header if given. */
	static byte[] pdu(String from, String body, byte[] header) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x00); // no SMSC address
			out.write(header == null ? 0x04 : 0x44); // SMS-DELIVER, no more messages, UDHI
			out.write(from.length());
			out.write(0x81);
			for (int i = 0; i < from.length(); i += 2) {
				int low = from.charAt(i) - '0';
				int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
				out.write(high << 4 | low);
			}
			out.write(0x00); // protocol identifier
			out.write(0x00); // GSM 7-bit
			out.write(new byte[] { 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00 });
			out.write(header == null ? GsmAlphabet.stringToGsm7BitPacked(body) : GsmAlphabet.stringToGsm7BitPackedWithHeader(body, header));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
