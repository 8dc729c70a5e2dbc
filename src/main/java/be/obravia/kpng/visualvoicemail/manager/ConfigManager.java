/*
 * Holds one cached Config and mirrors it to preferences through PreferencesManager. getConfig
 * fills the cache from preferences while its user field is empty. Both updateConfig methods write
 * the values into the cache and into preferences, then set the Crashlytics user identifier to an
 * MD5 hash of the user. hasConfig looks only at the stored user, and clearConfig wipes the
 * preferences without touching the cache.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.content.SharedPreferences;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;

import com.obravia.android.core.security.MD5;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.logging.LoggingService;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.security.NoSuchAlgorithmException;

/**
 * handles the local config
 */
public class ConfigManager {

    private static final String TAG = "obravia_vvm";

    private static ConfigManager mInstance = null;

    private Context mContext;

    private Config config;

    /**
     * Creates the instance lazily on first call, without synchronization, and keeps the first
     * context passed in.
     */
    public static ConfigManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigManager(context);
        }
        return mInstance;
    }

    private ConfigManager(Context context) {
        mContext = context;
    }

    /**
     * Checks the persisted user, not the cached Config.
     */
    public Boolean hasConfig() {
        String savedUser = PreferencesManager.getInstance(mContext).getUser();
        return !"".equals(savedUser);
    }

    /**
     * Clears every key in PreferencesManager's shared preferences, not only config keys. The
     * cached config keeps its values, and because its user field is not empty, getConfig does not
     * reload from preferences.
     */
    public void clearConfig() {
        SharedPreferences.Editor toClean = PreferencesManager.getInstance(mContext).getSharedPref().edit();
        toClean.clear();
        toClean.apply();
    }

    /**
     * While the cached user is empty, each call rereads all fields from preferences. Once a user
     * is present, the cached object is returned as is.
     */
    public Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        // Locks on the cached Config itself, so both this method and updateConfig(StatusSms)
        // serialize on the same object.
        synchronized (config) {
            if (config.mU.equals("")) {
                config.mServer = PreferencesManager.getInstance(mContext).getServer();
                config.mTui = PreferencesManager.getInstance(mContext).getTui();
                config.mDn = PreferencesManager.getInstance(mContext).getDn();
                config.mIpt = PreferencesManager.getInstance(mContext).getIpt();
                config.mU = PreferencesManager.getInstance(mContext).getUser();
                config.mPw = PreferencesManager.getInstance(mContext).getPass();
                config.mPwMaxLength = PreferencesManager.getInstance(mContext).getMaxLength();
                config.mPwMinLength = PreferencesManager.getInstance(mContext).getMinLength();
                config.mGreetingsLength = PreferencesManager.getInstance(mContext).getGreetingsLength();
                config.mVsLength = PreferencesManager.getInstance(mContext).getVsLength();
            }
            return config;
        }
    }

    /**
     * Stores the config from a status sms; the port is always set to 443.
     */
    public Config updateConfig(StatusSms statusSms) {
        if(config == null) {
            config = new Config();
        }
        synchronized (config) {
            config.mServer = statusSms.mSrv;
            config.mTui = statusSms.mTui;
            config.mDn = statusSms.mDn;
            config.mIpt = 443;
            config.mU = statusSms.mU;
            config.mPw = statusSms.mPw;
            config.mPwMinLength = statusSms.mPw_min_length;
            config.mPwMaxLength = statusSms.mPw_max_length;
            config.mGreetingsLength = statusSms.mG_len;
            config.mVsLength = statusSms.mVs_len;
            // Persisting every field lets getConfig rebuild the same values after the process
            // restarts.
            PreferencesManager.getInstance(mContext).setServer(config.mServer);
            PreferencesManager.getInstance(mContext).setTui(config.mTui);
            PreferencesManager.getInstance(mContext).setDn(config.mDn);
            PreferencesManager.getInstance(mContext).setIpt(config.mIpt);
            PreferencesManager.getInstance(mContext).setUser(config.mU);
            PreferencesManager.getInstance(mContext).setPass(config.mPw);
            PreferencesManager.getInstance(mContext).setMaxLength(config.mPwMaxLength);
            PreferencesManager.getInstance(mContext).setMinLength(config.mPwMinLength);
            PreferencesManager.getInstance(mContext).setGreetingsLength(config.mGreetingsLength);
            PreferencesManager.getInstance(mContext).setVsLength(config.mVsLength);
            try {
                ServiceProvider.get(LoggingService.class).log(this, "mU: "+config.mU);
                // The identifier is the MD5 of a fixed prefix plus the user, not the user itself.
                // If MD5 is unavailable, the exception is swallowed and the identifier is left as
                // it was.
                Fabric.getKit(Crashlytics.class).core.setUserIdentifier(MD5.hash("USER_ID_SALT_PLACEHOLDER"+config.mU));
            } catch (NoSuchAlgorithmException e) { }
        }
        DebugLogger.getInstance().log(TAG, "Config update");
        return config;
    }

    /**
     * Keeps the given object itself as the cache and stores its port unchanged. Unlike the
     * StatusSms variant, it takes no lock and does not log.
     */
    public void updateConfig(Config iConfig) {
        config = iConfig;
        PreferencesManager.getInstance(mContext).setServer(config.mServer);
        PreferencesManager.getInstance(mContext).setTui(config.mTui);
        PreferencesManager.getInstance(mContext).setDn(config.mDn);
        PreferencesManager.getInstance(mContext).setIpt(config.mIpt);
        PreferencesManager.getInstance(mContext).setUser(config.mU);
        PreferencesManager.getInstance(mContext).setPass(config.mPw);
        PreferencesManager.getInstance(mContext).setMaxLength(config.mPwMaxLength);
        PreferencesManager.getInstance(mContext).setMinLength(config.mPwMinLength);
        PreferencesManager.getInstance(mContext).setVsLength(config.mVsLength);
        PreferencesManager.getInstance(mContext).setGreetingsLength(config.mGreetingsLength);
        try {
            Fabric.getKit(Crashlytics.class).core.setUserIdentifier(MD5.hash("USER_ID_SALT_PLACEHOLDER"+config.mU));
        } catch (NoSuchAlgorithmException e) {
        }
    }


}
