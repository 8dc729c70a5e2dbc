package be.obravia.kpng.visualvoicemail.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.receiver.AlarmReceiver;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Scheduler {
	private static final String TAG = "obravia_vvm_scheduler";
	private static Scheduler mInstance;

	private static final int INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
	private static final int MAX_RETRY = 5;

	private static final String PREF_FILENAME = "schedule_pref";
	private static final String PREF_KEY_ALARM_RANGE_START = "alarm_range_start";

	private Context mContext;
	private VoiceMailRepo mVoiceMailRepo;
	private SharedPreferences mPreferences;

	/**
	 * Singleton method
	 */
	public static Scheduler getInstance(@NotNull Context context) {
		if (mInstance == null) {
			mInstance = new Scheduler(context);
		}
		return mInstance;
	}

	private AlarmManager mAlarmManager;

	private Scheduler(@NotNull Context context) {
		mContext = context;
		mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance().getRepository(VoiceMail.class);
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	}

	public void scheduleDownloadMessages(boolean newVoicemailsAvailable) {
		if (newVoicemailsAvailable) {
			PreferencesManager.getInstance(mContext).setRetryFailed(false); // show new notifications
		}

        DebugLogger.getInstance().log("obravia_vvm", "Downloading amr for event voicemail");
        DebugLogger.getInstance().log("obravia_vvm", "New voicemails available: " + String.valueOf(newVoicemailsAvailable));

        // Cancelling only matches the alarm made with request code 0 and the same receiver intent;
        // alarms registered under codes 1 and up are left in place.
        clearAlarms(); // clear previous scheduled retries

		// Schedules MAX_RETRY - 1 alarms (4) spaced INTERVAL_MS apart, so with the immediate
		// attempt below there are 5 tries in total across 20 minutes.
		scheduleNextRetries(MAX_RETRY - 1); // start planning future retries

		// trigger one right away after 5s
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tryDownloadMessages();
			}
		}, 5 * 1000);
	}

	/**
	 * Show notification
	 */
	private void onDownloadMessagesSuccess() {
		mVoiceMailRepo.makeAllVisible();

		DebugLogger.getInstance().log(TAG, "Download all messages, clearing retries");
		PreferencesManager.getInstance(mContext).setRetryFailed(false);
		clearAlarms();

		if (hasToSyncVoicemails()) {
			showNotification();
		}

		PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(false);
	}

	private boolean hasToSyncVoicemails() {
		return PreferencesManager.getInstance(mContext).hasToSyncVoiceMails();
	}

	private boolean hasMoreRetriesScheduled() {
		// if current time is lower than 20 min after the planning time, the retries are still due
		long lastAlarmTimeStamp = mPreferences.getLong(PREF_KEY_ALARM_RANGE_START, 0) + ((MAX_RETRY - 1) * INTERVAL_MS);
		DebugLogger.getInstance().log(TAG, "more retries ? " +  System.currentTimeMillis() + " < " + lastAlarmTimeStamp);

		return (System.currentTimeMillis() < lastAlarmTimeStamp);
	}

	/**
	 * If we still have retries scheduled, we do nothing, otherwise, show error
	 * notification
	 */
	private void onDownloadMessagesFailed() {
		// A failed download only becomes an error once the last planned alarm time has passed.
		// Earlier failures wait for the next alarm.
		if (!hasMoreRetriesScheduled()) {
			DebugLogger.getInstance().log(TAG, "Download amrs failed, no retries available, show error");

			// if max 30 voicemails in inbox, show "mailbox full" error
			if (mVoiceMailRepo.getNotDeletedVoiceMailCount() >= 30) {
				NotificationManagerWrapper.getInstance(mContext).showErrorNotification(mContext.getString(R.string.error_mailbox_full_notification));
			}

			mVoiceMailRepo.makeAllVisible();
			showNotification();
			// This flag is set after showNotification, so the notification above still shows.
			// Later calls to showNotification are suppressed until a success or a new-voicemail
			// schedule clears the flag.
			PreferencesManager.getInstance(mContext).setRetryFailed(true);
		} else {
			DebugLogger.getInstance().log(TAG, "Download amrs failed, retries are available");
		}
	}

	/**
	 * Try to show a normal notification (new voicemails)
	 */
	private void showNotification() {
		DebugLogger.getInstance().log(TAG, "Want to show notification in scheduler");
		List<VoiceMail> newVoicemails = mVoiceMailRepo.getNewVoiceMails();

		// if retry failed, do not show notification, stop (it was set before)
		if (PreferencesManager.getInstance(mContext).hasRetryFailed()) {
			DebugLogger.getInstance().log(TAG, "Scheduler trying to show notification, but retry failed so we hide the notification as it was set during the fail.");
		} else if (newVoicemails.size() > 0) { // otherwise show new
																		// notification
			NotificationManagerWrapper.getInstance(mContext).showNotification(newVoicemails.get(0));
		} else {
			DebugLogger.getInstance().log(TAG, "Download amrs failed, can't create notification, no new voicemails.");

		}
	}

	/**
	 * Schedule next x retries (start planning)
	 * 
	 * @param scheduleAmount
	 */
	private void scheduleNextRetries(int scheduleAmount) {
		int requestCode = 0;
		long alarmTime = System.currentTimeMillis();
		// The range start is saved synchronously before any alarm is set, so
		// hasMoreRetriesScheduled and restoreAlarms use the same base as these alarms.
		mPreferences.edit().putLong(PREF_KEY_ALARM_RANGE_START, alarmTime).commit(); // planning
																							// starts
																							// now,
																							// used
																							// to
																							// know
																							// if
																							// alarms
																							// are
																							// still
																							// planned

		for (int i = 0; i < scheduleAmount; i ++) {
			// Each alarm falls at start + k * INTERVAL_MS for k = 1..scheduleAmount, using request
			// codes 0..scheduleAmount-1.
			alarmTime += INTERVAL_MS;
			setAlarm(alarmTime, requestCode);
			requestCode++;
		}

		DebugLogger.getInstance().log(TAG, "Done scheduling " + scheduleAmount + " retries.");
	}

	/**
	 * Schedules single alarm
	 * 
	 * @param timeStamp
	 *            date in millis
	 * @param requestCode
	 *            unique id
	 */
	private void setAlarm(long timeStamp, int requestCode) {
		// Times already in the past are skipped. This lets restoreAlarms re-register only the
		// slots that are still due.
		if (timeStamp > System.currentTimeMillis()) {
			Intent intent = new Intent(mContext, AlarmReceiver.class);

			// pick the right method to setup the alarm
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeStamp, PendingIntent.getBroadcast(mContext, requestCode, intent, 0));
			} else {
				mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeStamp, PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}

			DebugLogger.getInstance().log(TAG, "Scheduled alarm at " + timeStamp + ", current millis is: " + System.currentTimeMillis());
		}
	}

	/**
	 * Checks if we have pending retries and sets up the Alarms again
	 */
	public void restoreAlarms() {
		int requestCode = 0;

		DebugLogger.getInstance().log(TAG, "Trying to restore retry alarms");
		// if we have already used Scheduler before
		if (mPreferences.contains(PREF_KEY_ALARM_RANGE_START)) {
			long alarmStartRange = mPreferences.getLong(PREF_KEY_ALARM_RANGE_START, 0);

			// loop and create Alarm for all possible timings
			for (int i = 0; i < MAX_RETRY; i++) {
				// Slot i uses request code i, so a slot can land on a different code than
				// scheduleNextRetries gave the same time; for example, start + 5 min is code 0
				// there but code 1 here.
				long alarmTime = alarmStartRange + (INTERVAL_MS * i);
				setAlarm(alarmTime, requestCode);
				requestCode++;
			}
		}
	}

	/**
	 * Cancels the future retry alarms (alarms are used to retry downloading new
	 * voicemails)
	 */
	private void clearAlarms() {
		DebugLogger.getInstance().log(TAG, "Clearing future retry alarms");
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlarmReceiver.class), 0);
		mAlarmManager.cancel(pIntent);
	}

	/**
	 * Called when a planned Alarm is received
	 */
	public void onAlarmHit() {
		DebugLogger.getInstance().log(TAG, "Alarm hit, try sync");
		tryDownloadMessages(); // try again
	}

	/**
	 * Try to download all new messages
	 */
	private void tryDownloadMessages() {
		// Each alarm or delayed trigger downloads only while the sync flag is set. A success
		// clears it, so later alarms do nothing.
		if (hasToSyncVoicemails()) {
			DebugLogger.getInstance().log(TAG, "scheduler thinks it good to call download all messages");

			DownloadAllMessages mDownloadNewMessages = new DownloadAllMessages();
			mDownloadNewMessages.setFinishedListener(new DownloadAllMessages.FinishedListener() {
				@Override
				public void onFinish(boolean success) {
					DebugLogger.getInstance().log(TAG, "Download finished in scheduler, succeeded: " + String.valueOf(success));
					if (success) {
						onDownloadMessagesSuccess();
					} else {
						onDownloadMessagesFailed();
					}
				}
			});

			DebugLogger.getInstance().log(TAG, "Going to sync voicemails from scheduler");
			ApiManager.getInstance(mContext).makeCall(mDownloadNewMessages);
		} else {
			DebugLogger.getInstance().log(TAG, "Trying to sync voicemails from scheduler but sync not required.S");
		}
	}
}
