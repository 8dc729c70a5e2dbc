package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.content.SharedPreferences;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

/**
 * Manages all of the app's preferences
 */
public class PreferencesManager {

    /**
     * Created on first getInstance call and kept with that first context afterwards.
     */
    private static PreferencesManager mInstance;

    private static final String PREF_NAME = "vvm_pref";

    //region keys for usersettings
    public static final String KEY_USER = "u";
    /**
     * Keys are public so code that reads getSharedPref directly uses the same names; the KEY_USER
     * and KEY_PASS values hold Base64 text written by setUser and setPass.
     */
    public static final String KEY_PASS = "pw";
    public static final String KEY_SERVER = "srv";
    public static final String KEY_TUI = "tui";
    public static final String KEY_DN = "dn";
    public static final String KEY_SPT = "spt";
    public static final String KEY_IPT = "ipt";
    /**
     * Both password length limits default to 4 when never set.
     */
    public static final String KEY_PASS_MIN_LENGTH = "pMinLength";
    public static final String KEY_PASS_MAX_LENGTH = "pMaxLength";
    public static final String KEY_ACTIVATION_ATTEMPTS = "regAttempts";
    /**
     * wantsToEnable and wantsToDisable both default to true when the key is absent.
     */
    public static final String KEY_WANTS_TO_ENABLE = "wanttoenable";
    public static final String KEY_WANTS_TO_DISABLE = "wanttodisable";
    public static final String KEY_AUTHENTICATE_TRY = "authenticationretries";
    /**
     * Read by isAuthenticationWaitingForCredentials and written by
     * setIsAuthenticationWaitinForRetry; both use this one key.
     */
    public static final String KEY_AUTHENTICATION_IS_WAITING_RETRY = "authenticationwaitretry";
    public static final String KEY_GREETINGS_LENGTH = "greetingsLength";
    public static final String KEY_VS_LENGTH = "vsLength";
    public static final String KEY_SYNC_VOICEMAILS = "syncVoicemails";
    public static final String KEY_SYNC_GREETINGS = "syncGreetings";
    public static final String KEY_IMSI = "imsi";
    public final static String KEY_RETRY_FAILED = "retry_failed";
    //endregion

    private SharedPreferences sharedPref;
    private Context context;

    /**
     * Any later context argument is ignored once the instance exists.
     */
    public static PreferencesManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferencesManager(context);
        }
        return mInstance;
    }

    private PreferencesManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app's UID.
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives raw access to the store; reading KEY_USER or KEY_PASS here returns the encoded text,
     * not the plain value.
     */
    public SharedPreferences getSharedPref() {
        return sharedPref;
    }

    //region getters/setters
    public int getRegistrationAttempts() {
        return getSharedPref().getInt(KEY_ACTIVATION_ATTEMPTS, 0);
    }

    public void setRegistrationAttempts(int newValue) {
        // commit writes to disk synchronously on the calling thread; its boolean success result is
        // discarded by every setter here.
        getSharedPref().edit().putInt(KEY_ACTIVATION_ATTEMPTS, newValue).commit();
    }

    public String getServer() {
        return sharedPref.getString(KEY_SERVER, "");
    }

    public void setServer(String server) {
        getSharedPref().edit().putString(KEY_SERVER, server).commit();
    }

    public String getTui() {
        return getSharedPref().getString(KEY_TUI, "");
    }

    public void setTui(String tui) {
        getSharedPref().edit().putString(KEY_TUI, tui).commit();
    }

    public String getDn() {
        return getSharedPref().getString(KEY_DN, "");
    }

    public void setDn(String dn) {
        getSharedPref().edit().putString(KEY_DN, dn).commit();
    }

    public Integer getIpt() {
        // The stored int is boxed to Integer, with 0 when the key is missing.
        return getSharedPref().getInt(KEY_IPT, 0);
    }

    public void setIpt(Integer ipt) {
        getSharedPref().edit().putInt(KEY_IPT, ipt).commit();
    }

    public String getSpt() {
        return getSharedPref().getString(KEY_SPT, "");
    }

    public void setSpt(String spt) {
        getSharedPref().edit().putString(KEY_SPT, spt).commit();
    }

    public String getUser() {
        // The stored text is Base64-decoded before being returned.
        return be.obravia.kpng.visualvoicemail.manager.Obfuscator.deObfuscate(getSharedPref().getString(KEY_USER, ""));
    }

    public void setUser(String user) {
        // The value is Base64-encoded before being stored.
        getSharedPref().edit().putString(KEY_USER, be.obravia.kpng.visualvoicemail.manager.Obfuscator.obfuscate(user)).commit();
    }

    public String getPass() {
        return be.obravia.kpng.visualvoicemail.manager.Obfuscator.deObfuscate(getSharedPref().getString(KEY_PASS, ""));
    }

    public void setPass(String pass) {
        getSharedPref().edit().putString(KEY_PASS, be.obravia.kpng.visualvoicemail.manager.Obfuscator.obfuscate(pass)).commit();
    }

    public int getMaxLength() {
        return getSharedPref().getInt(KEY_PASS_MAX_LENGTH, 4);
    }

    public void setMaxLength(int maxLength) {
        getSharedPref().edit().putInt(KEY_PASS_MAX_LENGTH, maxLength).commit();
    }

    public int getMinLength() {
        return getSharedPref().getInt(KEY_PASS_MIN_LENGTH, 4);
    }

    public void setMinLength(int minLength) {
        getSharedPref().edit().putInt(KEY_PASS_MIN_LENGTH, minLength).commit();
    }

    public Boolean wantsToEnable() {
        return getSharedPref().getBoolean(KEY_WANTS_TO_ENABLE, true);
    }

    public void setWantsToEnable(Boolean value) {
        getSharedPref().edit().putBoolean(KEY_WANTS_TO_ENABLE, value).commit();
    }

    public Boolean wantsToDisable() {
        return getSharedPref().getBoolean(KEY_WANTS_TO_DISABLE, true);
    }

    public void setWantsToDisable(Boolean value) {
        getSharedPref().edit().putBoolean(KEY_WANTS_TO_DISABLE, value).commit();
    }

    public int getAuthenticationRetryCount() {
        return getSharedPref().getInt(KEY_AUTHENTICATE_TRY, 0);
    }

    public void setAuthenticateTryCount(int count) {
        getSharedPref().edit().putInt(KEY_AUTHENTICATE_TRY, count).commit();
    }

    public Boolean isAuthenticationWaitingForCredentials() {
        // Defaults to false when never set.
        return getSharedPref().getBoolean(KEY_AUTHENTICATION_IS_WAITING_RETRY, false);
    }

    public void setIsAuthenticationWaitinForRetry(Boolean value) {
        getSharedPref().edit().putBoolean(KEY_AUTHENTICATION_IS_WAITING_RETRY, value).commit();
    }

    public void setImsi(String imsi) {
        getSharedPref().edit().putString(KEY_IMSI, imsi).commit();
    }

    public String getImsi() {
        return getSharedPref().getString(KEY_IMSI, "");
    }

    public void clear() {
        // Removes every key in the file, credentials and counters included; the singleton and its
        // SharedPreferences handle stay usable.
        getSharedPref().edit().clear().commit();
    }

    public void setGreetingsLength(int length) {
        getSharedPref().edit().putInt(KEY_GREETINGS_LENGTH, length).commit();
    }

    public int getGreetingsLength() {
        return getSharedPref().getInt(KEY_GREETINGS_LENGTH, 0);
    }

    public void setVsLength(int length) {
        getSharedPref().edit().putInt(KEY_VS_LENGTH, length).commit();
    }

    public int getVsLength() {
        return getSharedPref().getInt(KEY_VS_LENGTH, 0);
    }

    public Boolean hasToSyncVoiceMails() {
        return getSharedPref().getBoolean(KEY_SYNC_VOICEMAILS, false);
    }

    public void setHasToSyncVoicemails(Boolean value) {
        getSharedPref().edit().putBoolean(KEY_SYNC_VOICEMAILS, value).commit();
    }

    public Boolean hasToSyncGreetings() {
        GreetingsRepo repository = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
        // Undownloaded greetings in the database force a sync whatever the saved flag says.
        if (repository.hasUndownloadedGreetings(context)) {
            return true;
        }

        // Without pending downloads, the result is the stored flag, false by default.
        return getSharedPref().getBoolean(KEY_SYNC_GREETINGS, false);
    }

    public void setHasToSyncGreetings(Boolean value) {
        getSharedPref().edit().putBoolean(KEY_SYNC_GREETINGS, value).commit();
    }

    public void setRetryFailed(boolean status) {
        getSharedPref().edit().putBoolean(KEY_RETRY_FAILED, status).commit();
    }

    public boolean hasRetryFailed() {
        return getSharedPref().getBoolean(KEY_RETRY_FAILED, false);
    }


    //endregion
}
