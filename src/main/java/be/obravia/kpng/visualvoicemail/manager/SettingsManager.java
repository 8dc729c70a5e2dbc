/*
 * Reads and writes a few user settings in the default SharedPreferences through one shared
 * instance, with keys taken from string resources when the instance is built. The enabled flag
 * defaults to true when unset, and clear() removes it together with the autodownload key, so a
 * later isEnabled() reads true again.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.data.models.Config;

/**
 * Responsible for all application settings (and serves as a wrapper for SharedPreferences)
 *
 */

public class SettingsManager {
	private static final String TAG = "obravia_vvm";

	private static SettingsManager mInstance;
	private Context mContext;
	private String KEY_AUTODOWNLOAD = "";
	private String KEY_TOTAL = "";
	private String KEY_NOTIFICATION_SOUND = "";
	private Config config;
	private Preference mPreferenceRoaming;

	private SettingsManager(Context context) {
		mContext = context;
		// Preference keys come from string resources, so renaming a key means changing the
		// resource, not this class.
		KEY_AUTODOWNLOAD = context.getString(R.string.prefs_autodownload);
		KEY_TOTAL = context.getString(R.string.prefs_total_switch);
		KEY_NOTIFICATION_SOUND = context.getString(R.string.prefs_notification_sound);
	}

	/**
	 * The first caller's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static SettingsManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SettingsManager(context);
		}
		return mInstance;
	}

	/**
	 * Returns true without reading KEY_AUTODOWNLOAD from preferences.
	 */
	public Boolean isAutoDownloading() {
		return true;
	}

	private SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Get enabled/disabled state of app
	 */
	public Boolean isEnabled() {
		return getDefaultSharedPreferences().getBoolean(KEY_TOTAL, true);
	}

	/**
	 * Set enabled/disabled state
	 * @param value
	 */
	public void setEnabled(Boolean value) {
		getDefaultSharedPreferences().edit().putBoolean(KEY_TOTAL, value).commit();
	}

	/**
	 * Remove the enabled and autodownload settings from the default sharedpreferences
	 */
	public void clear() {
		getDefaultSharedPreferences().edit().remove(KEY_TOTAL).commit();
		getDefaultSharedPreferences().edit().remove(KEY_AUTODOWNLOAD).commit();
	}

	public String getSoundUri() {
		// Returns null when no notification sound has been stored.
		return getDefaultSharedPreferences().getString(KEY_NOTIFICATION_SOUND, null);
	}
}
