/*
 * Shows the voicemail settings screen, whose master checkbox turns the service on or off by
 * sending an SMS through SmsManager, and whose other entries open related screens. mState holds
 * one of four EnableState values. handleState turns that value into the checkbox summary, enabled
 * flag and checked state, the dependent entries and the action bar spinner. A toggle first moves
 * to ENABLING or DISABLING and sends the SMS. When the send reports back, the state settles: on
 * success the new value is stored in SettingsManager, and on failure the old state returns with an
 * error dialog. Status SMS delivered to this activity while it is registered with SmsManager also
 * reset the checked state. onCreate must inflate the preferences and load the fields before
 * updateChecked and setListeners, which dereference them.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.sms.SmsStatus;
import com.obravia.android.core.helper2.sms.interfaces.OnSmsSendCompleteListener;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SettingsActivity extends BasePreferenceActivity implements
        StatusSmsReceivedListener {

    /**
     * Two settled states and two in-flight states; while in flight the checkbox is disabled, so
     * the user cannot start a second toggle before the SMS callback arrives.
     */
    private enum EnableState {
        ENABLED,
        ENABLING,
        DISABLED,
        DISABLING
    }

    private Preference mPreferenceRoaming;
    private Preference mPreferenceAbout;
    private Preference mPreferenceTerms;
    private Preference mPreferenceChangePass;
    private Preference mPreferenceGreetings;
    private Preference mPreferenceNotification;
    private Preference mPreferenceSendLog;
    private CheckBoxPreference mPreferenceEnable;
    private ProgressBar mPrgLoading;

    private CompoundButton mSwitch;
    private LayoutInflater mInflater;
    private EnableState mState;

    /**
     * When true, the change listener still records the analytics event but sends no SMS and leaves
     * mState alone.
     */
    private boolean mIgnoreListener = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate() {
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // Must run before loadViews, otherwise findPreference returns null for every key.
        addPreferencesFromResource(R.xml.settingspreferences);

        mState = SettingsManager.getInstance(getApplicationContext()).isEnabled() ? EnableState.ENABLED : EnableState.DISABLED;
        
        initActionbar();
        loadViews();

        // Applies the persisted flag to the checkbox and dependent entries before any listener is
        // attached.
        updateChecked(SettingsManager.getInstance(getApplicationContext()).isEnabled());

        // Also registers this activity for status SMS, which onDestroy undoes.
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // blocked is inherited; initData runs on each resume only while it is false.
        if (!blocked) {
            initData();
        }
    }

    /**
     * Installs a custom action bar layout holding a switch, enables home-as-up (handled in
     * onOptionsItemSelected) and blanks the title.
     */
    private void initActionbar() {
        mInflater = LayoutInflater.from(this);

        View actionBarView = mInflater.inflate(R.layout.settings_actionbar, null);
        mSwitch = (CompoundButton) actionBarView.findViewById(R.id.settings_switch);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(actionBarView);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning from a sub-screen counts as another view of this
        // screen.
        ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Settings");
    }

    /**
     * Each key comes from a string resource and must match a key in settingspreferences, or the
     * field is null and setListeners throws when it attaches a listener.
     */
    private void loadViews() {
        mSwitch = (CompoundButton) findViewById(R.id.settings_switch);
        mPrgLoading = (ProgressBar) findViewById(R.id.prg_loading);
        mPreferenceRoaming = findPreference(getString(R.string.prefs_roaming));
        mPreferenceAbout = findPreference(getString(R.string.prefs_about));
        mPreferenceTerms = findPreference(getString(R.string.prefs_terms));
        mPreferenceChangePass = findPreference(getString(R.string.prefs_password));
        mPreferenceGreetings = findPreference(getString(R.string.prefs_greetings));
        mPreferenceNotification = findPreference(getString(R.string.prefs_notification_sound));
        mPreferenceSendLog = findPreference(getString(R.string.prefs_send_debug));
        // The preference under this key must be a CheckBoxPreference, or this cast throws
        // ClassCastException.
        mPreferenceEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_total_switch));
    }

    private void initData() {
    }

    private void setListeners() {
        mPreferenceEnable.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean newState = (Boolean) newValue;
                // Logs 1 for on and 0 for off, before the mIgnoreListener check, so ignored
                // changes are still counted.
                ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "toggle", "on_off", newState ? 1L : 0L);

                if(!mIgnoreListener) {
                    // The direction comes from the checkbox's current value, not newValue, because
                    // the change has not been applied yet. Example: the box is unchecked, the user
                    // taps, newValue is true and isChecked() is false, so the enable SMS is sent.
                    if (!mPreferenceEnable.isChecked()) {
                        mState = EnableState.ENABLING;
                        handleState(mState);
                        SmsManager.getInstance(getApplicationContext()).sendEnableApp(
                                new OnSmsSendCompleteListener() {
                                    @Override
                                    public void OnSmsSendComplete(SmsStatus status, int partIdentifier) {
                                        // Only SMS_SENT and SMS_FAILED are handled; any other
                                        // status changes nothing here.
                                        switch(status) {
                                            case SMS_SENT:
                                                mState = EnableState.ENABLED;
                                                // The enabled flag is persisted only once the SMS is
                                                // reported sent, not when the network confirms it.
                                                SettingsManager.getInstance(SettingsActivity.this).setEnabled(true);
                                                handleState(mState);
                                                break;
                                            case SMS_FAILED:
                                                mState = EnableState.DISABLED;
                                                // The network name is put in with a plain string
                                                // replace of the %s placeholder, not String.format.
                                                showErrorDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));
                                                handleState(mState);
                                                break;
                                        }
                                    }
                                });
                    }
                    else {
                        // Mirror of the enable branch: disable the checkbox, send the disable SMS,
                        // settle on its result.
                        mState = EnableState.DISABLING;
                        handleState(mState);
                        SmsManager.getInstance(getApplicationContext()).sendDisableApp(
                                new OnSmsSendCompleteListener() {
                                    @Override
                                    public void OnSmsSendComplete(SmsStatus status, int partIdentifier) {
                                        switch(status) {
                                            case SMS_SENT:
                                                mState = EnableState.DISABLED;
                                                SettingsManager.getInstance(SettingsActivity.this).setEnabled(false);
                                                handleState(mState);
                                                break;
                                            case SMS_FAILED:
                                                // A failed disable SMS restores ENABLED, which
                                                // checks the box again and re-enables the dependent
                                                // entries.
                                                mState = EnableState.ENABLED;
                                                showErrorDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));
                                                handleState(mState);
                                                break;
                                        }
                                    }
                                });
                    }
                }
                // Returning true lets the preference commit newValue at once; handleState later
                // sets the final checked value from the SMS result.
                return true;
            }
        });

        SmsManager.getInstance(getApplicationContext()).addStatusSmsListeners(this);

        mPreferenceAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            }
        });

        mPreferenceTerms.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent termsIntent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(termsIntent);
                return true;
            }
        });

        mPreferenceChangePass.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent changePassIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                // Request code 1; onActivityResult looks only at the result code.
                startActivityForResult(changePassIntent, 1);
                return true;
            }
        });

        mPreferenceRoaming.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "btn_press", "roaming", 1L);

                openRoamingSettings();
                return true;
            }
        });

        mPreferenceGreetings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGreetings();
                return true;
            }
        });

        mPreferenceNotification.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "change", "notification_sound", 1L);
                // Returning false lets the click go on to the preference tree's own handling,
                // including any intent the preference declares.
                return false;
            }
        });

        mPreferenceSendLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareDebugLog();
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity with this result code triggers the success crouton, whatever the
        // request code.
        if (resultCode == ChangePasswordActivity.RESULT_SUCCESS) {
            Crouton.makeText(this,
                    getString(R.string.change_password_success),
                    Style.CONFIRM).show();
        }
    }


    /**
     * Subscriber status from the network overrides the local state, even while an enable or
     * disable is in flight: NEW and READY count as enabled, while PROV, UNKNOWN and BLOCKED count
     * as disabled. The result is not written to SettingsManager.
     */
    @Override
    public void onStatusSmsReceived(StatusSms statusSms) {  
        showLoading(false);
        
        switch(statusSms.mSubscriberStatus) {
            case SUBSCRIBER_NEW:
                updateChecked(true);
                break;
            case SUBSCRIBER_READY:
                updateChecked(true);
                break;
            case SUBSCRIBER_PROV:
                updateChecked(false);
                break;
            case SUBSCRIBER_UNKNOWN:
                updateChecked(false);
                break;
            case SUBSCRIBER_BLOCKED:
                updateChecked(false);
                break;
        }
    }
    
    /**
     * Sets a settled state and applies it to the checkbox and dependent entries.
     */
    private void updateChecked(Boolean checked) {
        mState = checked ? EnableState.ENABLED : EnableState.DISABLED;
        handleState(mState);
        enablePreferences(checked);
    }

    /**
     * Only these four entries depend on the service; about, terms, send log and the master
     * checkbox stay usable.
     */
    private void enablePreferences(Boolean enable) {
        mPreferenceRoaming.setEnabled(enable);
        mPreferenceGreetings.setEnabled(enable);
        mPreferenceChangePass.setEnabled(enable);
        mPreferenceNotification.setEnabled(enable);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregisters so status SMS no longer reach this destroyed activity.
        SmsManager.getInstance(getApplicationContext()).removeStatusSmsListener(this);
        
        // Clears queued croutons tied to this activity, such as the password-change confirmation.
        Crouton.cancelAllCroutons();
    }
    
    private void showLoading(boolean show) {
    }
    
    private void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Any exception from building or showing the dialog is caught and dropped, so the SMS callback
     * still goes on to its handleState call.
     */
    private void showErrorDialog(String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error_title));
            builder.setMessage(message);
            builder.show();
        } catch(Exception ex) {
            
        }
    
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Returns to the dashboard. CLEAR_TOP removes any activities stacked above an existing
            // dashboard instance instead of adding a new one on top.
            case android.R.id.home:
                Intent intentHome = new Intent(this, DashboardActivity.class);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentHome);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Tries roaming settings first, then general system settings, and finally shows an error
     * dialog if both fail to start.
     */
    private void openRoamingSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Below API 14 the intent is aimed explicitly at the phone app's settings component.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
                ComponentName cName=new ComponentName("com.android.phone","com.android.phone.Settings");
                intent.setComponent(cName);
            }
            startActivity(intent);
        } catch(Exception e) {
            try {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            } catch(Exception ex) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(R.string.txt_error_roaming).setCancelable(true);
                
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // requestWindowFeature has to be called before show, so the dialog is created
                // first and then given no title.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.show();
            }
        }
    }

    private void openGreetings() {
        Intent greetingsIntent = new Intent(getApplicationContext(), GreetingsActivity.class);
        startActivity(greetingsIntent);
    }

    private void shareDebugLog() {
        // The log is requested before the mail screen opens.
        DebugLogger.getInstance().requestLog();
        Intent mailIntent = new Intent(this, MailActivity.class);
        startActivity(mailIntent);
    }
    
    /**
     * Settled states set the checked value, the dependent entries and a hidden spinner. In-flight
     * states change only the summary, disable the checkbox and show the spinner, leaving the
     * checked value as it was.
     */
    private void handleState(EnableState state) {
        switch (state) {
            case ENABLED:
                mPreferenceEnable.setSummary(R.string.settings_name_enable_enabled);
                mPreferenceEnable.setEnabled(true);
                mPreferenceEnable.setChecked(true);
                enablePreferences(true);
                setSupportProgressBarIndeterminateVisibility(false);
                break;
            case ENABLING:
                mPreferenceEnable.setSummary(R.string.settings_name_enable_enabling);
                mPreferenceEnable.setEnabled(false);
                setSupportProgressBarIndeterminateVisibility(true);
                break;
            case DISABLED:
                mPreferenceEnable.setSummary(R.string.settings_name_enable_disabled);
                mPreferenceEnable.setEnabled(true);
                mPreferenceEnable.setChecked(false);
                enablePreferences(false);
                setSupportProgressBarIndeterminateVisibility(false);
                break;
            case DISABLING:
                mPreferenceEnable.setSummary(R.string.settings_name_enable_disabling);
                mPreferenceEnable.setEnabled(false);
                setSupportProgressBarIndeterminateVisibility(true);
                break;
        }
    }
}
