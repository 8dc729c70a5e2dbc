/*
 * Lets the user change the voicemail PIN by checking the current, new and confirmation fields
 * against the length limits in the stored Config, then sending a ChangePinCode request through
 * ApiManager. mIsCalling is set when a request goes out and cleared by either the request's own
 * result listener or the general onApiResult callback, and tryChange does nothing while it is set.
 * Results from the request are moved onto the UI thread before they touch views. Success writes
 * the new PIN into the Config, returns RESULT_SUCCESS and closes the screen, and each failure
 * re-enables the form and shows a dialog.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.ChangePinCode;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;

import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class ChangePasswordActivity extends BaseFragmentActivity implements
		ApiResultListener {
	/**
	 * Repeated once per character to build the asterisk hints in setHint.
	 */
	public static final String HINT_SINGLE = "*";
	/**
	 * Result code handed to the caller through setResult only after the server accepts the new
	 * PIN.
	 */
	public static final int RESULT_SUCCESS = 42;

	private Button mBtnChange;
	private ProgressBar mPgrLoading;
	private EditText mTxtCurrentPw;
	private EditText mTxtNewPw;
	private EditText mTxtNewPwConfirm;

	/**
	 * True from makeCall until a result arrives; while it is set, further taps or GO actions are
	 * ignored.
	 */
	private Boolean mIsCalling = false;

	@Override
	protected void onCreate() {
		setContentView(R.layout.change_password);

		loadViews();
		loadFonts();
		loadListeners();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setHint();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Settings/ChangePassword");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);
	}

	private void loadViews() {
		mTxtCurrentPw = (EditText) findViewById(R.id.txt_current_pass);
		mTxtNewPw = (EditText) findViewById(R.id.txt_new_pass);
		mBtnChange = (Button) findViewById(R.id.btn_change);
		mPgrLoading = (ProgressBar) findViewById(R.id.prg_loading);
		mTxtNewPwConfirm = (EditText) findViewById(R.id.txt_new_pass_confirm);
	}

	private void loadFonts() {
		mBtnChange.setTypeface(FontsHelper.get().getTypeface(2));
	}

	private void loadListeners() {
		// Registers for general API failures such as timeouts or no mobile data, which come back
		// through onApiResult until onDestroy.
		ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);

		mBtnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tryChange();
			}
		});

		mTxtNewPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent keyEvent) {
				// Only GO on the new-PIN field submits; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					tryChange();
					return true;
				}
				return false;
			}
		});
	}

	private void tryChange() {
		// start loading - block other calls
		if (!mIsCalling) {
			// Loading is shown before validation so the button disappears at once; a failed check
			// restores it below.
			showLoading(true);
			clearErrors();

			// check available data etc
			if (validateData()) {
				// make call
				makeCall();
			} else {
				mTxtNewPw.setEnabled(true);
				mTxtCurrentPw.setEnabled(true);
				showLoading(false);
			}
		}
	}

	/**
	 * The current-PIN field shows one asterisk per allowed maximum, so mPwMaxLength 4 gives
	 * "****". The new and confirmation fields show one per character of the stored mPw, for
	 * example six for a six-digit PIN.
	 */
	private void setHint() {
		int maxLength = ConfigManager.getInstance(getApplicationContext())
				.getConfig().mPwMaxLength;

		String hint = "";
		for (int i = 0; i < maxLength; i++) {
			hint += HINT_SINGLE;
		}

		String currentHint = "";
		for (int i = 0; i < ConfigManager.getInstance(getApplicationContext())
				.getConfig().mPw.length(); i++) {
			currentHint += HINT_SINGLE;
		}
		mTxtCurrentPw.setHint(hint);
		mTxtNewPw.setHint(currentHint);
		mTxtNewPwConfirm.setHint(currentHint);

	}

	/**
	 * Every presence check runs, so all empty fields get their errors together, and the two new
	 * entries must match after trimming. The length range is checked only when those pass: with
	 * min 4 and max 6, "12345" passes and "123" fails. A failure shows a dialog that uses the
	 * single-number message when min equals max and the range message otherwise.
	 */
	private Boolean validateData() {
		Boolean valid = true;

		if (TextUtils.isEmpty(mTxtCurrentPw.getText())) {
			valid = false;
			mTxtCurrentPw
					.setError(getString(R.string.error_change_password_password_missing_old));
		}

		if (TextUtils.isEmpty(mTxtNewPw.getText())) {
			valid = false;
			mTxtNewPw
					.setError(getString(R.string.error_change_password_password_missing_new));
		}

		if (TextUtils.isEmpty(mTxtNewPwConfirm.getText())) {
			valid = false;
			mTxtNewPwConfirm
					.setError(getString(R.string.error_change_password_password_missing_new));
		}

		if (!mTxtNewPw.getText().toString().trim()
				.equals(mTxtNewPwConfirm.getText().toString().trim())) {
			valid = false;
			mTxtNewPwConfirm
					.setError(getString(R.string.error_change_password_password_confirm_incorrect));
		}

		if (valid) {
			int newPwLength = mTxtNewPw.getText().toString().trim().length();

			if (newPwLength >= ConfigManager
					.getInstance(getApplicationContext()).getConfig().mPwMinLength
					&& newPwLength <= ConfigManager
							.getInstance(getApplicationContext()).getConfig().mPwMaxLength) {
				valid = true;
			} else {
				valid = false;

				String message = "";

				if (ConfigManager.getInstance(getApplicationContext())
						.getConfig().mPwMinLength == ConfigManager
						.getInstance(getApplicationContext()).getConfig().mPwMaxLength) {
					message = String
							.format(getString(R.string.error_change_password_length_req_same),
									ConfigManager
											.getInstance(
													getApplicationContext())
											.getConfig().mPwMinLength);
				} else {
					message = String
							.format(getString(R.string.error_change_password_length_req),
									ConfigManager
											.getInstance(
													getApplicationContext())
											.getConfig().mPwMinLength,
									ConfigManager
											.getInstance(
													getApplicationContext())
											.getConfig().mPwMaxLength);
				}

				showErrorDialog(message);
			}
		}

		return valid;
	}

	private void makeCall() {
		mIsCalling = true;
		ChangePinCode changePinCall = new ChangePinCode();
		// Both PINs are sent trimmed, matching what validateData checked.
		changePinCall.setOldPass(mTxtCurrentPw.getText().toString()
				.trim());
		changePinCall.setNewPass(mTxtNewPw.getText().toString().trim());

		changePinCall
				.setOnPassChangedListener(new ChangePinCode.OnPassChangedListener() {
					@Override
					public void onPassChanged(
							final ChangePinCode.ChangePasswordResult result) {
						// The listener may be called off the UI thread, so view and state changes
						// are posted to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mIsCalling = false;
								switch (result) {
								case SUCCESS:
									ServiceProvider
											.get(VvmAnalyticsService.class)
											.trackEvent("action", "change_password", "result", 1L);
									// The new PIN is read again from the field, trimmed, and saved
									// as the stored PIN.
									onSuccess(mTxtNewPw.getText()
											.toString().trim());
									break;
								case WEAK:
									// Each failure re-enables the form through onError, then
									// reports its own error type to ErrorManager.
									onError(getString(R.string.error_change_password_too_weak));
									ErrorManager
											.getInstance(
													ChangePasswordActivity.this)
											.reportError(
													ErrorManager.ErrorType.PIN_TOO_WEAK);
									break;
								case MISMATCH:
									onError(getString(R.string.error_change_password_mismatch));
									ErrorManager
											.getInstance(
													ChangePasswordActivity.this)
											.reportError(
													ErrorManager.ErrorType.PIN_INCORRECT);
									break;
								case ILLEGAL_CHARS:
									onError(getString(R.string.error_change_password_illegal_chars));
									ErrorManager
											.getInstance(
													ChangePasswordActivity.this)
											.reportError(
													ErrorManager.ErrorType.PIN_INVALID_CHARS);
									break;
								case SYSTEM_ERROR:
									onError(getString(R.string.error_change_password_system_error_or_weak));
									ErrorManager
											.getInstance(
													ChangePasswordActivity.this)
											.reportError(
													ErrorManager.ErrorType.PIN_SYSTEM_ERROR_OR_TOO_WEAK);
									break;
								}
							}
						});

					}
				});

		ApiManager.getInstance(getApplicationContext())
				.makeCall(changePinCall);
	}

	/**
	 * Clears errors left by the previous attempt on the current and new fields before validation
	 * sets new ones.
	 */
	private void clearErrors() {
		mTxtNewPw.setError(null);
		mTxtCurrentPw.setError(null);
	}

	/**
	 * Swapping the button for the progress bar prevents another tap while a request runs, and the
	 * current and new fields are disabled along with it.
	 */
	private void showLoading(Boolean show) {
		mTxtNewPw.setEnabled(!show);
		mTxtCurrentPw.setEnabled(!show);

		if (show) {
			mPgrLoading.setVisibility(View.VISIBLE);
			mBtnChange.setVisibility(View.GONE);
		} else {
			mPgrLoading.setVisibility(View.GONE);
			mBtnChange.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any exception from building or showing the dialog is logged and printed instead of being
	 * thrown.
	 */
	private void showErrorDialog(String message) {
		try {
			SimpleDialogFragment.createBuilder(this,
					getSupportFragmentManager()).setMessage(message)
					.setTitle(R.string.error_title)
					.setCloseButtonVisibility(false).show();
		} catch (Exception ex) {
			DebugLogger.getInstance().log("obravia_vvm", ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void showApnDialog() {
	}

	/**
	 * The Config from ConfigManager is changed and then written back through updateConfig before
	 * the result is set and the screen closes, so the stored Config holds the PIN the server
	 * accepted.
	 */
	private void onSuccess(String newPin) {
		Config config = ConfigManager.getInstance(getApplicationContext())
				.getConfig();
		config.mPw = newPin;

		ConfigManager.getInstance(getApplicationContext())
				.updateConfig(config);
		setResult(RESULT_SUCCESS);
		finish();
	}

	/**
	 * Restores the form before showing the message so the user can try again.
	 */
	private void onError(String message) {
		showLoading(false);
		showErrorDialog(message);
	}

	/**
	 * Every result, including ones without a case here, clears mIsCalling and restores the form;
	 * only the four listed failures show a dialog.
	 */
	@Override
	public void onApiResult(ApiManager.ApiResult result) {
		mIsCalling = false;
		showLoading(false);

		switch (result) {
		case FAILURE_UNKNOWN:
			showErrorDialog(getString(R.string.error_unknown));
			break;
		case FAILURE_TIMEOUT:
			showErrorDialog(getString(R.string.error_timeout));
			break;
		case NOT_ON_MOBILE_DATA_CONNECTION:
			showErrorDialog(getString(R.string.error_not_on_data_network));
			break;
		case AUTHENTICATION_BLOCKED:
			showErrorDialog(getString(R.string.error_authentication_blocked));
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to a dashboard already in the task by closing the screens above
			// it.
			Intent intentHome = new Intent(this, DashboardActivity.class);
			intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHome);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
