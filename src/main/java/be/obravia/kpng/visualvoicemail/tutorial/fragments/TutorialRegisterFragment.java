/*
 * Shows registration progress on a tutorial page and reacts to events from the SmsManager
 * singleton. On view creation it binds the status text and progress bar, sets the status font,
 * registers an error listener and a status-SMS listener with the manager, and disables the parent
 * activity's next button. A status SMS reporting SUBSCRIBER_UNKNOWN or SUBSCRIBER_BLOCKED hides
 * the spinner and shows a failure message. Errors update the text and may open the activity's
 * error dialog and re-enable its previous button. Both listeners are removed again in onDestroy.
 */
package be.obravia.kpng.visualvoicemail.tutorial.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.data.interfaces.ErrorListener;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import com.obravia.android.core.helper2.FontsHelper;

public class TutorialRegisterFragment extends Fragment {
	private ProgressBar mPrgLoading;
	private TextView mTxtStatus;
	private ErrorListener mErrorListener;
	private StatusSmsReceivedListener mStatusSmsListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tutorial_fragment_register, null);
		
		// Views must be bound before loadFonts, which dereferences mTxtStatus, and before
		// listeners are registered, so that callbacks find the views set.
		loadViews(v);
		loadFonts();
		loadListeners();
		initView();
		return v;

	}
	
	private void loadViews(View v) {
		mTxtStatus = (TextView) v.findViewById(R.id.txt_status);
		mPrgLoading = (ProgressBar) v.findViewById(R.id.prg_loading);
	}
	
	/**
	 * Nothing in this fragment turns next back on, so the step stays blocked until other code
	 * enables it.
	 */
	private void initView() {
		// Disable next button
		TutorialActivity parentActivity = (TutorialActivity) getActivity();
		if (parentActivity != null) {
			parentActivity.setNextEnabled(false);
		}
	}
	
	private void loadFonts() {
		mTxtStatus.setTypeface(FontsHelper.get().getTypeface(1));
	}
	
    private void loadListeners() {
    	// register listeners
    	mErrorListener = new ErrorListener() {
			@Override
			public void onError(ErrorManager.ErrorType type) {
				processError(type);
			}
		};
		
		mStatusSmsListener = new StatusSmsReceivedListener() {
			@Override
			public void onStatusSmsReceived(StatusSms statusSms) {
				// Any other subscriber status falls to default and leaves both the spinner and the
				// text unchanged.
				switch (statusSms.mSubscriberStatus) {
				// Registration failed
				case SUBSCRIBER_UNKNOWN:
					showLoading(false);
					mTxtStatus.setText(getString(R.string.error_registration_failed));
					break;
				// User got blocked
				case SUBSCRIBER_BLOCKED:
					showLoading(false);
					mTxtStatus.setText(getString(R.string.error_registration_failed));
					break;
					default: break;
				}
			}
		};

		// The listeners are kept in fields so that onDestroy can remove these same instances from
		// the manager.
		SmsManager.getInstance(getActivity()).addErrorListener(mErrorListener);
		SmsManager.getInstance(getActivity()).addStatusSmsListeners(mStatusSmsListener);
    }
    
    private void processError(ErrorManager.ErrorType type) {
    	// fragment might not yet be added to the activity
    	if (isAdded()) {
	    	// Error types not listed are ignored; ACTIVATION_TIMEOUT only changes the text and
	    	// leaves the spinner visible, unlike the two failure cases.
	    	switch (type) {    	
	    	case EXCEEDED_ACTIVATION_ATTEMPTS:
	    		showLoading(false);
	    		mTxtStatus.setText(getString(R.string.error_activation_exceeded));
	    		showDialog(getString(R.string.error_activation_exceeded_dialog));
	    		break;
	    		
	    	case ACTIVATION_TIMEOUT:
	    		mTxtStatus.setText(getString(R.string.error_retrying_activating));
	    		break;
	    		
	    	case UNABLE_TO_SEND_SMS:
	    		showLoading(false);
	    		mTxtStatus.setText(getString(R.string.error_registration_failed));
	    		// String.replace swaps every literal "%s" in the message for the network name,
	    		// rather than using format arguments.
	    		showDialog(getString(R.string.error_sending_sms).replace("%s", getString(R.string.name_network)));
	    		break;
	    	}
    	}
    }
    
	private void showDialog(String message) {
		TutorialActivity parentAct = (TutorialActivity) getActivity();
		// don't show dialog if detached from the activity
		if (!isDetached()) {
			parentAct.showErrorDialog(message);
			parentAct.setPreviousEnabled(true);
		}
	}
    
    /**
     * The null check covers calls made before onCreateView has bound the progress bar.
     */
    public void showLoading(boolean show) {
    	if (mPrgLoading != null) {
			mPrgLoading.setVisibility(show?View.VISIBLE:View.GONE);
    	}
    }
    
    @Override
    public void onDestroy() {
		if (mErrorListener != null && !isDetached()) {
			SmsManager.getInstance(getActivity()).removeErrorListener(mErrorListener);
		}

		if (mStatusSmsListener != null && !isDetached()) {
			SmsManager.getInstance(getActivity()).removeStatusSmsListener(mStatusSmsListener);
		}
    	
	    super.onDestroy();
    }

	/**
	 * Null messages and calls made before the views exist are ignored.
	 */
	public void setMessage(String message) {
		if (mTxtStatus != null && message != null)
			mTxtStatus.setText(message);
	}
}
