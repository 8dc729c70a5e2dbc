/*
 * Runs the main voicemail screen: an action bar with "all" and "new" tabs that swap list
 * fragments, a progress indicator tied to running API calls, error dialogs, and an undo bar for
 * deletions. Lifecycle callbacks drive the work. Starting checks whether the SIM owner changed and
 * whether messages must be downloaded, resuming refreshes the unread count, and pausing pushes
 * locally changed voicemails and greetings. API results and status SMS messages reach the activity
 * through listeners registered once in onCreate. Those results are passed to the last selected
 * list fragment, which is the fragment the menu, undo and error handling act on.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.BadgeUtil;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.fragment.AllFragment;
import be.obravia.kpng.visualvoicemail.activity.fragment.NewFragment;
import be.obravia.kpng.visualvoicemail.activity.fragment.SavedFragment;
import be.obravia.kpng.visualvoicemail.activity.fragment.VoiceMailListFragment;
import be.obravia.kpng.visualvoicemail.activity.util.UndoBarController;
import be.obravia.kpng.visualvoicemail.activity.util.UndoParcelable;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.interfaces.StatusSmsReceivedListener;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.NotificationManagerWrapper;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.Scheduler;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.DeviceHelper;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;
import com.obravia.android.text.utils.SpannableStringBuilder;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.List;

public class DashboardActivity extends BaseFragmentActivity implements ApiResultListener,
		StatusSmsReceivedListener, ISimpleDialogListener, UndoBarController.UndoListener {

	/**
	 * Request codes that tell the shared dialog callbacks which dialog was answered: the new-user
	 * confirmation or the mobile-data warning.
	 */
	private static final int REQUEST_NEW_USER = 1;
	private static final int REQUEST_APN = 2;

	public final static String KEY_DELETED = "deleted";
	/**
	 * Labels indexed in parallel with mTab; index 1 is the "new" tab, whose label gets the unread
	 * count appended.
	 */
	private String[] mTabNames = null;
	/**
	 * Has one slot per label, but addTabs only fills slots 0 and 1, so the third slot stays null
	 * and is skipped when tabs are added.
	 */
	private ActionBar.Tab[] mTab = null;
	/**
	 * Last value passed to showLoading, so code that redraws lists can restore the indicator
	 * afterwards.
	 */
	private Boolean mIsloading = false;
	/**
	 * True only between onStart and onPause; showErrorDialog shows nothing while it is false.
	 */
	private boolean mIsVisible = false;
	/**
	 * The most recent error or warning dialog, kept so a new error can dismiss the old one and the
	 * APN dialog's negative button can close it.
	 */
	private DialogFragment mDialogFragment;
	private UndoBarController mUndoController;
	/**
	 * The fragment currently shown, which receives API results, edit mode, undo refreshes and list
	 * reloads.
	 */
	private VoiceMailListFragment mLastSelectedFragment;
	/** Fragments for the ListView */
	private AllFragment mAllFragment;
	private NewFragment mNewFragment;
	private SavedFragment mSavedFragment;

	private VoiceMailRepo mVoiceMailRepo;
	private GreetingsRepo mGreetingsRepo;

	@Override
	protected void onCreate() {
		// Window features must be requested before setContentView, so this has to stay first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mTabNames = new String[] { getString(R.string.tab_all),
				getString(R.string.tab_new), "SAVED" };
		mTab = new ActionBar.Tab[mTabNames.length];

		// The repositories must be assigned before initActionBar, because addTabs ends with
		// updateNewTabCount, which queries mVoiceMailRepo.
		mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB()
				.getRepository(VoiceMail.class);
		mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB()
				.getRepository(Greeting.class);

		initActionBar();
		setContentView(R.layout.dashboard);

		loadViews();
		// Registers with the API and SMS singletons once per creation, until onDestroy; callbacks
		// can therefore arrive while the activity is paused.
		setListeners();
		initUndo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// set a dummy key/value on the outState bundle so that
		// once it tries to save the fragment data the out state does exist
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ApiManager.getInstance(getApplicationContext()).removeApiResultListener(this);
		SmsManager.getInstance(getApplicationContext()).removeStatusSmsListener(this);
		Crouton.cancelAllCroutons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsVisible = false;

		// On leaving the screen, local changes are pushed only for a recognised customer with the
		// service enabled and the inherited blocked flag unset.
		if (SmsManager.getInstance(getApplicationContext())
				.isCorrectCustomer()
				&& !blocked
				&& SettingsManager.getInstance(getApplicationContext())
						.isEnabled()) {
			syncDirtyVoiceMails();
			syncDirtyGreetings();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set before the checks below so that the unknown-customer error can display.
		mIsVisible = true;

		// Checks run in order: a changed SIM first leads to the new-user flow, then an unknown
		// customer gets an error, and only an enabled, known customer syncs and downloads.
		if (!blocked) {
			if (!isNewUser()) {
				if (SmsManager.getInstance(getApplicationContext())
						.isCorrectCustomer()) {
					if (SettingsManager.getInstance(getApplicationContext())
							.isEnabled()) {
						syncDirtyVoiceMails();
						syncDirtyGreetings();
						checkForMessages();
					}
				} else {
					showErrorDialog(getString(R.string.error_subscriber_unknown));
				}
			} else {
				showNewUserDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set before the checks below so that any error raised during them can still display.
		mIsVisible = true;

		if (!blocked) {
			checkIfCalling();
			hideNotifications();
			updateNewTabCount();
		}
	}

	public void updateNewTabCount() {
		// Reads the tab that addTabs created; if the tabs were not built yet the slot is null and
		// only the badge is updated.
		ActionBar.Tab newTab = mTab[1];
		if (newTab != null) {
			String tabName = mTabNames[1];
			// With a label L and 4 new voicemails the tab reads "L (4)"; the same count is queried
			// again for the launcher badge below.
			tabName += " (" + mVoiceMailRepo.getNewVoicMailCount() + ")";
			TextView textView = (TextView) newTab.getCustomView();
			textView.setText(new SpannableStringBuilder(this, tabName)
					.setTextColor(
							getResources().getColor(
									R.color.tab_new_text_color))
					.build());
		}

		BadgeUtil.showBadge(getApplicationContext(), (int) mVoiceMailRepo.getNewVoicMailCount());
	}

	/** Hides the voicemail notification */
	private void hideNotifications() {
		NotificationManagerWrapper.getInstance(this).hideNotification();
	}

	/** Shows the loader while an API call is running */
	public void checkIfCalling() {
		// Syncs the indicator with the API manager's state, so a call started while the screen was
		// away still shows a spinner on return.
		if (ApiManager.getInstance(getApplicationContext()).isCalling()) {
			showLoading(true);
		} else {
			showLoading(false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Another screen reports deletions through this extra as a list of ids, which is turned
		// into an undo bar here.
		if (intent.hasExtra(DashboardActivity.KEY_DELETED)) {
				showUndo(intent.getExtras().getStringArrayList(DashboardActivity.KEY_DELETED));
				intent.getExtras().remove(DashboardActivity.KEY_DELETED);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initUndo() {
		mUndoController = new UndoBarController(findViewById(R.id.undobar), this);
	}

	private void setListeners() {
		ApiManager.getInstance(getApplicationContext()).addApiResultListener(
				this);
		SmsManager.getInstance(getApplicationContext()).addStatusSmsListeners(
				this);
	}

	private void debug() {
		for (int i = 0; i < 30; i++) {
			SmsManager.getInstance(this).onMessageReceived("SYNC:ev=NM;id=301" + i + ";c=6;t=v;s=34346543654;dt=10/08/2013 22:09  +0100;l=2");
		}
	}

	private void syncDirtyVoiceMails() {
		// Sends the update call only when the repository reports unsynced changes, so pausing with
		// nothing changed makes no request.
		if (mVoiceMailRepo.hasDirtyVoiceMails()) {
			ApiManager.getInstance(getApplicationContext()).makeCall(
					new UpdateDirtyVoicemails());
		}
	}

	private void syncDirtyGreetings() {
		if (mGreetingsRepo.hasDirtyGreetings()) {
			ApiManager.getInstance(getApplicationContext()).makeCall(
					new UpdateDirtyGreetingsCall());
		}
	}

	private void showLoading(Boolean show) {
		DebugLogger.getInstance().log("vvm_log",
				"setting loader to " + show);

		// Stored before the indicator is changed so isLoading reflects what was last requested.
		mIsloading = show;

		setSupportProgressBarIndeterminateVisibility(show);
	}

	private Boolean isLoading() {
		return mIsloading;
	}

	public void checkForMessages() {
		// The indicator is turned on before the downloads start; it is turned off later by
		// checkIfCalling or showErrorDialog when results arrive.
		if (PreferencesManager.getInstance(getApplicationContext())
				.hasToSyncGreetings()
				|| PreferencesManager.getInstance(getApplicationContext())
						.hasToSyncVoiceMails()) {
			showLoading(true);

			if (PreferencesManager.getInstance(getApplicationContext())
					.hasToSyncGreetings()) {
				// Greetings are fetched through the SMS manager, while voicemails are handed to
				// the scheduler rather than fetched directly.
				SmsManager.getInstance(getApplicationContext())
						.downloadGreetings();
			}

			if (PreferencesManager.getInstance(getApplicationContext())
					.hasToSyncVoiceMails()) {
				Scheduler.getInstance(getApplicationContext())
						.scheduleDownloadMessages(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.all, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void initActionBar() {
		getSupportActionBar().setTitle("");
		getSupportActionBar().setNavigationMode(
				com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);
		addTabs();
	}

	private void loadViews() {
	}

	/**
	 * Builds a tab whose custom view is a centred TextView filling the tab, so updateNewTabCount
	 * can later cast the custom view back to a TextView.
	 */
	private ActionBar.Tab createTab(ActionBar bar, String text) {
		TextView textView = new TextView(this);
		textView.setText(text);

		textView.setTextColor(getResources().getColor(R.color.tab_text_color));		
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		textView.setTypeface(FontsHelper.get().getTypeface(2));
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.CENTER);

		return bar.newTab().setCustomView(textView);
	}

	private void addTabs() {
		ActionBar mActionBarSherlock = getSupportActionBar();

		mTab[0] = createTab(mActionBarSherlock, mTabNames[0]);
		mTab[1] = createTab(mActionBarSherlock, mTabNames[1]);

		// Each fragment is created on first selection and reused afterwards, so switching tabs
		// keeps a single instance per tab.
		mTab[0].setTabListener(new com.actionbarsherlock.app.ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				if(mAllFragment == null){
					mAllFragment = new AllFragment();
				}
				ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Messages/all");
				switchContentFragment(mAllFragment);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		});

		mTab[1].setTabListener(new com.actionbarsherlock.app.ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				if(mNewFragment == null){
					mNewFragment = new NewFragment();
				}
				ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Messages/new");
				switchContentFragment(mNewFragment);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		});

        // Adding a tab to an empty tabbed bar selects it, which runs the first listener and shows
        // the all fragment straight away.
        for (int i = 0; i < mTab.length; i++) {
        	if (mTab[i] != null) {
        		mActionBarSherlock.addTab(mTab[i]);
        	}
        }
        
        updateNewTabCount();
	}

	/**
	 * @param fragment
	 *            Switches the old fragment for a new fragment.
	 */
	private void switchContentFragment(Fragment fragment) {
		// Turns off the contextual action bar on the outgoing fragment so its selection mode does
		// not outlive the swap.
		if(mLastSelectedFragment != null){
			mLastSelectedFragment.disableContextualActionBar();
		}
		
		// The cast requires every fragment passed here to be a VoiceMailListFragment.
		mLastSelectedFragment = (VoiceMailListFragment) fragment;

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.content_fragment, fragment);

		// Tab selection can happen after the state has been saved; a plain commit would throw
		// IllegalStateException there, whereas this commit drops the change from saved state
		// instead.
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		// The hardware menu key opens the overflow menu on key-up and consumes the event; every
		// other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			returnValue = true;
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		case R.id.action_edit_messages:
			mLastSelectedFragment.enableEditMode();
			ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Messages/edit");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onApiResult(ApiManager.ApiResult result) {
		// The fragment sees the result first so it can update its list before the loader and any
		// dialog change.
		if(mLastSelectedFragment != null){
			mLastSelectedFragment.onApiResult(result);
		}
		checkIfCalling();

		switch (result) {
		case SUCCESS:
			// Only a successful call leads to the mailbox-size check; on failures the list is
			// reloaded and an error shown instead.
			checkFullMailbox();
			break;
		case FAILURE_UNKNOWN:
			if (mLastSelectedFragment != null) {
				mLastSelectedFragment.refreshList();
			}
			showErrorDialog(getString(R.string.error_unknown));
			break;
		case FAILURE_TIMEOUT:
			if (mLastSelectedFragment != null) {
				mLastSelectedFragment.refreshList();
			}
			showErrorDialog(getString(R.string.error_timeout));
			break;
		case NOT_ON_MOBILE_DATA_CONNECTION:
			showNotOnMobileConnectionDialog();
			break;
		case AUTHENTICATION_BLOCKED:
			showErrorDialog(getString(R.string.error_authentication_blocked));
			break;
		default:
			break;
		}
	}

	private void showErrorDialog(String message) {
		// The message is dropped while the screen is not visible, but the loader below is hidden
		// in every case so a failed call never leaves a spinner running.
		if (mIsVisible) {
			try {
				// Dismissing the previous dialog first keeps at most one error dialog on screen.
				if (mDialogFragment != null) {
					mDialogFragment.dismiss();
				}

				mDialogFragment = SimpleDialogFragment
						.createBuilder(this, getSupportFragmentManager())
						.setMessage(message)
						.setTitle(R.string.error_title)
						.setCloseButtonVisibility(false).show();
			} catch (Exception ex) {
				DebugLogger.getInstance().log("vvm_log", ex.getMessage());
				ex.printStackTrace();
			}
		}

		showLoading(false);
	}

	private void showNotOnMobileConnectionDialog() {
		try {
			// Tagged with REQUEST_APN so the positive button opens the APN settings and the
			// negative button dismisses this dialog.
			mDialogFragment = SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.setMessage(R.string.error_not_on_data_network)
					.setTitle(R.string.error_title)
					.setPositiveButtonText(R.string.Resolve)
					.setNegativeButtonText(R.string.Ignore)
					.setRequestCode(REQUEST_APN).show();
		} catch (Exception e) {
		}

	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Whatever animations callers pass are replaced with none, so transitions started from
		// this activity never animate.
		super.overridePendingTransition(0, 0);
	}

	@Override
	public void onStatusSmsReceived(StatusSms statusSms) {
		// Only unknown and blocked subscriber statuses produce a message; any other status is
		// ignored here.
		switch (statusSms.mSubscriberStatus) {
		case SUBSCRIBER_UNKNOWN:
			showErrorDialog(getString(R.string.error_subscriber_unknown));
			break;
		case SUBSCRIBER_BLOCKED:
			showErrorDialog(getString(R.string.error_subscriber_blocked));
			break;
		}
	}

	private void importBackup() {
		final BackupManager mBackupManager = new BackupManager(
				getApplicationContext());
		File mMetaFile = BackupManager.getMetaFile(getApplicationContext());

		// ADD ALL VOICEMAILS FROM BACKUP

		if (mMetaFile.exists()) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... voids) {
					int importCount = mBackupManager.importVoiceMails();

					return importCount;
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void onPostExecute(Integer importCount) {
					Boolean isLoading = isLoading();

					mVoiceMailRepo.fireUpdateListeners();
					showLoading(isLoading);

					if (importCount == 1) {
						Crouton.makeText(
								DashboardActivity.this,
								getString(R.string.backup_imported_single),
								Style.CONFIRM).show();
					} else if (importCount > 1) {
						Crouton.makeText(
								DashboardActivity.this,
								String.format(
										getString(R.string.backup_imported_multiple),
										"" + importCount), Style.CONFIRM)
								.show();
					}

				}
			}.execute();
		}
	}

	public Boolean isNewUser() {
		String oldImsi = PreferencesManager.getInstance(getApplicationContext())
				.getImsi();
		// A different IMSI from the stored one counts as a new user; equal values mean the same
		// SIM is still in use.
		return (oldImsi.equals(DeviceHelper.get().getImsi())) ? false : true;
	}

	private void showNewUserDialog() {
		// Confirmation is asked only when voicemails are stored locally, since logging in the new
		// user deletes them; with none stored it proceeds straight away.
		if (mVoiceMailRepo.getAllUids().size() > 0) {
			SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.setMessage(getString(R.string.error_new_user_delete))
					.setTitle(R.string.error_new_user_title)
					.setNegativeButtonText(R.string.no)
					.setPositiveButtonText(R.string.yes).setCancelable(false)
					.setRequestCode(REQUEST_NEW_USER).show();
		} else {
			loginNewUser();
		}

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == REQUEST_NEW_USER) {
			loginNewUser();
		} else if (requestCode == REQUEST_APN) {
			Intent apnIntent = new Intent();
			// The intent carries FLAG_ACTIVITY_NEW_TASK so the system settings screen opens in its
			// own task.
			apnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			apnIntent.setAction(android.provider.Settings.ACTION_APN_SETTINGS);
			startActivity(apnIntent);
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		if (requestCode == REQUEST_APN && mDialogFragment != null) {
			mDialogFragment.dismiss();
		}
	}

	private void loginNewUser() {
		// Clears config, settings, preferences and stored voicemails before the tutorial starts,
		// so the new user begins with no leftover state.
		ConfigManager.getInstance(getApplicationContext()).clearConfig();
		SettingsManager.getInstance(getApplicationContext()).clear();
		PreferencesManager.getInstance(getApplicationContext()).clear();
		mVoiceMailRepo.deleteAll();

		Intent tutorialIntent = new Intent(getApplicationContext(),
				TutorialActivity.class);
		startActivity(tutorialIntent);
		// Finishing removes the dashboard from the back stack, so Back from the tutorial does not
		// return to the cleared screen.
		finish();
	}

	private void checkFullMailbox() {
		long count = mVoiceMailRepo.getNotDeletedVoiceMailCount();
		DebugLogger.getInstance().log("vvm_log", "inbox count :" + count);

		// The threshold includes 30: with 30 non-deleted voicemails the full-mailbox error is
		// shown, with 29 nothing happens.
		if (count >= 30) {
			showErrorDialog(getString(R.string.error_mailbox_full));
		}
	}

	public void showUndo(List<String> deletedIds) {
		String message;
		// Exactly one id uses the singular text and any other count uses the plural; for 3 ids the
		// plural text is formatted with "3".
		if (deletedIds.size() == 1) {
			message = getString(R.string.undo_message);
		} else {
			message = getString(R.string.undo_messages);
		}

		message = String.format(message, "" + deletedIds.size());
		UndoParcelable parcelable = new UndoParcelable();
		// The ids are copied into an array inside the parcelable, which comes back as the token in
		// onUndo.
		parcelable.setDeletedIds(deletedIds.toArray(new String[deletedIds.size()]));
		mUndoController.showUndoBar(false, message, parcelable);
	}

	@Override
	public void onUndo(Parcelable token) {
		UndoParcelable parcelable = (UndoParcelable) token;

		// A null token is ignored; otherwise the repository restores the ids, and the visible list
		// is reloaded so the restored voicemails reappear.
		if (parcelable != null) {
			mVoiceMailRepo.undoVoiceMails(parcelable.getDeletedIds());
			if (mLastSelectedFragment != null) {
				mLastSelectedFragment.refreshList();
			}
		}
	}
}
