/*
 * Tests SettingsActivity for a registered account. The master switch sends DEACTIVATE or ACTIVATE
 * and follows the SMS centre's answer, and its one-off SMS listener is removed after delivery.
 * Each preference row opens its screen, and a refused activation, a failed send or an unprompted
 * operator SMS leave the service off. Sent and delivered reports are faked by broadcasting the
 * intents saved in the shadow SmsManager's record.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.ListView;

import be.obravia.kpng.visualvoicemail.activity.AboutActivity;
import be.obravia.kpng.visualvoicemail.activity.ChangePasswordActivity;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.activity.MailActivity;
import be.obravia.kpng.visualvoicemail.activity.SettingsActivity;
import be.obravia.kpng.visualvoicemail.activity.TermsActivity;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;

import com.obravia.android.core.helper2.sms.SmsHelper;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	/** A registered account, stored by the app from the SMS centre's answer to STATUS. */
	private void register(Host host) {
		for (String[] sms : host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS")) {
			be.obravia.kpng.visualvoicemail.manager.SmsManager.getInstance(app).onMessageReceived(sms[1]);
		}
	}

	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private Preference pref(SettingsActivity settings, int key) {
		return settings.findPreference(settings.getString(key));
	}

	private CheckBoxPreference master(SettingsActivity settings) {
		return (CheckBoxPreference) pref(settings, R.string.prefs_total_switch);
	}

	/** Taps the preference's row in the settings list. */
	private void click(SettingsActivity settings, int key) {
		Preference preference = pref(settings, key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
			}
		}
	}

	/**
	 * Formats the last sent SMS as address:text, for example 8080:ACTIVATE; it throws
	 * NullPointerException if nothing was sent since the record was cleared.
	 */
	private String lastSms() {
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sent.getDestinationAddress() + ":" + sent.getText();
	}

	/**
	 * The summary, the checkbox, SettingsManager's stored flag and the greetings preference's
	 * enabled state must all match the expected state.
	 */
	private void assertSwitch(SettingsActivity settings, boolean on, int summary) {
		assertEquals(settings.getString(summary), master(settings).getSummary());
		assertEquals(on, master(settings).isChecked());
		assertEquals(on, SettingsManager.getInstance(app).isEnabled());
		assertEquals(on, pref(settings, R.string.prefs_greetings).isEnabled());
	}

	@Test
	public void switchSendsDeactivateAndActivateAndFollowsTheStatusAnswer() throws Exception {
		try (Host host = new Host("R")) {
			register(host);
			SettingsActivity settings = open();
			assertSwitch(settings, true, R.string.settings_name_enable_enabled);

			// While DEACTIVATE awaits its answer the summary reads disabling and the switch is
			// disabled; it becomes usable once the SMS centre has moved to P.
			click(settings, R.string.prefs_total_switch);
			assertEquals("8080:DEACTIVATE", lastSms());
			assertEquals(settings.getString(R.string.settings_name_enable_disabling), master(settings).getSummary());
			assertFalse(master(settings).isEnabled());
			assertTrue(host.waitFor(() -> "P".equals(host.smsCenter.getState()) && master(settings).isEnabled(), 10000));
			assertSwitch(settings, false, R.string.settings_name_enable_disabled);

			click(settings, R.string.prefs_total_switch);
			assertEquals("8080:ACTIVATE", lastSms());
			assertEquals(settings.getString(R.string.settings_name_enable_enabling), master(settings).getSummary());
			assertTrue(host.waitFor(() -> !"P".equals(host.smsCenter.getState()) && master(settings).isEnabled(), 10000));
			assertSwitch(settings, true, R.string.settings_name_enable_enabled);
		}
	}

	@Test
	public void theSwitchSmsListenerIsDroppedOnceTheSmsIsDelivered() throws Exception {
		try (Host host = new Host("R")) {
			register(host);
			// Reads SmsHelper's private map of one-off listeners by reflection, counting them
			// before the switch adds one for its SMS.
			Field field = SmsHelper.class.getDeclaredField("mSingleListeners");
			field.setAccessible(true);
			Map<?, ?> listeners = (Map<?, ?>) field.get(SmsHelper.get());
			int before = listeners.size();
			ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
			SettingsActivity settings = controller.get();
			click(settings, R.string.prefs_total_switch);
			PendingIntent delivery = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent();
			// The answer is awaited first so the delivery report, a broadcast of the saved
			// delivery intent with RESULT_OK, comes after the switch settles; the count must then
			// be back where it started.
			assertTrue(host.waitFor(() -> "P".equals(host.smsCenter.getState()) && master(settings).isEnabled(), 10000));
			app.sendOrderedBroadcast(shadowOf(delivery).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(before, listeners.size());
		}
	}

	@Test
	public void preferencesOpenTheirScreens() throws Exception {
		try (Host host = new Host("R")) {
			register(host);
			SettingsActivity settings = open();
			// Pairs each key with the activity class its tap should start or, for system screens,
			// the intent action; the comparison uses the component when the intent has one, else
			// the action.
			Object[][] expected = {
					{ R.string.prefs_greetings, GreetingsActivity.class.getName() },
					{ R.string.prefs_password, ChangePasswordActivity.class.getName() },
					{ R.string.prefs_roaming, Settings.ACTION_DATA_ROAMING_SETTINGS },
					{ R.string.prefs_notification_sound, android.media.RingtoneManager.ACTION_RINGTONE_PICKER },
					{ R.string.prefs_about, AboutActivity.class.getName() },
					{ R.string.prefs_terms, TermsActivity.class.getName() },
					{ R.string.prefs_send_debug, MailActivity.class.getName() } };
			for (Object[] row : expected) {
				click(settings, (Integer) row[0]);
				Intent started = shadowOf(settings).getNextStartedActivity();
				assertEquals(row[1], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
			}
		}
	}

	@Test
	public void refusedActivationAndFailedSmsLeaveTheServiceOff() throws Exception {
		try (Host host = new Host("B")) {
			register(host);
			// Stored as off before the screen opens, so the tap asks for ACTIVATE, and with the
			// SMS centre in state B the switch settles back to off.
			SettingsManager.getInstance(app).setEnabled(false);
			SettingsActivity settings = open();
			assertSwitch(settings, false, R.string.settings_name_enable_disabled);

			// The operator answers ACTIVATE with its STATUS: blocked.
			click(settings, R.string.prefs_total_switch);
			assertEquals("8080:ACTIVATE", lastSms());
			assertTrue(host.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null
					&& master(settings).isEnabled(), 10000));
			assertSwitch(settings, false, R.string.settings_name_enable_disabled);

			// The radio is off: the SMS is not sent.
			click(settings, R.string.prefs_total_switch);
			failSentSms();
			assertSwitch(settings, false, R.string.settings_name_enable_disabled);
			// The app fills the %s of error_sending_sms with the word mobile.
			assertEquals(settings.getString(R.string.error_sending_sms).replace("%s", "mobile"),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void switchedOffServiceIgnoresTheOperatorsSms() throws Exception {
		try (Host host = new Host("R")) {
			register(host);
			SettingsActivity settings = open();
			click(settings, R.string.prefs_total_switch);
			assertTrue(host.waitFor(() -> master(settings).isEnabled(), 10000));
			String active = host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "ACTIVATE").get(0)[1];
			host.deliverBinarySms(Host.SMS_NUMBER, active);
			// A condition that never holds makes waitFor just wait 500 ms, giving the app time to
			// handle that SMS; the result is ignored.
			host.waitFor(() -> false, 500);
			assertSwitch(settings, false, R.string.settings_name_enable_disabled);
		}
	}

	/**
	 * Broadcasts the last SMS's saved sent intent with RESULT_ERROR_RADIO_OFF as result code,
	 * after clearing the record, then idles the main looper so the app's receiver runs.
	 */
	private void failSentSms() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		sms.clearLastSentTextMessageParams();
		app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
