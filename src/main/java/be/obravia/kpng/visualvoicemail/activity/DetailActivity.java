/*
 * Shows one voicemail, picked by the "id" extra, either as audio played through a MediaPlayer on
 * the voice-call stream or as a PDF handed to an outside viewer. initData loads the record from
 * VoiceMailRepo. When isReallySaved reports false, the status becomes NEEDS_TO_DOWNLOAD and
 * onResume asks ApiManager for a DownloadAmr call. The onAmrDownload and onApiResult callbacks
 * then prepare the file or show an error. mPlayerStatus is the shared playback state: togglePlay,
 * showStatus, the 700 ms delayed start and a single background poll thread all read it, and the
 * thread moves the seek bar every 30 ms while playing and waits otherwise. onResume records the
 * speaker state and voice-call volume and onPause restores them, and the menu offers delete, share
 * and a backup that reports through Crouton messages.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager.ApiResult;
import be.obravia.kpng.visualvoicemail.data.api.ApiResultListener;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;
import be.obravia.kpng.visualvoicemail.manager.BackupManager.BackupResult;
import be.obravia.kpng.visualvoicemail.manager.BackupManager.BackupResultListener;
import be.obravia.kpng.visualvoicemail.manager.ContactManager;
import be.obravia.kpng.visualvoicemail.manager.ContactManager.ContactLookup;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager.AmrsDownloadedListener;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.AudioHelper;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.helper2.ScreenHelper;
import com.obravia.android.core.helper2.network.NetworkHelper;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.Thread.State;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The listener interfaces let ApiManager, DownloadAmr, MediaPlayer, BackupManager and the dialog
 * library call back into this activity. Registration happens in onResume, startAmrDownload,
 * initData, onAmrDownload and onSavePressed.
 */
public class DetailActivity extends BaseFragmentActivity implements ApiResultListener, OnCompletionListener,
        AmrDownloadListener, BackupResultListener, OnErrorListener, ISimpleDialogListener {

    /**
     * Intent extra holding a playback position in milliseconds. The phone-state listener writes it
     * when a call rings during playback, and onResume reads it to seek back to that point.
     */
    private static final String KEY_PROGRESS = "progress";

    /**
     * Projection used by fetchThumbnail. The photo blob is read from column 0 with getBlob(0).
     */
    private static final String[] PHOTO_BITMAP_PROJECTION = new String[]{
        Contacts.Photo.PHOTO // 0
    };

    /**
     * Milliseconds the poll thread sleeps between seek-bar updates, which gives about 33 updates a
     * second while playing.
     */
    private static final int mediaPollerSleep = 30;
    /**
     * Request code for the not-on-mobile-data dialog. onPositiveButtonClicked opens the APN
     * settings when it sees this code.
     */
    private static final int REQUEST_APN = 2;
    /**
     * Request code for the no-PDF-viewer dialog. onPositiveButtonClicked opens a store search when
     * it sees this code.
     */
    private static final int REQUEST_PDF = 3;
    /**
     * NEEDS_TO_DOWNLOAD turns the play button into a call-voicemail button. DISABLED has no case
     * in togglePlay, so taps do nothing until another status is set.
     */
    private enum PlayerStatus { DISABLED, STOP, PLAYING, PAUSED, NEEDS_TO_DOWNLOAD }

    /**
     * Starts as DISABLED. initData, prepareFile errors and the download callbacks move it to STOP
     * or NEEDS_TO_DOWNLOAD, and the play controls move it between STOP, PLAYING and PAUSED.
     */
    private PlayerStatus mPlayerStatus = PlayerStatus.DISABLED;

    private ImageView mImgPlayPause;
    private SeekBar mSeek;
    private TextView mTxtName;
    private TextView mTxtPhoneNumber;
    private TextView mTxtDate;
    private TextView mTxtTime;
    private TextView mTxtSeek;
    private TextView mTxtLengthS;
    private TextView mTxtRoaming;
    private View mRelRoaming;
    private ImageView mImgSpeaker;
    private LinearLayout mLinPlay;
    private Button mBtnOpenPdf;
    private ProgressBar mPrgLoading;
    private QuickContactBadge mContactBadge;

    /**
     * Created lazily by initData or onAmrDownload and reused across new intents. It is released
     * only in onDestroy.
     */
    private MediaPlayer mPlayer;

    /**
     * Set by initData from the "id" extra. Most handlers dereference it without a null check, so
     * they assume a record was found.
     */
    private VoiceMail mVoicemail;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE dd MMM yyy");
    private SimpleDateFormat mTimeformat = new SimpleDateFormat("HH:mm");
    private VoiceMailRepo mVoiceMailRepo;
    /**
     * The single polling thread. Its own monitor doubles as the wait/notify lock that parks it
     * while playback is not running.
     */
    private Thread mPollThread;
    private ContactLookup mLookup;
    private BackupManager mBackupManager;
    /**
     * True while the user drags the seek bar, so updateSeekBar leaves the thumb and the time text
     * alone. onStopTrackingTouch clears it, and so does the seek-complete listener attached in
     * onAmrDownload.
     */
    private Boolean hideUpdateProgressBar = false;
    /**
     * Speaker state captured in onResume. onPause puts the device back to this state.
     */
    private Boolean mIsOriginalSpeakerOn = false;
    /**
     * Current speaker choice on this screen, flipped by toggleSpeaker.
     */
    private Boolean mIsSpeakerOn = false;
    private DialogFragment mDialogFragment;
    /**
     * Voice-call volume to use with the speaker off. It is persisted under "voicemail_volume" in
     * the "settings" preferences, where -1 means nothing has been stored yet.
     */
    private int mVoicemailVolume;
    /**
     * Voice-call volume found in onResume. onPause restores it if playback changed it.
     */
    private int mInitialVolume;
    /**
     * Position in milliseconds taken from the KEY_PROGRESS extra in onResume.
     */
    private int mPreviousMs = 0;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Holds the same fragment as the APN dialog, because showNotOnMobileConnectionDialog assigns
     * it. onNegativeButtonClicked dismisses it for REQUEST_PDF.
     */
    private DialogFragment mDialogPlayStore;
    /**
     * Holds at most one progress dialog, for backup or for share downloads. Each show method
     * dismisses the previous one before replacing it.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Backup message template. showBackupDialog fills it with a done count and a total count, both
     * passed as strings.
     */
    private String mMessageFormat;

    /**
     * Runs the base activity's creation hook. The repository is fetched first, and loadViews must
     * run before setFonts and loadListeners because both use the view fields it fills. No
     * voicemail is loaded here; onResume does that through handleIntent.
     */
    @Override
    protected void onCreate() {
        setContentView(R.layout.detail_voice_mail);
        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
        loadViews();
        setFonts();
        loadListeners();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mMessageFormat = getString(R.string.backup_dialog_message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a "Detail" screen view to the analytics service each time the activity becomes
        // visible.
        ServiceProvider.get(VvmAnalyticsService.class).trackScreen("Detail");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the base activity reports itself blocked, all loading, listener registration and
        // audio setup is skipped.
        if (!super.blocked) {
            registerPhoneStateListener();
            ApiManager.getInstance(getApplicationContext()).addApiResultListener(this);
            // handleIntent runs on every resume, so returning to the screen reloads the record and
            // re-prepares the file.
            handleIntent(getIntent());
            // A download starts only when initData, run just above, left the status at
            // NEEDS_TO_DOWNLOAD.
            if (mPlayerStatus == PlayerStatus.NEEDS_TO_DOWNLOAD) startAmrDownload();
            mIsSpeakerOn = AudioHelper.getInstance().isSpeakerOn();
            mIsOriginalSpeakerOn = mIsSpeakerOn;
            SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);
            // A missing preference gives -1, and the next check then falls back to the live
            // voice-call volume. For example, with nothing stored and the live volume at 5,
            // mVoicemailVolume becomes 5.
            mVoicemailVolume = settings.getInt("voicemail_volume", -1);
            mInitialVolume = AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL);
            if (mVoicemailVolume == -1){
                mVoicemailVolume = mInitialVolume;
            }

            // speaker settings; with the speaker already on, the live volume is not the one to
            // return to, so the volume loaded above is kept
            int voicemailVolume = mVoicemailVolume;
            setSpeaker(mIsSpeakerOn);
            mVoicemailVolume = voicemailVolume;

            updateLandscapeMode();

            // progress settings
            if (this.getIntent().hasExtra(KEY_PROGRESS) && mPlayer != null) {
                // Re-applies the position stored when a call interrupted playback. The extra is
                // not removed, so later resumes seek to the same point. The percentage passed on
                // uses the player's real position, for example 12000 of 48000 ms gives 25.
                mPreviousMs = this.getIntent().getIntExtra(KEY_PROGRESS, 0);
                mPlayer.seekTo(mPreviousMs);
                // updateSeekBar only moves the bar forward, so a stored position earlier than the
                // current bar leaves the bar where it is.
                updateSeekBar((int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100));
            }
        }
    }

    /**
     * Re-applies the badge visibility when the configuration changes without the activity being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLandscapeMode();
    }

    /**
     * The contact badge is hidden in landscape and shown in portrait. This is called from both
     * onResume and onConfigurationChanged.
     */
    private void updateLandscapeMode() {
        if (ScreenHelper.get().isLandscape()) {
            mContactBadge.setVisibility(View.GONE);
        } else {
            mContactBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Interrupting the poll thread ends its loop whether it is sleeping or waiting, and the player
     * is then released. Crouton messages are cancelled even when the activity is blocked.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!super.blocked) {
            if (mPollThread != null)
                mPollThread.interrupt();
            if (mPlayer != null)
                mPlayer.release();
            mPlayerStatus = PlayerStatus.STOP;
        }
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because onResume and the SUCCESS case of onApiResult read
        // getIntent(), and they must see the new id.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Does nothing when there is no intent or no "id" extra, so the screen keeps whatever was
     * shown before.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("id")) {
            String voiceMailId = intent.getExtras().getString("id");
            initData(voiceMailId);
        }
    }

    private void loadViews() {
        mTxtName = (TextView) findViewById(R.id.txt_name);
        mTxtName.setTypeface(FontsHelper.get().getTypeface(getResources().getInteger(R.integer.bold)));

        mTxtPhoneNumber = (TextView) findViewById(R.id.txt_number);
        mTxtPhoneNumber.setTypeface(FontsHelper.get().getTypeface(getResources().getInteger(R.integer.regular)));

        mTxtDate = (TextView) findViewById(R.id.txt_date);
        mTxtTime = (TextView) findViewById(R.id.txt_time);

        mTxtSeek = (TextView) findViewById(R.id.txt_seek);
        mTxtLengthS = (TextView) findViewById(R.id.txt_length);

        mImgPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        mPrgLoading = (ProgressBar) findViewById(R.id.prg_loading);

        mRelRoaming = findViewById(R.id.inc_roaming);
        // The roaming text sits inside the included roaming layout, so it is looked up from
        // mRelRoaming rather than from the activity.
        mTxtRoaming = (TextView) mRelRoaming.findViewById(R.id.txt_roaming);
        mSeek = (SeekBar) findViewById(R.id.prg_seek);

        mContactBadge = (QuickContactBadge) findViewById(R.id.img_contact);
        mImgSpeaker = (ImageView) findViewById(R.id.btn_speaker);
        mLinPlay = (LinearLayout) findViewById(R.id.lin_play);
        mBtnOpenPdf = (Button) findViewById(R.id.btn_open_pdf);
    }

    private void loadListeners() {
        mImgPlayPause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        mSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar works in percent (0–100), so progress 50 on a 60000 ms message
                // seeks to 30000 ms. This needs mPlayer to exist, which holds once showStatus has
                // enabled the bar.
                int seekMs = (int) (((float) mPlayer.getDuration() / 100) * seekBar.getProgress());
                mPlayer.seekTo(seekMs);
                // Lets the poll thread update the bar again, after onStartTrackingTouch froze it
                // for the drag.
                hideUpdateProgressBar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideUpdateProgressBar = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mImgSpeaker.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });

        mBtnOpenPdf.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button only acts when the PDF file is present. The voicemail is marked as
                // played before the viewer opens.
                if (mVoicemail.isReallySaved(DetailActivity.this)) {
                    try {
                        markAsPlayed();
                        // ShareManager builds the content URI, and read permission for it is
                        // granted both on the intent and through grantUriPermission.
                        Uri uri = ShareManager.getShareUri(DetailActivity.this, mVoicemail);

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(uri, "application/pdf");
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        grantUriPermission("*" , uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(pdfIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        DebugLogger.getInstance().log("obravia_vvm", ex.getMessage());
                        showPdfSuggestion();
                    }
                }
            }
        });

        // onResume calls this again. Because the listener instance is created only once, repeated
        // calls register the same object.
        registerPhoneStateListener();
        mTxtPhoneNumber.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callVoicemailSender();
            }
        });

        mTxtName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callVoicemailSender();
            }
        });
    }

    /**
     * Dials only when the sender with every '+' removed is all digits. For example, "+32471234567"
     * passes and "Unknown" does not. ACTION_DIAL opens the dialer with the number filled in, and
     * any failure to start it is ignored.
     */
    private void callVoicemailSender() {
        if (mVoicemail != null && mVoicemail.getFromWho().replace("+", "").matches("[0-9]+")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mVoicemail.getFromWho()));
            try {
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    private void registerPhoneStateListener() {
        if (mPhoneStateListener == null) {
            // Built once and kept in the field, so onPause can unregister the same instance with
            // LISTEN_NONE.
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            // This checks the player's real state, so a ring during the 700 ms
                            // start delay does nothing. When the check passes, mPlayerStatus is
                            // PLAYING, so togglePlay pauses.
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                // The position is written into the activity's own intent so that
                                // onResume can seek back to it after the call.
                                DetailActivity.this.getIntent().putExtra(KEY_PROGRESS, mPlayer.getCurrentPosition());
                                DebugLogger.getInstance().log("obravia_vvm", "Detail, playing amr, when phone started ringing. Pausing mediaplayer.");
                                togglePlay();
                            }

                            break;
                        default:
                            break;
                    }
                }
            };
        }

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A positive answer arrives in onPositiveButtonClicked with REQUEST_PDF. Errors while showing
     * the dialog are swallowed.
     */
    private void showPdfSuggestion() {
        try {
            SimpleDialogFragment.createBuilder(DetailActivity.this, getSupportFragmentManager())
                    .setNegativeButtonText(R.string.Ignore)
                    .setPositiveButtonText(R.string.Resolve).setRequestCode(REQUEST_PDF)
                    .setTitle(R.string.error_title).setMessage(R.string.detail_no_pdf_app_found).show();
        } catch (Exception ex) {
        }
    }

    private void initData(String voiceMailId) {
        // The seek bar stays disabled until showStatus sees STOP, PLAYING or PAUSED. An unknown id
        // leaves it disabled and only updates the roaming banner.
        mSeek.setEnabled(false);
        mVoicemail = mVoiceMailRepo.find(voiceMailId);
        if (mVoicemail != null) {
            if (mVoicemail.isReallySaved(this)) {
                if (mVoicemail.isPdf()) {
                    showPdf();
                } else {
                    // The player is created once and kept across new intents. Unlike the one
                    // created in onAmrDownload, it gets no seek-complete listener.
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        mPlayer.setOnCompletionListener(this);
                        mPlayer.setOnErrorListener(this);
                    }
                    mPlayerStatus = PlayerStatus.STOP;
                    showStatus(mPlayerStatus);
                    // Loads the file without starting playback, so the user has to press play.
                    prepareFile(false);
                }
            } else {
                // Sets NEEDS_TO_DOWNLOAD. When this runs from onResume, the following check there
                // starts the download.
                amrFileNotReady();
            }

            showContactPicture(mVoicemail);
            // The contact lookup is repeated here to get the name. showContactPicture kept its own
            // result in mLookup.
            showVoiceMailMeta(mVoicemail, ContactManager.getInstance(getApplicationContext()).getNamePhotoForPhoneNumber(mVoicemail.getFromWho()));
        }

        // The roaming banner depends only on the network state, not on the voicemail.
        if (NetworkHelper.get().isRoaming()) {
            mRelRoaming.setVisibility(View.VISIBLE);
        } else {
            mRelRoaming.setVisibility(View.GONE);
        }
    }

    /**
     * The full photo is loaded only when the lookup reports a photo id above 0, and a null bitmap
     * falls back to the placeholder. Known contacts get a badge that opens the contact. For
     * unknown senders, tapping the badge opens the dialer with their number.
     */
    private void showContactPicture(VoiceMail voiceMail) {
        mLookup = ContactManager.getInstance(getApplicationContext())
                .getNamePhotoForPhoneNumber(voiceMail.getFromWho());
        if (mLookup.mPhotoId > 0) {
            Bitmap contactPicture = getFullContactPicture(mLookup.mContactId, null);
            if (contactPicture == null) {
                mContactBadge.setImageResource(R.drawable.contact_no_picture);
            } else {
                mContactBadge.setImageBitmap(contactPicture);
            }
        } else {
            mContactBadge.setImageResource(R.drawable.contact_no_picture);
        }

        if (mLookup.isKnown) {
            mContactBadge.assignContactUri(mLookup.mContactBadgeUri);
        } else {
            final String number = voiceMail.getFromWho();
            mContactBadge.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String uri = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * For PDFs the duration field is shown with a "p" suffix, so 3 becomes "3p". Audio durations
     * go through formatSeconds, so 75 becomes "1m 15s". The position text and bar are reset to
     * zero.
     */
    private void showVoiceMailMeta(VoiceMail voicemail, ContactLookup lookup) {
        mTxtName.setText(lookup.name);
        mTxtPhoneNumber.setText(PhoneUtils.formatNumber(voicemail.getFromWho()));
        // The day line is formatted with the device's default locale and then upper-cased.
        mTxtDate.setText(mDateFormat.format(voicemail.getRealDate()).toUpperCase());
        mTxtTime.setText(mTimeformat.format(voicemail.getRealDate()));
        mTxtSeek.setText(formatSeconds(0));
        if (voicemail.isPdf()) {
            mTxtLengthS.setText(voicemail.getDuration() + "p");
        } else {
            mTxtLengthS.setText(formatSeconds(voicemail.getDuration()));
        }
        mSeek.setProgress(0);
    }

    /**
     * On API 14 and above the high-resolution photo is requested. When the provider returns no
     * photo stream, the result is null. reUseBitmap is not used.
     */
    private Bitmap getFullContactPicture(long contactId, Bitmap reUseBitmap) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream input;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            input = Contacts.openContactPhotoInputStream(getContentResolver(), uri, true);
        } else {
            input = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
        }
        return input == null ? null : BitmapFactory.decodeStream(input);
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size, and the
     * second decodes with the computed inSampleSize. The target is the screen width by the badge's
     * layout height.
     */
    private Bitmap fetchThumbnail(long thumbnailId, Bitmap reUseBitmap) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final Uri thumbUri = ContentUris.withAppendedId(
                Data.CONTENT_URI, thumbnailId);

        final Cursor cursor = this.getContentResolver().query(thumbUri,
                PHOTO_BITMAP_PROJECTION, null, null, null);

        Bitmap thumbnail = null;

        try {
            if (cursor.moveToFirst()) {
                final byte[] thumbnailBytes = cursor.getBlob(0);
                if (thumbnailBytes != null) {
                    BitmapFactory.decodeByteArray(thumbnailBytes, 0,
                            thumbnailBytes.length, options);
                    // Calculate inSampleSize
                    options.inSampleSize = calculateInSampleSize(options,
                            ScreenHelper.get().getScreenWidth(), mContactBadge.getLayoutParams().height);

                    options.inJustDecodeBounds = false;
                    // inBitmap reuse is only applied on Honeycomb and above, where
                    // BitmapFactory.Options supports it.
                    if (reUseBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        options.inBitmap = reUseBitmap;
                    }
                    thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
                            thumbnailBytes.length, options);

                }
            }
        } finally {
            // The cursor is closed in finally, so an exception while decoding does not leave it
            // open.
            cursor.close();
        }

        return thumbnail;
    }

    /**
     * Returns a power-agnostic downsampling factor, and 1 when the image already fits. For
     * example, a 1200-high by 800-wide image with a 300 by 400 target gives height ratio 4 and
     * width ratio 2, so 2 is returned. Both target sizes are assumed to be positive.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float)height / (float)reqHeight);
            int widthRatio = Math.round((float)width / (float)reqWidth);

            // Use the smaller of the two rounded ratios as sample size.
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }

        return inSampleSize;
    }

    /**
     * Disables the seek bar and shows the call-voicemail icon. From then on, togglePlay dials the
     * voicemail number instead of playing.
     */
    private void amrFileNotReady() {
        mPlayerStatus = PlayerStatus.NEEDS_TO_DOWNLOAD;
        showStatus(mPlayerStatus);
    }

    /**
     * The spinner replaces the play button until onApiResult or onAmrDownload hides it. This
     * activity listens on the call for onAmrDownload, and it receives onApiResult through the
     * registration made in onResume.
     */
    private void startAmrDownload() {
        showLoading(true);
        DebugLogger.getInstance().log("obravia_vvm", "Download amr on task in detail view");
        DownloadAmr downloadAmr = new DownloadAmr();
        downloadAmr.setVoiceMail(mVoicemail);
        downloadAmr.addListener(this);
        ApiManager.getInstance(getApplicationContext()).makeCall(downloadAmr);
    }

    /**
     * When hiding the spinner, the play button is brought back only for audio. For PDFs it stays
     * hidden, as showPdf set it.
     */
    private void showLoading(Boolean show) {
        if (show) {
            mPrgLoading.setVisibility(View.VISIBLE);
            mImgPlayPause.setVisibility(View.INVISIBLE);
        } else {
            mPrgLoading.setVisibility(View.INVISIBLE);

            if(!mVoicemail.isPdf()){
                mImgPlayPause.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Uses fixed FontsHelper typeface indices, unlike loadViews, which reads them from integer
     * resources.
     */
    private void setFonts() {
        mTxtRoaming.setTypeface(FontsHelper.get().getTypeface(2));
        mTxtTime.setTypeface(FontsHelper.get().getTypeface(1));
        mTxtSeek.setTypeface(FontsHelper.get().getTypeface(3));
        mTxtLengthS.setTypeface(FontsHelper.get().getTypeface(3));
    }

    private void prepareFile(Boolean autoStart) {

        // The file is expected at the public Downloads directory, then a folder named after the
        // app's label, then the voicemail's file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ "/"+getString(getApplicationInfo().labelRes)+  "/" + mVoicemail.getFileName(this));

        if (file.exists()) {

            try {

                FileInputStream fis = new FileInputStream(file);

                // reset clears any earlier data source, so the same player can be re-prepared when
                // the download callback or a new intent arrives.
                mPlayer.reset();
                mPlayer.setDataSource(fis.getFD());
                // prepare is synchronous, so the file is fully prepared on the calling thread
                // before the status is shown or playback starts.
                mPlayer.prepare();
                showStatus(PlayerStatus.STOP);

                if (autoStart) {
                    startPlaying();
                }

            } catch (FileNotFoundException e) {
                DebugLogger.getInstance().log("obravia_vvm", "Detail, file not found.");
                amrFileNotReady();
            } catch (IOException e) {
                // Deleting a file that failed to load means the next isReallySaved check will not
                // find it, so the user can download it again through the NEEDS_TO_DOWNLOAD path.
                file.delete();
                DebugLogger.getInstance().log("obravia_vvm", "Detail, io ex");
                DebugLogger.getInstance().log("obravia_vvm", e.getMessage());

                amrFileNotReady();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            amrFileNotReady();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The volume is stored before the blocked check. With the speaker on, the remembered
        // pre-speaker volume is saved; with it off, the live volume is saved, which includes any
        // volume-key changes.
        if (mIsSpeakerOn) {
            SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
            editor.putInt("voicemail_volume", mVoicemailVolume).commit();
        } else {
            SharedPreferences.Editor editor = getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
            editor.putInt("voicemail_volume", AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL)).commit();
        }

        if (!super.blocked) {

            // Playback is halted before the speaker and volume are restored, so the message does
            // not continue at the restored level.
            if (isPlaying()) {
                stopPlaying();
            }

            // Returns the speaker to the state found in onResume. The voice-call volume is then
            // reset only if it differs.
            AudioHelper.getInstance().setSpeakerOn(mIsOriginalSpeakerOn, AudioManager.MODE_NORMAL);

            if (AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL) != mInitialVolume) {
                AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, mInitialVolume);
            }
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Unregisters the call-state listener; registerPhoneStateListener reuses the same instance
        // on the next onResume.
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Makes the voice-call stream solo and keeps the screen on, then seeks to the seek bar's
     * percentage. Does nothing when no player exists.
     */
    private void startPlaying() {

        if (mPlayer != null) {
            AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL , true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            int seekMs = (int) (((float) mPlayer.getDuration() / 100) * mSeek.getProgress());
            // A seek within 10 ms of the end restarts from zero. For example, after completion the
            // bar is at 100, so a 20000 ms message gives 20000 ≥ 19990 and playback starts at 0.
            if (seekMs >= mPlayer.getDuration() - 10) {
                seekMs = 0;
                mSeek.setProgress(0);

            }
            mPlayer.seekTo(seekMs);
            Handler handler = new Handler();
            // Start is delayed by 700 ms after the seek; status, polling and UI switch to PLAYING
            // immediately, before sound begins, and a stop or pause within the delay keeps it silent.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        // isPlaying checks mPlayerStatus, so a stop or pause during the delay
                        // keeps the player silent.
                        if (isPlaying())
                            mPlayer.start();
                    } catch (Exception ex) {
                    }
                }
            }, 700);
            markAsPlayed();
            mPlayerStatus = PlayerStatus.PLAYING;
            // The status is set to PLAYING before the poll thread is created or woken, so its next
            // status check does not send it straight back to waiting.
            trackMediaPlayer();
            showStatus(mPlayerStatus);

            ServiceProvider.get(VvmAnalyticsService.class).trackEvent("action", "btn_press", "play", 1L);
        }
    }

    /**
     * Pauses rather than stops the player, so it stays prepared and startPlaying can seek and
     * start again without prepare. The STOP status makes the next play seek to the bar's position.
     * mPlayer must not be null.
     */
    private void stopPlaying() {
        AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL,false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPlayer.isPlaying())
            mPlayer.pause();
        mPlayerStatus = PlayerStatus.STOP;
        showStatus(mPlayerStatus);
    }

    /**
     * Unlike stopPlaying, this sets PAUSED, so togglePlay resumes with continuePlaying from the
     * current position.
     */
    private void pausePlaying() {
        AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL,false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPlayer.pause();
        mPlayerStatus = PlayerStatus.PAUSED;
        showStatus(mPlayerStatus);
    }

    /**
     * Resumes right away, with no seek and no 700 ms delay. The status is set before
     * trackMediaPlayer wakes the thread.
     */
    private void continuePlaying() {
        AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL,true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPlayerStatus = PlayerStatus.PLAYING;
        trackMediaPlayer();
        mPlayer.start();
        markAsPlayed();
        showStatus(mPlayerStatus);
    }

    /**
     * Only acts the first time: a new voicemail is marked not new and dirty, saved through the
     * repository, and then an UpdateDirtyVoicemails call is queued.
     */
    private void markAsPlayed() {
        if (mVoicemail.isNew()) {
            VoiceMailRepo voiceMailRepo = ((VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class));
            mVoicemail.setNew(false);
            mVoicemail.setDirty(true);
            voiceMailRepo.update(mVoicemail);
            ApiManager.getInstance(getApplicationContext()).makeCall(new UpdateDirtyVoicemails());
        }
    }

    /**
     * The bar only moves forward here; resets to 0 come from startPlaying and showVoiceMailMeta.
     * The seconds are truncated and capped at the stored duration, so a position of 31400 ms on a
     * 31 s message shows "31s".
     */
    private void updateSeekBar(int prg) {
        if (!hideUpdateProgressBar) {
            if (prg > mSeek.getProgress()) {
                mSeek.setProgress(prg);
            }
            int currentProgressS = mPlayer.getCurrentPosition() / 1000;
            if (currentProgressS > mVoicemail.getDuration()) {
                mTxtSeek.setText(formatSeconds(mVoicemail.getDuration()));
            } else {
                mTxtSeek.setText(formatSeconds(currentProgressS));
            }
        }
    }

    private void trackMediaPlayer() {

        // Later calls only wake the existing thread. If it is sleeping rather than waiting, no
        // notify is needed, because its next status check sees PLAYING.
        if (mPollThread == null) {

            // Only one poll thread is ever created; it loops until onDestroy interrupts it and reads
            // mPlayer directly, so mPlayer must stay non-null once polling has begun.
            mPollThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    while (true) {

                        // Runs on the poll thread and reads the player directly. For example,
                        // 15000 of 60000 ms gives 25. The UI update is handed to the main thread.
                        final int prg = (int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100);

                        DetailActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateSeekBar(prg);

                            }
                        });

                        // sleep
                        try {
                            Thread.sleep(mediaPollerSleep);
                        } catch (InterruptedException e) {
                            return;
                        }

                        // After each sleep, any status other than PLAYING parks the thread on its
                        // own monitor. It stays there until trackMediaPlayer notifies it or
                        // onDestroy interrupts it.
                        if (mPlayerStatus != PlayerStatus.PLAYING) {
                            try {
                                synchronized (mPollThread) {
                                    mPollThread.wait();
                                }
                            } catch (InterruptedException ex) {
                                return;
                            }
                        }
                    }
                }
            });

            mPollThread.start();

        } else {

            synchronized (mPollThread) {
                // notifyAll is only sent when the thread is actually waiting. The synchronized
                // block is required to call it.
                if (mPollThread.getState() == State.WAITING) {
                    mPollThread.notifyAll();
                }
            }

        }
    }

    /**
     * Maps each status to its action. DISABLED has no case, so taps before a voicemail loads do
     * nothing.
     */
    private void togglePlay() {
        switch (mPlayerStatus) {
            case STOP:
                startPlaying();
                break;

            case PLAYING:
                pausePlaying();
                break;

            case PAUSED:
                continuePlaying();
                break;

            case NEEDS_TO_DOWNLOAD:
                callVoicMail();
                break;
        }
    }

    /**
     * Opens the dialer with the voicemail number from resources. Failures to start the dialer are
     * ignored.
     */
    private void callVoicMail() {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getString(R.string.voicemail_number)));
        try {
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onApiResult(final ApiResult result) {

        // Results that arrive while playing are dropped, so a download result never interrupts
        // playback.
        if (!isPlaying()) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showLoading(false);
                    // If the file is still missing after any result, the call-voicemail state is
                    // shown again.
                    if (!mVoicemail.isReallySaved(DetailActivity.this)) {
                        mPlayerStatus = PlayerStatus.NEEDS_TO_DOWNLOAD;
                        showStatus(mPlayerStatus);
                    }

                    switch (result) {

                        case SUCCESS:
                            // On success, handleIntent re-reads the record and prepares the newly
                            // present file. Results without a case here only hide the spinner and
                            // refresh the status.
                            handleIntent(getIntent());
                            break;

                        case FAILURE_UNKNOWN:
                            showDialog(getString(R.string.error_unknown_downloading_amr));
                            break;

                        case FAILURE_TIMEOUT:
                            showDialog(getString(R.string.error_timeout));
                            break;

                        case NOT_ON_MOBILE_DATA_CONNECTION:
                            showNotOnMobileConnectionDialog();
                            break;

                        case AUTHENTICATION_BLOCKED:
                            showDialog(getString(R.string.error_authentication_blocked));
                            break;
                    }
                }
            });
        }
    }

    /**
     * The positive button opens the APN settings through REQUEST_APN. Errors while showing the
     * dialog are swallowed.
     */
    private void showNotOnMobileConnectionDialog() {

        try {
            mDialogFragment = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.error_not_on_data_network)
                    .setTitle(R.string.error_title)
                    .setPositiveButtonText(R.string.Resolve)
                    .setNegativeButtonText(R.string.Ignore)
                    .setRequestCode(REQUEST_APN)
                    .show();

            mDialogPlayStore = mDialogFragment;
        } catch (Exception ex) {
        }
    }

    /**
     * Dismisses any progress dialog first, so the error is not left underneath it. Errors while
     * showing are swallowed.
     */
    private void showDialog(String message) {
        hideProgressDialog();
        try {
            mDialogFragment = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(message)
                    .setTitle(R.string.error_title)
                    .setCloseButtonVisibility(false)
                    .show();
        } catch (Exception ex) {
        }
    }

    /**
     * Setting the bar to 100 makes the next startPlaying see the end position and restart from
     * zero.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
        mSeek.setProgress(100);
    }

    @Override
    public void onAmrDownload(final VoiceMail downloadVoicemail, final Boolean downloaded) {
        // Downloads for other voicemails are ignored by comparing ids.
        if (downloadVoicemail.getId().equals(mVoicemail.getId())) {
            DebugLogger.getInstance().log("obravia_vvm", "amr downloaded for voicemail " + downloadVoicemail.getId());
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (downloaded) {
                        if (mVoicemail.isReallySaved(DetailActivity.this)) {
                            if(mVoicemail.isPdf()){
                                showPdf();
                            } else {
                                Boolean startPlaying = false;
                                // Playback starts on its own only when the screen was waiting for
                                // this download.
                                if (mPlayerStatus == PlayerStatus.NEEDS_TO_DOWNLOAD) {
                                    startPlaying = true;
                                }
                                if (mPlayer == null) {
                                    mPlayer = new MediaPlayer();
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                    // Clears the drag flag once a seek finishes, so bar updates
                                    // resume even if the drag callback did not clear it.
                                    mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                        @Override
                                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                                            hideUpdateProgressBar = false;
                                        }
                                    });
                                    mPlayer.setOnCompletionListener(DetailActivity.this);
                                    mPlayer.setOnErrorListener(DetailActivity.this);
                                }
                                mPlayerStatus = PlayerStatus.STOP;

                                showLoading(false);
                                showStatus(mPlayerStatus);

                                prepareFile(startPlaying);
                            }
                        } else{
                            showLoading(false);
                            if(mVoicemail.isPdf()){
                                showDialog(getString(R.string.error_unknown_downloading_pdf));
                            } else{
                                showDialog(getString(R.string.error_unknown_downloading_amr));
                            }
                        }
                    } else {
                        showLoading(false);
                        if(mVoicemail.isPdf()){
                            showDialog(getString(R.string.error_unknown_downloading_pdf));
                        } else{
                            showDialog(getString(R.string.error_unknown_downloading_amr));
                        }
                    }
                }
            });
        }
    }

    /**
     * Returning false lets MediaPlayer go on to call onCompletion, so an error stops playback and
     * fills the bar.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLogger.getInstance().log("obravia_vvm", "media error " + what + " " + extra);
        return false;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // APN settings open in a new task.
        if (requestCode == REQUEST_APN) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APN_SETTINGS);
            startActivity(intent);
        }else if(requestCode == REQUEST_PDF){
            // Opens a store search for a PDF reader in its own new task, clearing any existing
            // store task. Failures are ignored.
            try
{
   String link = "http://play.google.com/store/search?q=%s&c=apps";
   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(link, Uri.encode("Pdf reader"))));

   // Make sure it does NOT open in the stack of your activity
   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

   // Clear any existing task of the store
   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

   // If the google play is not installed, the exception is swallowed below
  startActivity(intent);
}
catch (Exception e)
{
}
        }
    }

    /**
     * Only dismisses the dialog stored for the matching request code.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (requestCode == REQUEST_APN) {
            if (mDialogFragment != null) {
                mDialogFragment.dismiss();
            }
        } else if(requestCode == REQUEST_PDF){
            if(mDialogPlayStore != null){
                mDialogPlayStore.dismiss();
            }
        }
    }

    /**
     * Splits whole seconds into minutes and seconds, and leaves out minutes when there are none.
     * For example, 75 gives "1m 15s", 120 gives "2m 0s" and 45 gives "45s".
     */
    private String formatSeconds(int seconds) {
        int minutes = seconds / 60;
        int newSeconds = seconds % 60;
        return minutes > 0 ? minutes + "m " + newSeconds + "s" : newSeconds + "s";
    }

    /**
     * DISABLED only disables the bar and leaves the icon as it is. STOP and PAUSED show the same
     * play icon and differ only in what togglePlay does.
     */
    private void showStatus(PlayerStatus status) {
        switch (status) {
            case DISABLED:
                mSeek.setEnabled(false);

                break;
            case STOP:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector);
                break;

            case PLAYING:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_pause_selector);
                break;

            case PAUSED:
                mSeek.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector);
                break;

            case NEEDS_TO_DOWNLOAD:
                mSeek.setEnabled(false);
                mImgPlayPause.setImageResource(R.drawable.btn_call_voicemail);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home action returns true directly. The delete, forward and save actions act
        // here and then still pass through to super.
        if (item.getItemId() == android.R.id.home) {
            onUpButtonPressed();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            onDeleteMenuPressed();
        } else if (item.getItemId() == R.id.action_forward) {
            onShareMenuPressed();
        } else if (item.getItemId() == R.id.action_save) {
            onSavePressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDeleteMenuPressed() {
        // An audio message can be deleted only when a player exists and is not actually playing.
        // An audio message with no player, meaning its file was never prepared, cannot be deleted
        // here.
        if (mVoicemail.isPdf() || (!mVoicemail.isPdf() && mPlayer != null && !mPlayer.isPlaying())) {
            mVoicemail.setDirty(true);
            mVoiceMailRepo.deleteVoiceMail(getApplicationContext(), mVoicemail);

            // The dashboard receives the deleted id, and CLEAR_TOP returns to an existing
            // dashboard instead of stacking a new one.
            Intent DashboardIntent = new Intent(this, DashboardActivity.class);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(mVoicemail.getId());
            DashboardIntent.putStringArrayListExtra(DashboardActivity.KEY_DELETED, ids);
            DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(DashboardIntent);
            finish();
        }
    }

    private void onShareMenuPressed() {
        List<String> ids = new ArrayList<String>(1);
        ids.add(mVoicemail.getId());
        ShareManager shareManager = new ShareManager(this);
        // When shareVoiceMails returns false, a progress dialog is shown. The listener closes it
        // whether or not the download succeeded.
        if (!shareManager.shareVoiceMails(this, ids, new AmrsDownloadedListener() {

            @Override
            public void onAmrDownloaded(Boolean success) {
                hideProgressDialog();
            }

        })) {
            showShareDownloadAmrDialog(this);
        }
    }

    private void onSavePressed() {
        Crouton.cancelAllCroutons();
        // The saved flag is persisted before the backup runs. onBackupDone sets it back to false
        // if any item fails.
        mVoicemail.setSaved(true);
        mVoiceMailRepo.update(mVoicemail);

        // Every saved id is backed up, not only this voicemail.
        List<String> ids = mVoiceMailRepo.getAllSavedIds();
        mBackupManager = new BackupManager(getApplicationContext());
        mBackupManager.setResultListener(this);
        // The progress dialog, with a total of 1, is shown only when the file is not already
        // present.
        if (!mVoicemail.isReallySaved(this)) {
            showBackupDialog(this, 1);
        }
        mBackupManager.backupVoiceMails(ids);
    }

    @Override
    public void onBackupInfoUpdated(BackupResult result) {
        // UNKNOWN and NO_SDCARD close the progress dialog and show an error. Results without a
        // case here are ignored.
        switch (result) {
            case UNKNOWN:
                hideProgressDialog();
                showError(getString(R.string.error_unknown));
                break;

            case DONE:
                onBackupDone();
                break;

            case NO_SDCARD:
                hideProgressDialog();
                showError(getString(R.string.error_backup_no_sd));
                break;
        }
    }

    /**
     * dismissAllowingStateLoss lets this run even after the state has been saved. The field is not
     * cleared, so later calls dismiss the same fragment again.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    private void onBackupDone() {
        hideProgressDialog();
        // The counts cover all saved ids. For example, 2 successes out of 3 also reverts this
        // voicemail's saved flag and shows the error.
        if (mBackupManager.getSuccessItemsSize() == mBackupManager.getTotalItemsSize()) {
            showSuccess(getString(R.string.backup_success_single));
        } else {
            mVoicemail.setSaved(false);
            mVoiceMailRepo.update(mVoicemail);
            showError(getString(R.string.error_backup_single));
        }
    }

    private void showError(String error) {
        Crouton.makeText(this, error, Style.ALERT).show();
    }

    private void showSuccess(String message) {
        Crouton.makeText(this, message, Style.CONFIRM).show();
    }

    /**
     * Returns to the dashboard without animation and finishes this screen. CLEAR_TOP reuses an
     * existing dashboard instance.
     */
    private void onUpButtonPressed() {
        Intent DashboardIntent = new Intent(this, DashboardActivity.class);
        DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        DashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(DashboardIntent);
        finish();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Any requested transition is replaced by no animation at all.
        super.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.detail, menu);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Reflects the status field, not the player, so it is already true during the 700 ms start
     * delay.
     */
    private boolean isPlaying() {
        return mPlayerStatus == PlayerStatus.PLAYING;
    }

    // Backup progress
    private void showBackupDialog(SherlockFragmentActivity act, int totalItems) {
        hideProgressDialog();
        // The message starts with 0 items done out of totalItems.
        String message = String.format(mMessageFormat, 0 + "", totalItems + "");
        String title = act.getString(R.string.backup_dialog_title);

        // Request code 2 is the same value as REQUEST_APN.
        mProgressDialog = ((ProgressDialogFragment) ProgressDialogFragment.createBuilder(act, act.getSupportFragmentManager())
                .setMessage(message)
                .setTitle(title)
                .setRequestCode(2)
                .show());
    }

    // Share download amr/ media
    private void showShareDownloadAmrDialog(SherlockFragmentActivity act) {
        // Replaces any open progress dialog. The share listener closes it.
        hideProgressDialog();
        String message = getString(R.string.share_downloading_amr);
        String title = getString(R.string.share_downloading_amr_audio_title);

        mProgressDialog = ((ProgressDialogFragment) ProgressDialogFragment.createBuilder(act, act.getSupportFragmentManager())
                .setMessage(message)
                .setTitle(title)
                .show());
    }

    private void toggleSpeaker() {
        mIsSpeakerOn = !mIsSpeakerOn;
        setSpeaker(mIsSpeakerOn);
    }

    /**
     * Turning the speaker on remembers the current voice-call volume and raises the stream to its
     * maximum; turning it off restores the remembered value. For example, with volume 4 and a
     * maximum of 7, on sets 7 and keeps 4, and off sets 4 again.
     */
    private void setSpeaker(Boolean value) {
        if (value) {
            mVoicemailVolume = AudioHelper.getInstance().getVolume(AudioManager.STREAM_VOICE_CALL);
            AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, AudioHelper.getInstance().getMaxStreamVolume(AudioManager.STREAM_VOICE_CALL));
            mImgSpeaker.setImageResource(R.drawable.btn_speaker_selector_on);
        } else {
            AudioHelper.getInstance().setVolume(AudioManager.STREAM_VOICE_CALL, mVoicemailVolume);
            mImgSpeaker.setImageResource(R.drawable.btn_speaker_selector_off);
        }

        AudioHelper.getInstance().setSpeakerOn(value, AudioManager.MODE_NORMAL);
        AudioHelper.getInstance().setSpeakerOn(value, AudioManager.MODE_NORMAL);
    }

    /**
     * Hides the audio controls and shows the open button. The button is enabled only when the file
     * is present.
     */
    private void showPdf(){
        mBtnOpenPdf.setVisibility(View.VISIBLE);
        mImgPlayPause.setVisibility(View.GONE);
        mLinPlay.setVisibility(View.GONE);

        if(mVoicemail.isReallySaved(DetailActivity.this)){
            mBtnOpenPdf.setEnabled(true);
        } else {
            mBtnOpenPdf.setEnabled(false);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        // The volume keys are taken over only while the player is actually playing. Otherwise
        // every key goes to the default handling.
        if (mPlayer != null && mPlayer.isPlaying()) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume up acts on key release and volume down on key press. The other half
                    // of each key's event is consumed and does nothing.
                    if (action == KeyEvent.ACTION_UP) {
                        AudioHelper.getInstance().adjustVolume(AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        AudioHelper.getInstance().adjustVolume(AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                default:
                    // Keys other than volume up and down keep their normal handling even during
                    // playback.
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }
}
