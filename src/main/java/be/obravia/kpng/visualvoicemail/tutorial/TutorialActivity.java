/*
 * Drives registration from the tutorial pager, whose swiping is disabled so only the buttons
 * change pages. Next moves to the registration page and, for a correct customer, sends a status
 * SMS. SmsManager's reply, by subscriber status, opens the dashboard, starts an API call or
 * activation SMS, or shows an error. API results come back through onApiResult and likewise end in
 * the dashboard or in an error dialog that re-enables Previous. The listeners on ApiManager and
 * SmsManager are removed in onDestroy.
 */
package be.obravia.kpng.visualvoicemail.tutorial;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.activity.BaseFragmentActivity;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.CloseNut;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialRegisterFragment;
import be.obravia.kpng.visualvoicemail.tutorial.util.TutorialPageAdapter;

import com.obravia.android.core.helper2.DeviceHelper;
import com.obravia.android.core.view.viewpager.ObraviaViewPager;
import com.obravia.android.core.view.viewpager.LinePageIndicator;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class TutorialActivity extends BaseFragmentActivity implements ApiResultListener {

	private ObraviaViewPager mViewpager;
	private LinePageIndicator mViewPagerIndicator;
	private Button btnNext;
	private Button btnPrevious;
	private StatusSmsReceivedListener mStatusSmsListener;
	private int mMaxRegistrationAttempts;

	private TutorialPageAdapter mTutorialAdapter;

	@Override
	protected void onCreate() {
		setContentView(R.layout.tutorial);

		loadViews();
		loadListeners();
		// initData creates the adapter that the click handlers and showLoading read page 1 from.
		// onCreate runs it before any click can arrive.
		initData();
	}

	private void loadViews() {
		mViewpager = (ObraviaViewPager) findViewById(R.id.viewpager);

		btnNext = (Button) findViewById(R.id.next_button);
		btnPrevious = (Button) findViewById(R.id.prev_button);

		mViewPagerIndicator = (LinePageIndicator) findViewById(R.id.indicator);
	}

	private void loadListeners() {
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// show register screen
				((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).setMessage(getString(R.string.tutorial_register_registering));
				// Page 1 is cast to TutorialRegisterFragment, and its message is set before the
				// scroll. showErrorDialog and showLoading use the same cast.
				mViewpager.setCurrentItem(1, true);

				// check if customer is correct
				if (SmsManager.getInstance(getApplicationContext()).isCorrectCustomer()) {
					// Start registration
					startRegistrationProcess();
				} else {
					// else show error
					showErrorDialog(getString(R.string.error_customer_unknown));
				}
				
				showLoading(true);
			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// go back to the first page
				mViewpager.setCurrentItem(0, true);

				// Resetting the buttons lets the user start registration again from page 0.
				btnPrevious.setEnabled(false);
				btnNext.setEnabled(true);
			}
		});

		// Registered once here and removed in onDestroy. Until then, every ApiManager result
		// reaches onApiResult, including the result of the CloseNut call in onNew.
		ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);
	}

	private void initData() {
		// Removes the title in the action bar of the tutorial.
		getSupportActionBar().setTitle("");

		mTutorialAdapter = new TutorialPageAdapter(getSupportFragmentManager());

		mViewpager.setAdapter(mTutorialAdapter);
		mViewPagerIndicator.setViewPager(mViewpager);
		
		mViewpager.setPagingEnabled(false);

		mMaxRegistrationAttempts = getApplicationContext().getResources().getInteger(R.integer.activation_max_attempts);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Registration");
	}

	public void setNextEnabled(Boolean value) {
		btnNext.setEnabled(value);
	}

	public void setPreviousEnabled(Boolean value) {
		btnPrevious.setEnabled(value);
	}

	private void startRegistrationProcess() {
		// Disable next button, make sure people don't click it twice or more
		setNextEnabled(false);

		// Created once and reused, so each registration attempt hands SmsManager the same listener
		// object, which is the one onDestroy removes.
		if (mStatusSmsListener == null) {
			mStatusSmsListener = new StatusSmsReceivedListener() {

				@Override
				public void onStatusSmsReceived(StatusSms statusSms) {
					statusSmsReceived(statusSms);
				}
			};
		}

		SmsManager.getInstance(getApplicationContext()).addStatusSmsListeners(mStatusSmsListener);
		// The listener is added before the status SMS goes out so that its reply is observed.
		SmsManager.getInstance(getApplicationContext()).sendStatusSms();
	}

	private void statusSmsReceived(StatusSms sms) {
		// NEW and PROV don't finish registration here. NEW waits for the API result in
		// onApiResult, and PROV sends an activation SMS while the listener stays registered for a
		// later status reply.
		switch (sms.mSubscriberStatus) {
		case SUBSCRIBER_NEW:
			onNew();
			break;
		case SUBSCRIBER_READY:
			onReady();
			break;
		case SUBSCRIBER_PROV:
			SmsManager.getInstance(getApplicationContext()).sendActivation();
			break;
		case SUBSCRIBER_UNKNOWN:
			// message registration failed
			setPreviousEnabled(true);
			showErrorDialog(getString(R.string.error_subscriber_unknown));
			break;
		case SUBSCRIBER_BLOCKED:
			// message registration failed
			setPreviousEnabled(true);
			showErrorDialog(getString(R.string.error_subscriber_blocked));
			break;
		default:
			break;
		}
	}

	private void onReady() {
		// The IMSI is saved before leaving, recording the subscriber identity that was registered.
		PreferencesManager.getInstance(getApplicationContext()).setImsi(DeviceHelper.get().getImsi());

		// launch dashboard activity
		Intent dashIntent = new Intent(getApplicationContext(), DashboardActivity.class);
		startActivity(dashIntent);
        
		// finish keeps Back on the dashboard from returning here and leads to onDestroy, which
		// drops the listeners.
		finish();
	}

	private void onNew() {
		ApiManager.getInstance(getApplicationContext()).makeCall(new CloseNut());
	}

	public void showErrorDialog(String message) {
		((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).setMessage(getString(R.string.error_registration_failed));
		// Page 1 already shows the generic failure text. Any exception thrown while building or
		// showing the dialog is swallowed, leaving only that text.
		try
		{
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage(message)
				.setTitle(R.string.error_title)
				.setCloseButtonVisibility(false)
				.show();
		} catch (Exception ignored) { }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);
		// mStatusSmsListener is still null here if Next never started registration.
		SmsManager.getInstance(getApplicationContext()).removeStatusSmsListener(mStatusSmsListener);
	}

	@Override
	public void onApiResult(ApiManager.ApiResult result) {
		// SUCCESS finishes the same way as a READY status. The failure cases clear the stored
		// configuration, hide loading and re-enable Previous so the user can go back and retry.
		switch (result) {
		case SUCCESS:
			onReady();
			break;
		case NOT_ON_MOBILE_DATA_CONNECTION:
			// clear the said configuration
			showLoading(false);
			ConfigManager.getInstance(getApplicationContext()).clearConfig();
			setPreviousEnabled(true);
			showErrorDialog(getString(R.string.error_not_on_data_network));
			break;
		case FAILURE_UNKNOWN:
		case FAILURE_TIMEOUT:
			// clear the said configuration
			ConfigManager.getInstance(getApplicationContext()).clearConfig();
			showLoading(false);
			setPreviousEnabled(true);
			showErrorDialog(getString(R.string.error_unknown));
			break;
		default:
			break;
		}
	}
	
	private void showLoading(Boolean value) {
		((TutorialRegisterFragment) mTutorialAdapter.getItem(1)).showLoading(value);
	}
}
