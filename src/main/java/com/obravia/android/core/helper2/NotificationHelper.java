/*
 * Posts status-bar notifications with an LED colour and vibration pattern taken from the shared
 * parameters at the first get(), defaulting to green and four 100 ms steps. Each overload fills
 * its missing arguments with null and ends in one method. From Jelly Bean on that method uses a
 * Notification.Builder with big-text style, and before it the older Notification constructor. The
 * notification id is the PendingIntent's hashCode, so posting again with the same PendingIntent
 * replaces the earlier notification.
 */
package com.obravia.android.core.helper2;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

public class NotificationHelper extends AbstractHelper
{
	/**
	 * Durations in milliseconds, used to build the default vibration pattern.
	 */
	public static final long VIBRATE_SHORT = 100;
	public static final long VIBRATE_LONG = 200;

	public static final String PARAM_LEDCOLOR = "ledcolor";
	public static final String PARAM_VIBRATEPATTERN = "vibratepattern";

	private static NotificationHelper instance = null;

	private long[] mVibratePattern;
	private int mLedColor;
	private NotificationManager notificationManager;

	public static NotificationHelper get()
	{
		if (instance == null)
		{
			instance = new NotificationHelper();
		}

		return instance;
	}

	private NotificationHelper()
	{
		notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// The vibration array alternates wait and vibrate times, starting with a wait, so the
		// default waits 100 ms, vibrates 100 ms, pauses 100 ms and vibrates 100 ms. A supplied
		// pattern must be a long[] and the LED colour an Integer, or the casts fail.
		if (hasParam(PARAM_VIBRATEPATTERN))
			mVibratePattern = (long[]) getParam(PARAM_VIBRATEPATTERN);
		else
			mVibratePattern = new long[] { VIBRATE_SHORT, VIBRATE_SHORT, VIBRATE_SHORT, VIBRATE_SHORT };

		if (hasParam(PARAM_LEDCOLOR))
			mLedColor = (Integer) getParam(PARAM_LEDCOLOR);
		else
			mLedColor = Color.GREEN;
	}

	public static class NotificationButton
	{
		public int iconId;
		public CharSequence title;
		public PendingIntent intent;

		public NotificationButton(int iconId, CharSequence title, PendingIntent intent)
		{
			this.iconId = iconId;
			this.title = title;
			this.intent = intent;
		}
	}

	/**
	 * The Boolean flags are unboxed later, so passing null for any of them throws
	 * NullPointerException.
	 */
	public void addDefaultNotification(PendingIntent pendingIntent, int icon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate)
	{
		addDefaultNotification(pendingIntent, icon, titel, text, clearAfterCommitting, flashLight, vibrate, null);
	}

	public void addDefaultNotification(PendingIntent pendingIntent, int icon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate, NotificationButton[] buttons)
	{
		addDefaultNotification(pendingIntent, icon, null, titel, text, clearAfterCommitting, flashLight, vibrate, buttons);
	}

	public void addDefaultNotification(PendingIntent pendingIntent, int icon, Bitmap largeicon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate,
			NotificationButton[] buttons)
	{
		addDefaultNotification(pendingIntent, icon, largeicon, titel, text, clearAfterCommitting, flashLight, vibrate, buttons, null, null);
	}

	public void addDefaultNotification(PendingIntent pendingIntent, int icon, Bitmap largeicon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate,
			NotificationButton[] buttons, Uri notificationSound, String bigText)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			addBigTextNotification(pendingIntent, icon, largeicon, titel, text, clearAfterCommitting, flashLight, vibrate, buttons, notificationSound, bigText);
		}
		else
		{
			addPreJellyBeanNotification(pendingIntent, icon, titel, text, clearAfterCommitting, flashLight, vibrate, buttons);
		}
	}

	private void addPreJellyBeanNotification(PendingIntent pendingIntent, int icon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate,
			NotificationButton[] buttons)
	{
		Notification notification = new Notification(icon, titel, System.currentTimeMillis());
		notification.setLatestEventInfo(getContext(), titel, text, pendingIntent);

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		if (clearAfterCommitting)
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (flashLight)
		{
			// FLAG_SHOW_LIGHTS must be set for ledARGB to take effect.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = mLedColor;
		}

		if (vibrate)
			notification.vibrate = mVibratePattern;

		notificationManager.notify(pendingIntent.hashCode(), notification);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void addBigTextNotification(PendingIntent pendingIntent, int icon, Bitmap largeicon, String titel, String text, Boolean clearAfterCommitting, Boolean flashLight, Boolean vibrate,
			NotificationButton[] buttons, Uri notificationSound, String bigText)
	{
		Notification.Builder builder = new Notification.Builder(getContext()).setContentTitle(titel).setContentTitle(titel).setContentText(text).setTicker(text)
				.setSmallIcon(icon);

		if (largeicon != null)
		{
			builder.setLargeIcon(largeicon);
		}

		// add pending intent
		builder.setContentIntent(pendingIntent);

		// add the clearAfterCommitting
		builder.setAutoCancel(clearAfterCommitting);

		// The LED is on for 1000 ms and off for 2000 ms.
		if (flashLight)
			builder.setLights(mLedColor, 1000, 2000);

		if (vibrate)
			builder.setVibrate(mVibratePattern);

		if (notificationSound != null)
			builder.setSound(notificationSound, AudioManager.STREAM_NOTIFICATION);

		// Null entries in the array are skipped.
		if (buttons != null)
			for (NotificationButton btn : buttons)
				if (btn != null)
					builder.addAction(btn.iconId, btn.title, btn.intent);

		// The expanded view shows the content text unless bigText is given. In that case bigText
		// is expanded and the content text becomes the summary line.
		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder).bigText(text);

		if (bigText != null)
		{
			bigTextStyle.setSummaryText(text);
			bigTextStyle.bigText(bigText);
		}

		notificationManager.notify(pendingIntent.hashCode(), bigTextStyle.build());
	}
}
