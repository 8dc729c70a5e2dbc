/*
 * Sends visual voicemail commands (ACTIVATE, DEACTIVATE, STATUS) as SMS to a configured number and
 * turns incoming message bodies into actions. A parsed status message ends any pending activation,
 * reports a nonzero result code and switches the enabled setting, and for new or ready subscribers
 * it updates the config and requests message and greeting downloads. A parsed sync message marks
 * voicemails for syncing and schedules downloads, storing a hidden record first for a new message.
 * Activation runs a timed retry loop, and the status path shares its waiting flag and stored
 * attempt count. Registered status and error listeners are called while their list is locked.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.os.Handler;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.SyncGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.interfaces.ErrorListener;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.SyncSMS;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;

import com.obravia.android.core.helper2.DeviceHelper;
import com.obravia.android.core.helper2.sms.SmsHelper;
import com.obravia.android.core.helper2.sms.SmsStatus;
import com.obravia.android.core.helper2.sms.interfaces.OnSmsSendCompleteListener;
import com.obravia.android.core.util.ISO8601Date;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;
import com.obravia.android.services.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

public class SmsManager {
	
	private final static String TAG = "obravia_sms_manager";
	
	/**
	 * Created by the first getInstance call using that call's context; the contexts of later calls
	 * are ignored.
	 */
	private static SmsManager mInstance;
    /**
     * Destination of every outgoing command, read from resources in the constructor.
     */
    private String mSmsNumber = "";
    private Context mContext;
    private int mMaxActivationAttempts;
    /**
     * True from sendActivation until a status SMS arrives or a timeout gives up or resends.
     */
    private Boolean mIsWaitingForActivationSms = false;
    private static final String mClientPrefix = "//VVM";
    private List<StatusSmsReceivedListener> mStatusListeners = new ArrayList<StatusSmsReceivedListener>();
    private List<ErrorListener> mErrorListeners = new ArrayList<ErrorListener>();
    
    /**
     * Send failures reported through SmsHelper become UNABLE_TO_SEND_SMS errors; every other
     * status and the reason code are ignored.
     */
    public SmsManager(Context context) {
        mContext = context;
        mSmsNumber = context.getString(R.string.config_sms_number);
        mMaxActivationAttempts = context.getResources().getInteger(R.integer.activation_max_attempts);
        SmsHelper.get().setSmsSendCompleteListener(new OnSmsSendCompleteListener() {
			
			@Override
			public void OnSmsSendComplete(SmsStatus status, int reason) {
				switch(status) {
					case SMS_FAILED:
						onError(ErrorManager.ErrorType.UNABLE_TO_SEND_SMS);
						break;
					default:
						break;
				}
				
			}
		});
    }
    
    public static SmsManager getInstance(Context context) {
        if ( mInstance == null ) mInstance = new SmsManager(context);
        return mInstance;
    }
    
    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public void addStatusSmsListeners(StatusSmsReceivedListener listener) {
    	if ( listener != null ) {
    		synchronized (mStatusListeners) {
        		if ( !mStatusListeners.contains(listener) ) mStatusListeners.add(listener);
			}
    		
    	}
    }
    
    public void removeStatusSmsListener(StatusSmsReceivedListener listener) {
    	if ( listener != null ) {
    		synchronized (mStatusListeners) {
        		if ( mStatusListeners.contains(listener) ) mStatusListeners.remove(listener);
			}
    		
    	}
    }
    
	public void addErrorListener(ErrorListener listener) {
		if (listener != null) {
			synchronized (mErrorListeners) {
				if (!mErrorListeners.contains(listener)) mErrorListeners.add(listener);
			}
		}
	}
	
	public void removeErrorListener(ErrorListener listener) {
	   	if ( listener != null ) {
    		synchronized (mErrorListeners) {
        		if ( mErrorListeners.contains(listener) ) mErrorListeners.remove(listener);
			}
    		
    	}
	}
    
    /**
     * The lock is held while callbacks run, so other threads cannot change the list until every
     * listener has run; the size is reread on each pass.
     */
    private void fireStatusSmsReceived(StatusSms sms) {
    	synchronized (mStatusListeners) {
    		for(int i = 0; i < mStatusListeners.size(); i++) {
    			StatusSmsReceivedListener listener = mStatusListeners.get(i);
    			if ( listener != null ) listener.onStatusSmsReceived(sms);
    		}
		}
    }
    
    private void fireErrorListeners(ErrorManager.ErrorType type) {
    	synchronized (mErrorListeners) {
			for(int i = 0; i < mErrorListeners.size(); i++) {
				ErrorListener listener = mErrorListeners.get(i);
				if ( listener != null ) listener.onError(type);
			}
		}
    }

    /**
     * Only parses; unlike onMessageReceived it stores nothing, schedules nothing and notifies
     * nobody.
     */
    public VVMSms parseSMS(String messageBody) {
        return VVMSms.parse(messageBody, mContext);
    }
    
    /**
     * Returns true only for status or sync messages. A failed parse reports UNABLE_TO_PARSE_SMS to
     * ErrorManager only, not to local error listeners. Any other message type returns false
     * without a report.
     */
    public Boolean onMessageReceived(String messageBody) {
    	ServiceProvider.get(LoggingService.class).log(this, "Parsing vvm sms");
    	VVMSms sms = VVMSms.parse(messageBody, mContext);
    	
    	if ( sms == null) {
    		ErrorManager.getInstance(mContext).reportError(ErrorManager.ErrorType.UNABLE_TO_PARSE_SMS);
    		return false;
    	}
    	else if ( sms instanceof StatusSms) {
			DebugLogger.getInstance().log(TAG, "Binary sms parsed as STATUS");
			// Internal handling runs before the listeners, so they see the enabled setting and
			// attempt count already updated.
			onStatusSmsReceived((StatusSms)sms);
			fireStatusSmsReceived((StatusSms)sms);
    		return true;
    	}
    	else if ( sms instanceof SyncSMS ) {
    		DebugLogger.getInstance().log(TAG, "Binary sms parsed as SYNC");
    		SyncSMS syncSMS = (SyncSMS)sms;
    		// A mailbox update also refreshes greetings. Events not listed here do nothing but
    		// still count as handled.
    		switch(syncSMS.mEvent) {
    			case MAILBOX_UPDATE: {
    				onMailBoxUpdated();
    				downloadGreetings();
    				break;
    			}
    			case GREETINGS_UPDATE: downloadGreetings(); break;
    			case NEW_MESSAGE: onNewMessageDownload(syncSMS); break;
    			default: break;
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * The sync record is written by addVoiceMailFromSync before downloadSyncVoiceMail runs, and
     * that method then schedules the actual download.
     */
    private void onNewMessageDownload(SyncSMS sync) {
		PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);
    	VoiceMail vm = addVoiceMailFromSync(sync);
        downloadSyncVoiceMail(vm);
    }
    
    private void onMailBoxUpdated() {
		PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);
    	Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
    }

    /**
     * Builds a hidden, not downloaded, new voicemail from the sync fields, with FAX messages
     * flagged as PDF. addOrUpdate means a repeated sync with the same id overwrites the stored
     * record.
     */
    private VoiceMail addVoiceMailFromSync(SyncSMS sync) {
        VoiceMailRepo repo = (VoiceMailRepo)DatabaseManager.getInstance().getRepository(VoiceMail.class);
        VoiceMail vm = new VoiceMail();
        vm.setId(sync.mId);
        vm.setFromWho(sync.mS);
        vm.setDownloaded(false);
        vm.setDate(new ISO8601Date(sync.mDate.getTime()));
        vm.setDeleted(false);
        vm.setDuration(sync.mL);
        vm.setNew(true);
        vm.setIsVisible(false);
        vm.setIsPdf(sync.mType == SyncSMS.Type.FAX);
        vm.setIsVisible(false);
        repo.addOrUpdate(vm);
        return vm;
    }

    public String getClientPrefix() {
        return mClientPrefix;
    }

    private void onStatusSmsReceived(StatusSms sms) {
    	DebugLogger.getInstance().log(TAG, "received status sms");
		PreferencesManager.getInstance(mContext).setHasToSyncVoicemails(true);
    	// Any status SMS counts as the answer to a pending activation, whatever its subscriber
    	// status, and it cancels the timeout retry; the next activation counts its attempts anew.
    	mIsWaitingForActivationSms = false;
    	PreferencesManager.getInstance(mContext).setRegistrationAttempts(0);
    	// A nonzero result code is reported, and the subscriber status below is still applied.
    	if ( sms.mRc != 0 ) ErrorManager.getInstance(mContext).reportError(sms.mRc);
        // NEW and READY enable the app and run onReady. PROV, BLOCKED and UNKNOWN disable it. Any
        // other status leaves the setting unchanged.
        switch (sms.mSubscriberStatus) {
            case SUBSCRIBER_NEW:
            	SettingsManager.getInstance(mContext).setEnabled(true);
                onReady(sms);
                break;
            case SUBSCRIBER_READY:
            	SettingsManager.getInstance(mContext).setEnabled(true);
                onReady(sms);
                break;
            case SUBSCRIBER_PROV:
                SettingsManager.getInstance(mContext).setEnabled(false);
                break;
            case SUBSCRIBER_BLOCKED:
            	SettingsManager.getInstance(mContext).setEnabled(false);
                break;
			case SUBSCRIBER_UNKNOWN:
				SettingsManager.getInstance(mContext).setEnabled(false);
				break;
			default:
				break;
        }
    }

    /**
     * The attempt is counted and the timer armed before the SMS is sent, so a failed send still
     * uses up an attempt. Starting from 0 stored attempts with a maximum of 3, this sends at
     * counts 1, 2 and 3. The timeouts after the first two resend, and the third timeout reports
     * EXCEEDED_ACTIVATION_ATTEMPTS.
     */
    public void sendActivation() {
    	
    	DebugLogger.getInstance().log(TAG, "Sending activation");
    	
    	int attempts = PreferencesManager.getInstance(mContext).getRegistrationAttempts();
    	mIsWaitingForActivationSms = true;
    	PreferencesManager.getInstance(mContext).setRegistrationAttempts(++attempts);
    	startActivationTimer();
    	
    	PreferencesManager.getInstance(mContext).setWantsToEnable(true);
    	SmsHelper.get().sendSms("ACTIVATE", mSmsNumber);
    }
    
    /**
     * Unlike sendActivation, there is no attempt counting or timeout. Only the enable wish is set,
     * and the disable wish is left as it is.
     */
    public void sendEnableApp() {
    	PreferencesManager.getInstance(mContext).setWantsToEnable(true);
    	SmsHelper.get().sendSms("ACTIVATE", mSmsNumber);
    }
    
    public void sendDisableApp() {
    	PreferencesManager.getInstance(mContext).setWantsToEnable(false);
    	SmsHelper.get().sendSms("DEACTIVATE", mSmsNumber);
    }
    
    /**
     * Sets both wishes to opposite values and passes the listener with the send, alongside the
     * global listener registered in the constructor.
     */
    public void sendEnableApp(OnSmsSendCompleteListener listener) {
    	PreferencesManager.getInstance(mContext).setWantsToEnable(true);
    	PreferencesManager.getInstance(mContext).setWantsToDisable(false);
    	SmsHelper.get().sendSms("ACTIVATE", mSmsNumber, listener);
    }
    
    public void sendDisableApp(OnSmsSendCompleteListener listener) {
    	PreferencesManager.getInstance(mContext).setWantsToDisable(true);
    	PreferencesManager.getInstance(mContext).setWantsToEnable(false);
    	SmsHelper.get().sendSms("DEACTIVATE", mSmsNumber, listener);
    }

    /**
     * A Handler built with no arguments uses the calling thread's Looper, so this must run on a
     * thread that has one. Earlier timers are never cancelled; each one checks the shared flag
     * when it fires.
     */
    private void startActivationTimer() {
    	Handler timerHandler = new Handler();
		Runnable activationTimerTask = new Runnable() {
			@Override
			public void run() {
				activationTimeOutExpired();
			}
		};
		
		timerHandler.postDelayed(activationTimerTask, mContext.getResources().getInteger(R.integer.activation_timeout_ms));
    }
    
    private void activationTimeOutExpired() {
    	if ( mIsWaitingForActivationSms ) {
    		DebugLogger.getInstance().log(TAG, "activation time expired");
    		// Once mMaxActivationAttempts activations went unanswered, activation is given up.
    		if ( PreferencesManager.getInstance(mContext).getRegistrationAttempts() >= mMaxActivationAttempts ) {
    			mIsWaitingForActivationSms = false;
    			onError(ErrorManager.ErrorType.EXCEEDED_ACTIVATION_ATTEMPTS);
    			return;
    		}
    		// The timeout error is reported while the flag is still true; sendActivation then sets
    		// it true again.
    		onError(ErrorManager.ErrorType.ACTIVATION_TIMEOUT);
    		mIsWaitingForActivationSms = false;
    		// Retrying here counts as a new attempt and arms a new timer, up to
    		// mMaxActivationAttempts attempts.
    		sendActivation();
    	}
    }
    
    /**
     * Changes no state; the reply is handled when it comes back through onMessageReceived.
     */
    public void sendStatusSms() {
        SmsHelper.get().sendSms("STATUS", mSmsNumber);
    }
    
    /**
     * The config is updated from the status SMS first, then the authentication retry flag is
     * cleared, then message and greeting downloads are requested.
     */
    public void onReady(StatusSms sms) {
    	DebugLogger.getInstance().log(TAG, "Received subscriber ready");
        ConfigManager.getInstance(mContext).updateConfig(sms);
        PreferencesManager.getInstance(mContext).setIsAuthenticationWaitinForRetry(false);
        Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
        downloadGreetings();
    }
    
    /**
     * Errors raised here reach both ErrorManager and the local listeners, in that order.
     */
    private void onError(ErrorManager.ErrorType error) {
    	ErrorManager.getInstance(mContext).reportError(error);
		fireErrorListeners(error);
    }

    /**
     * The sync flag is set before the call is made and is not cleared here; the result is whatever
     * makeCall returns.
     */
    public Boolean downloadGreetings() {
		PreferencesManager.getInstance(mContext).setHasToSyncGreetings(true);
        SyncGreetingsCall call = new SyncGreetingsCall();
        return ApiManager.getInstance(mContext).makeCall(call);
    }

    /**
     * Adds a hidden record only when its id is not stored yet; a download is scheduled in every
     * case.
     */
    public void downloadSyncVoiceMail(VoiceMail vm) {
        VoiceMailRepo repo = (VoiceMailRepo)DatabaseManager.getInstance().getRepository(VoiceMail.class);
        if (!repo.hasVoiceMail(vm.getId())) {
        	vm.setIsVisible(false);
            repo.add(vm);
            
        }
        Scheduler.getInstance(mContext).scheduleDownloadMessages(true);
    }

    public Boolean isCorrectCustomer() {

        DebugLogger.getInstance().log("obravia_vvm", "IMSI: "+ DeviceHelper.get().getImsi());
    	
    	// Plain prefix match of the IMSI against the configured start string.
    	Boolean result = DeviceHelper.get().getImsi().startsWith(mContext.getString(R.string.imsi_start_with_required));
    	
    	if ( !result ) {
    		// report the first five IMSI digits of the unsupported subscriber
    		String start = "";
    		// An IMSI shorter than five characters leaves start empty; the parse then throws and
    		// the event carries -1. Non-digit characters give -1 as well.
    		if ( DeviceHelper.get().getImsi().length() >= 5 ) start = DeviceHelper.get().getImsi().substring(0, 5);
    		Long imsiStart = -1L;
    		try {
				imsiStart = Long.parseLong(start);
			} catch (Exception e) {
			}
    		ServiceProvider.get(VvmAnalyticsService.class).trackEvent("info", "wrong_customer", "imsi_start", imsiStart.longValue());
    	}
    	return result;
    
    }
	
}
