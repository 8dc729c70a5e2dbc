/*
 * Pages through the stored greetings with a view pager. The user can add short or long greetings,
 * delete ones that are not selected, and mark the shown greeting as the active one. Changed
 * greetings are then sent to the server through ApiManager. The adapter's cursor drives both the
 * pages and the lookups by pager position, so refresh() reloads it and resets the pager before
 * working out the current page again. Speaker and voice-call volume state is captured in onResume,
 * changed by toggleSpeaker, and restored in onPause, and the current page's fragment is kept in
 * step with it.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.fragment.GreetingsFragment;
import be.obravia.kpng.visualvoicemail.activity.util.GreetingsAdapter;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.AudioHelper;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.view.viewpager.ObraviaViewPager;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class GreetingsActivity extends BaseFragmentActivity implements ISimpleDialogListener {
	
	private static final String TAG = "obravia_vvm";

	/**
	 * Voice-call stream volume read in onResume and put back in onPause, so leaving the screen undoes any
	 * volume change made here.
	 */
	private int mInitialVolume;
	/**
	 * Volume to return to when the speaker is switched off; it is kept in the "settings"
	 * preferences between visits.
	 */
	private int mVoicemailVolume;
	
	private GreetingsRepo mGreetingsRepo;
	private GreetingsAdapter mAdapter;
	private LinearLayout mLinEmpty;
	private PagerTitleStrip mTitleStrip;
	private Fragment mAddDialog;
	private DialogFragment mUploadingDialog;
	/**
	 * Page that was selected before the latest page change, so its fragment can be stopped when
	 * another page is chosen or the activity pauses.
	 */
	private int mPagerLastPos = 0;
	/**
	 * Speaker state found on resume, put back on pause.
	 */
	private Boolean mIsOriginalSpeakerOn = false;
	private Boolean mIsSpeakerOn = false;
	private Button mBtnSave;
	/**
	 * False only while refresh() rebuilds the pager; read through isDoneLoading().
	 */
	private Boolean mIsDoneLoading = true;
	
	/**
	 * Null until the options menu is created; checkSelected does nothing before then.
	 */
	private MenuItem deleteItem;
	
	private ObraviaViewPager mViewPager;
	
	@Override
	protected void onCreate() {
		setContentView(R.layout.greetings_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
		
		mAdapter = new GreetingsAdapter(this,getSupportFragmentManager());
		
		mViewPager = (ObraviaViewPager)findViewById(R.id.greetings_pager);
		mViewPager.setAdapter(mAdapter);
		
		// Views must be found before checkEmpty, setListeners and loadFonts, which all use
		// mLinEmpty or mBtnSave.
		loadViews();
		
		checkEmpty();
		
		setListeners();
		
		loadFonts();
	}
	
	private void loadFonts()
	{
		mBtnSave.setTypeface(FontsHelper.get().getTypeface(2));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// When the base class's blocked flag is set, audio state is neither captured here nor
		// restored in onPause.
		if(!blocked)
		{
			mIsSpeakerOn = AudioHelper.getInstance().isSpeakerOn();
			mIsOriginalSpeakerOn = mIsSpeakerOn;
			
			// -1 means no volume was saved yet, and the current volume is used instead, e.g. a
			// first visit with stream volume 5 gives mVoicemailVolume 5.
			mVoicemailVolume = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("voicemail_volume", -1);
			
			mInitialVolume = AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL);
			
			if(mVoicemailVolume == -1)
			{
				mVoicemailVolume = mInitialVolume;
			}
			
			// Re-applies the captured speaker state so the audio route, the volume and the current
			// fragment agree. With the speaker already on, the live volume is not the one to return
			// to, so the volume loaded above is kept.
			int voicemailVolume = mVoicemailVolume;
			setSpeaker(mIsSpeakerOn);
			mVoicemailVolume = voicemailVolume;
			
			checkCurrentFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Crouton.cancelAllCroutons();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// With the speaker on, the stream is held at its maximum, so the volume remembered from
		// before the speaker was switched on is saved instead of the live one.
		if(mIsSpeakerOn)
		{
			getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("voicemail_volume", mVoicemailVolume).commit();
		}
		else
		{
			getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("voicemail_volume",AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL)).commit();
		}
		
		// Runs even when blocked, unlike the restore steps below.
		AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL,false);
		
		if(!blocked)
		{			
			tryStopMediaPlayerRecorder(mPagerLastPos);
			
			AudioHelper.getInstance().setSpeakerOn(mIsOriginalSpeakerOn,AudioManager.MODE_NORMAL);
			
			// Resets the volume only when it differs from the one found on resume.
			if(AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL) != mInitialVolume)
			{
				AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, mInitialVolume);
			}
		}
	}
	
	private void loadViews()
	{
		mTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
		mLinEmpty = (LinearLayout)findViewById(R.id.rel_greetings_empty);
		mBtnSave = (Button)findViewById(R.id.btn_save);
	}
	
	private void setListeners()
	{
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// mPagerLastPos still holds the old page here and is updated only at the end, so
				// the old fragment is stopped before the new one is set up.
				tryStopMediaPlayerRecorder(mPagerLastPos);
				
				updateFragment(pos);
				
				checkCurrentFragment();
				
				checkSelected();
				
				mPagerLastPos = pos;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
		
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGreeting();
			}
		});

	}
	
	/**
	 * Hides delete for the greeting that is currently selected, matching onDeletePressed, which
	 * will not delete a selected greeting. The cursor row at the pager index gives the greeting's
	 * _id.
	 */
	private void checkSelected()
	{
		if(deleteItem != null)
		{
			Cursor c = mAdapter.getCursor();
			if(c.moveToPosition(mViewPager.getCurrentItem()))
			{
				String id = c.getString(c.getColumnIndex("_id"));
				Greeting mGreeting = mGreetingsRepo.findById(id);
				if(mGreeting != null && mGreeting.IsSelected())
				{
					deleteItem.setVisible(false);
				}
				else
				{
					deleteItem.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Stops playback or recording in the fragment at that page; a missing fragment is only logged.
	 */
	private void tryStopMediaPlayerRecorder(int oldPos)
	{
		GreetingsFragment oldFragment = findFragment(oldPos);
		
		if(oldFragment != null)
		{
			DebugLogger.getInstance().log(TAG,"Found the greeting fragment, stopping");
			oldFragment.stop();
		}
		else
		{
			DebugLogger.getInstance().log(TAG,"Greeting fragment not found ..." );
		}
	}
	
	/**
	 * Passes the current speaker state to the fragment at the new page; this returns null when the
	 * adapter has no fragment there.
	 */
	private GreetingsFragment updateFragment(int pos)
	{
		GreetingsFragment mNewFragment = findFragment(pos);
		
		if(mNewFragment != null)
		{
			mNewFragment.enableSpeaker(mIsSpeakerOn);
		}
	
		return mNewFragment;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.greetings, menu);
		
		deleteItem = menu.findItem(R.id.action_delete);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every branch still falls through to the superclass call.
		if (item.getItemId() == android.R.id.home) {
			onHomePressed();
		}
		else if(item.getItemId() == R.id.action_add)
		{
			onAddPressed();
		}
		else if(item.getItemId() == R.id.action_delete)
		{
			onDeletePressed();
		}

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Settings/Greetings");
	}
	
	private void onHomePressed()
	{
		// CLEAR_TOP goes back to a dashboard already on the stack instead of adding one above this
		// screen, and this activity is then finished.
		Intent DashboardIntent = new Intent(GreetingsActivity.this, DashboardActivity.class);
		DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(DashboardIntent);
		finish();
	}
	
	private void onAddPressed()
	{
		// Opens the short/long choice dialog only when none is showing, so repeated taps do not
		// stack dialogs.
		if(mAddDialog == null || !mAddDialog.isVisible())
		{	
			mAddDialog = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(getString(R.string.change_greetings_add_desc)).setTitle(R.string.change_greetings_add_title)
					.setNegativeButtonText(R.string.change_greetings_add_short)
					.setPositiveButtonText(R.string.change_greetings_add_long).show();
		}
	}
	
	/**
	 * Marks the greeting dirty and deleted locally, then starts the sync call. refresh() runs even
	 * when the greeting was selected and nothing was deleted.
	 */
	private void onDeletePressed()
	{
		Cursor c = mAdapter.getCursor();
		if(c.moveToPosition(mViewPager.getCurrentItem()))
		{
			String id = c.getString(c.getColumnIndex("_id"));
			
			Greeting mGreeting = mGreetingsRepo.findById(id);
			
			if(mGreeting != null && !mGreeting.IsSelected())
			{
				mGreeting.setIsDirty(true);
				mGreeting.setIsDeleted(true);
				mGreetingsRepo.update(mGreeting);
				
				
				UpdateDirtyGreetingsCall call = new UpdateDirtyGreetingsCall();
				ApiManager.getInstance(GreetingsActivity.this).makeCall(call);
			}
			
			refresh();
		}
	}
	
	/**
	 * Sets the strip's own spacing again and invalidates it, which forces its titles to be laid
	 * out and redrawn.
	 */
	public void updateTitle(final String title)
	{
		mTitleStrip.setTextSpacing(mTitleStrip.getTextSpacing());
		mTitleStrip.invalidate();
	}
	
	/**
	 * Negative button of the add dialog creates a short greeting. The "greeting_count" counter is
	 * shared with long greetings and starts at 1. For example, a count of 3 names it "<name> 3"
	 * and stores 4.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		Greeting shortGreeting = new Greeting();
		shortGreeting.setType(Greeting.GreetingType.SHORT);
		int count = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("greeting_count", 1);
		
		shortGreeting.setName(getString(R.string.change_greetings_default_name_2) + " " + count);
		
		count++;
		
		getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("greeting_count",count).commit();
		
		mGreetingsRepo.add(shortGreeting);
		
		refresh();
		
		// After refresh() the pager jumps to the last page.
		moveToPosition(mAdapter.getCount() - 1);
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Positive button creates a long greeting and numbers it from the same shared counter as
		// short greetings.
		Greeting longGreeting = new Greeting();
		
		int count = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("greeting_count", 1);
		
		longGreeting.setName(getString(R.string.change_greetings_default_name) + " " + count);
		
		count++;
		
		getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("greeting_count",count).commit();
		
		longGreeting.setType(Greeting.GreetingType.LONG);
		
		mGreetingsRepo.add(longGreeting);
		
		refresh();
		
		moveToPosition(mAdapter.getCount() - 1);
	}

	/**
	 * The current page is read before setAdapter, because resetting the adapter resets the pager.
	 * For example, with 5 items and page 3 it stays on 3, and with 2 items and page 4 it moves to
	 * 1. With 0 items the first branch takes page 0, and with 0 items and page 2 neither branch
	 * moves.
	 */
	private void refresh() {
		
		mIsDoneLoading = false;
		
		int pos = mViewPager.getCurrentItem();
		
		mAdapter.updateCursor();
		mViewPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
		if(mAdapter.getCount() >= pos)
		{
			moveToPosition(pos);
		}
		else if(mAdapter.getCount() > 0 && mAdapter.getCount() < pos )
		{
			moveToPosition(mAdapter.getCount() - 1);
		}
		
		checkCurrentFragment();
		checkEmpty();
		
		mIsDoneLoading = true;
	}
	
	private void checkEmpty() {
		if(mAdapter.getCount() == 0)
		{
			mLinEmpty.setVisibility(View.VISIBLE);
		}
		else
		{
			mLinEmpty.setVisibility(View.GONE);
			// With items present, the save button is also brought in line with the shown greeting.
			checkCurrentFragment();
		}
	}

	private void moveToPosition(int position) {
		mViewPager.setCurrentItem(position, true);
	}
	
	private GreetingsFragment findFragment(int pos)
	{
		return (GreetingsFragment) mAdapter.getGreetingsFragment(pos);
	}
	
	public void toggleSpeaker()
	{
		mIsSpeakerOn = !mIsSpeakerOn;
		
		setSpeaker(mIsSpeakerOn);
	}
	
	/**
	 * Switching on saves the live volume and raises the stream to its maximum; switching off
	 * restores the saved value. For example, with volume 4 and a maximum of 7, on sets 7 and
	 * remembers 4, and off sets 4 again.
	 */
	private void setSpeaker(Boolean value)
	{
		AudioHelper.getInstance().setSpeakerOn(value,AudioManager.MODE_NORMAL);
		
		if(value)
		{	
			mVoicemailVolume = AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL);
			AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, AudioHelper.getInstance().getMaxStreamVolume(AudioManager.STREAM_VOICE_CALL));
		}
		else
		{
			AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, mVoicemailVolume);
		}
		
		GreetingsFragment mFragment = findFragment(mViewPager.getCurrentItem());

		if(mFragment != null)
		{
			mFragment.enableSpeaker(value);
		}
	}
	
	public Boolean isDoneLoading()
	{
		return mIsDoneLoading;
	}

	/**
	 * A null greeting disables the button and shows the plain save label.
	 */
	public void checkEnableGreeting(Greeting greeting) {
		if(greeting != null)
		{
			enableSetAsGreeting(greeting.canBeEnabled(this), greeting.IsSelected());
		}
		else
		{
			enableSetAsGreeting(false, false);
		}
	}
	

	public void checkCurrentFragment() {
		
		DebugLogger.getInstance().log(TAG,"Current viewpager pos : " + mViewPager.getCurrentItem());
		
		GreetingsFragment mFragment = findFragment(mViewPager.getCurrentItem());

		if(mFragment != null)
		{
			checkEnableGreeting(mFragment.getGreeting());
		}
		
	}
	
	/**
	 * isActive picks the label ("activated" versus "save"), and value alone decides whether the
	 * button can be pressed.
	 */
	public void enableSetAsGreeting(Boolean value, Boolean isActive)
	{
		if(isActive)
		{
			mBtnSave.setText(R.string.change_greetings_activated);
		}
		else
		{
			mBtnSave.setText(R.string.change_greetings_save);
		}
		
		mBtnSave.setEnabled(value);
	}

	/**
	 * Marks the shown greeting in the repository, shows a progress dialog and starts the sync
	 * call. The completion callback may arrive off the UI thread, so its UI work is posted with
	 * runOnUiThread.
	 */
	private void selectGreeting()
	{
		GreetingsFragment mFragment = findFragment(mViewPager.getCurrentItem());
		GreetingsRepo mRepo = (GreetingsRepo)DatabaseManager.getDefaultDB().getRepository(Greeting.class);
		
		if(mFragment != null)
		{
			Greeting mGreeting = mFragment.getGreeting();
			
			if(mGreeting != null)
			{
				mRepo.markGreeting(mGreeting);
				
				mUploadingDialog = ProgressDialogFragment.createBuilder(GreetingsActivity.this, getSupportFragmentManager())
	               .setTitle(R.string.change_greetings_upload_title)
	               .setMessage(R.string.change_greetings_upload_message)
	               .show();
				
				UpdateDirtyGreetingsCall call = new UpdateDirtyGreetingsCall();
				call.setCompleteListener(new UpdateDirtyGreetingsCall.onCompleteListener() {
					@Override
					public void onCompleted(final Boolean success) {
						
						runOnUiThread(new Runnable(){
			                public void run(){
			                	
			        			try
			        			{
			        				// Any exception while dismissing, notifying or refreshing is
			        				// only logged, so a failure here leaves the screen as it was.
			        				mUploadingDialog.dismiss();
			        				
			        				if(success){
			        					ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "change_greeting", "result", 1L);
			        					Crouton.showText(GreetingsActivity.this, R.string.change_greetings_success, Style.CONFIRM);
			        				}
			        				else{
			        					ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "change_greeting", "result", 0L);
			        					Crouton.showText(GreetingsActivity.this, R.string.change_greetings_failed, Style.ALERT);
			        				}
			        				
			        				// Reloads the pages after both success and failure, so the
			        				// button and delete state reflect the repository.
			        				refresh();
			        				
			        			}
			        			catch(Exception ex)
			        			{
			        				DebugLogger.getInstance().log(TAG, ex.getMessage());
			        			}
			                }
			           });
					}
				});
				ApiManager.getInstance(this).makeCall(call);
			}
		}
	}
	
}
