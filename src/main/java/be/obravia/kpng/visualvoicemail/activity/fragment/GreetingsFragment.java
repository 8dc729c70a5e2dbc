/*
 * Shows one stored greeting for editing: a name field, record and play/pause buttons, a seek bar
 * and a speaker toggle, all driven by one MediaRecorderPlayer. onCreate looks the greeting up by
 * id from the arguments or saved state and loads its audio into the player. onCreateView then
 * wires the views to that player, so onCreate must run first. Each click toggles the player, and
 * showState redraws the controls from the player's state. Name edits and finished recordings are
 * written back through the greetings repository, and the hosting GreetingsActivity is asked to
 * refresh its title and save button.
 */
package be.obravia.kpng.visualvoicemail.activity.fragment;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

import com.obravia.android.core.helper2.AudioHelper;
import com.obravia.android.core.util.MediaRecorderPlayer;

import java.io.File;

public class GreetingsFragment extends Fragment implements MediaRecorderPlayer.ProgressUpdateListener,
        MediaPlayer.OnCompletionListener {
    private static final String TAG = "obravia_vvm";
    /**
     * Key used both in the arguments and in saved state for the greeting id.
     */
    public static final String KEY_GREETING_ID = "greetingsId";
    private GreetingsRepo mGreetingsRepo = null;
    private Greeting mGreeting = null;
    private MediaRecorderPlayer mMediaRecorderPlayer;
    private TextView mTxtProgress;
    private TextView mTxtTotalDuration;
    private ImageView mImgPlayPause;
    private ImageView mImgRec;
    private ImageView mBtnSpeaker;
    private EditText mTxtName;
    private SeekBar mSeek;

    public GreetingsFragment() {
        // The repository is fetched once and reused for every lookup and update in this fragment.
        mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
    }

    public static GreetingsFragment newInstance(String id) {
        GreetingsFragment output = new GreetingsFragment();

        Bundle args = new Bundle();
        // onCreate reads this id back under the same key.
        args.putString(KEY_GREETING_ID, id);
        output.setArguments(args);

        return output;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Saves the current greeting's id so that onCreate can use it after recreation; mGreeting
        // must be non-null here.
        outState.putString(KEY_GREETING_ID, mGreeting.getId());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First lookup uses the argument id; the block below runs only when that finds nothing,
        // and then prefers an id from saved state.
        loadGreeting();

        if (mGreeting == null) {
            if (getArguments() != null) {
                String id = getArguments().getString(KEY_GREETING_ID);
                if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GREETING_ID)) {
                    id = savedInstanceState.getString(KEY_GREETING_ID);
                }

                mGreeting = mGreetingsRepo.findById(id);
            }
        }

        // The player is built in onCreate rather than onCreateView, so it outlives view recreation
        // and onCreateView can read its state.
        mMediaRecorderPlayer = new MediaRecorderPlayer(getActivity());
        mMediaRecorderPlayer.setProgressUpdateListener(this);
        mMediaRecorderPlayer.setOnCompleteListener(this);
        // Every later method dereferences mGreeting, so a greeting must have been found by this
        // point.
        loadData(mGreeting);
    }

    private void loadGreeting() {
        if (getArguments() != null) {
            // retrieve greeting object with id
            mGreeting = mGreetingsRepo.findById(getArguments().getString(KEY_GREETING_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_greetings, null);
        // loadViews must come first, since showData and loadListeners use the view fields it sets.
        loadViews(v);
        showData();
        loadListeners();

        // Binding the seek bar and redrawing from the player's current state lets a recreated view
        // reflect playback or recording already under way.
        mMediaRecorderPlayer.setSeekBar(mSeek);
        showState(mMediaRecorderPlayer.getState());
        updateSaveButton();

        return v;
    }

    private void loadViews(View v) {
        mTxtName = (EditText) v.findViewById(R.id.txt_name);
        mImgPlayPause = (ImageView) v.findViewById(R.id.img_play_pause);
        mImgRec = (ImageView) v.findViewById(R.id.img_rec);
        mTxtProgress = (TextView) v.findViewById(R.id.txt_progress);
        mTxtTotalDuration = (TextView) v.findViewById(R.id.txt_duration);
        mSeek = (SeekBar) v.findViewById(R.id.seek);
        mBtnSpeaker = (ImageView) v.findViewById(R.id.btn_speaker);
    }

    private void loadListeners() {
        mTxtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isDetached()) {
                    Activity parentAct = getActivity();

                    // Typed text is saved only once the activity reports it is done loading: the
                    // trimmed name is persisted and the title updated. Before that, text differing
                    // from the stored name is reset. For example, restored text "Old" is replaced
                    // when the stored name is "New".
                    if (((GreetingsActivity) parentAct).isDoneLoading()) {
                        mGreeting.setName(editable.toString().trim());
                        mGreetingsRepo.update(mGreeting);
                        updateTitle();
                    } else {
                        // while still loading, keep the stored name in the field
                        if (!editable.toString().equals(mGreeting.getName())) {
                            // setText fires this watcher again, but the text then equals the
                            // stored name, so it stops after one pass.
                            mTxtName.setText(mGreeting.getName());
                        }
                    }
                }
            }
        });

        mImgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecord();
            }
        });
        mImgPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the activity is told here; the speaker icon is changed through
                // enableSpeaker.
                if (!isDetached()) {
                    Activity parentAct = getActivity();
                    if (parentAct != null) {
                        ((GreetingsActivity) parentAct).toggleSpeaker();
                    }
                }
            }
        });
    }

    private void showData() {
        mTxtName.setText(mGreeting.getName());

        // The initial icon follows AudioHelper's current speaker state, and the labels follow the
        // player, so a reused player shows its current position.
        enableSpeaker(AudioHelper.getInstance().isSpeakerOn());
        updateProgress(mMediaRecorderPlayer.getCurrentDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
    }

    private void toggleRecord() {
        if (mMediaRecorderPlayer.isRecording()) {
            mMediaRecorderPlayer.stopRecording();
            // The flags are set and persisted before updateSaveButton, so the activity's check
            // runs after the stored greeting has changed.
            mGreeting.setHasGreetingsFlag(false);
            mGreeting.setIsDirty(true);
            mGreetingsRepo.update(mGreeting);
            updateSaveButton();
        } else {
            // start recording
            mMediaRecorderPlayer.startRecording(MediaRecorder.OutputFormat.AMR_NB, getFilePath(), mGreeting.getMaxDurationMs(getActivity()));
            // While recording, the activity's set-as-greeting control is forced off and
            // unselected.
            updateSaveButton(false, false);
        }
        // Labels and controls are refreshed after either branch so they match the new player
        // state.
        updateProgress(mMediaRecorderPlayer.getCurrentDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
        showState(mMediaRecorderPlayer.getState());
    }

    private void togglePlay() {
        if (mMediaRecorderPlayer.isPlaying()) {
            // The solo stream is held only while playback runs and is released on pause,
            // completion and destroy.
            AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            mMediaRecorderPlayer.pausePlaying();
        } else {
            AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
            // A paused player resumes from its position; otherwise playback starts from 0 ms.
            if (mMediaRecorderPlayer.isPaused()) {
                mMediaRecorderPlayer.resumePlaying();
            } else {
                mMediaRecorderPlayer.startPlaying(0);
            }
        }
        showState(mMediaRecorderPlayer.getState());
    }

    private void updateTitle() {
        if (!isDetached()) {
            GreetingsActivity greetingsAct = (GreetingsActivity) getActivity();
            greetingsAct.updateTitle(mGreeting.getName());
        }
    }

    public String getTitle() {
        return mGreeting.getName();
    }

    private void loadData(Greeting greeting) {
        // Audio is loaded only when the greeting has an AMR file; otherwise nothing is loaded into
        // the player.
        if (greeting.hasAmrFile(getActivity())) {
            mMediaRecorderPlayer.loadAudioFile(greeting.getAmrFile(getActivity()), AudioManager.STREAM_VOICE_CALL);
        }
    }

    private void showState(MediaRecorderPlayer.State state) {
        DebugLogger.getInstance().log(TAG, state.toString());
        // RECORDING disables play, IDLE disables seeking, and states that set no icon keep the one
        // already shown; states not listed change nothing.
        switch (state) {
            case IDLE:
                mImgPlayPause.setEnabled(true);
                mImgRec.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mSeek.setEnabled(false);
                break;
            case RECORDING:
                mImgPlayPause.setEnabled(false);
                mImgRec.setEnabled(true);
                mImgRec.setImageResource(R.drawable.btn_record_stop_selector);
                mSeek.setEnabled(false);
                break;
            case PLAYING:
                mImgPlayPause.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_pause_selector_large);
                mImgRec.setEnabled(true);
                mSeek.setEnabled(true);
                break;
            case PLAY_READY:
                mSeek.setEnabled(true);
                mImgRec.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgPlayPause.setEnabled(true);
                break;
            case PAUSED:
                mImgPlayPause.setEnabled(true);
                mImgPlayPause.setImageResource(R.drawable.btn_play_selector_large);
                mImgRec.setImageResource(R.drawable.btn_record_selector);
                mImgRec.setEnabled(true);
                mSeek.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private String getFilePath() {
        // Builds the file path from the app files directory and the greeting's filename, giving an
        // empty string when detached.
        return (!isDetached()) ? getActivity().getFilesDir() + File.separator + mGreeting.getFilename() : "";
    }

    @Override
    public void onProgressUpdated(int progress, final long currentMs, final long totalMs) {
        if (!isDetached()) {
            Activity act = getActivity();
            if (act != null) {
                // Progress updates are posted with runOnUiThread before the labels are touched,
                // and are skipped when the fragment is detached or has no activity.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(currentMs, totalMs);
                    }
                });
            }
        }
    }

    private void updateProgress(long currentMs, long totalMs) {
        mTxtProgress.setText(timeToString(currentMs));
        mTxtTotalDuration.setText(timeToString(totalMs));
    }

    private String timeToString(long time) {
        // Whole seconds, truncated: 2999 ms gives "1s" is wrong, it gives "2s", and 999 ms gives
        // "0s".
        return (int) (time / 1000L) + "s";
    }

    @Override
    public void onDestroy() {
        // Releases the recorder, the player and the solo stream it holds while playing; the
        // fragment is unusable afterwards.
        if (mMediaRecorderPlayer.isPlaying()) {
            AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
        }
        mMediaRecorderPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Solo is released first, even when detached, because playback has ended.
        AudioHelper.getInstance().setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
        if (!isDetached()) {
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both labels show the total, for example "12s" of "12s", because playback
                        // reached the end.
                        updateProgress(mMediaRecorderPlayer.getTotalDurationMs(), mMediaRecorderPlayer.getTotalDurationMs());
                        showState(mMediaRecorderPlayer.getState());
                        updateSaveButton();
                    }
                });
            }
        }
    }

    public Greeting getGreeting() {
        // Reloads by id and replaces the cached object, so callers see the latest stored name and
        // flags.
        mGreeting = mGreetingsRepo.findById(mGreeting.getId());
        return mGreeting;
    }

    public void stop() {
        // Stops through the toggles, so solo release, persistence and UI refresh happen just as
        // they would on a button press.
        if (mMediaRecorderPlayer.isPlaying()) {
            togglePlay();
        }
        if (mMediaRecorderPlayer.isRecording()) {
            toggleRecord();
        }
    }

    public void enableSpeaker(Boolean value) {
        if (value) {
            mBtnSpeaker.setImageResource(R.drawable.btn_speaker_selector_on);
        } else {
            mBtnSpeaker.setImageResource(R.drawable.btn_speaker_selector_off);
        }
    }

    public void updateSaveButton() {
        // Asks the activity to re-evaluate its save control for the current fragment.
        if (!isDetached()) {
            Activity act = getActivity();
            if (act != null)
            {
                GreetingsActivity greetingsActivity=(GreetingsActivity) act;
                greetingsActivity.checkCurrentFragment();
            }
        }
    }

    public void updateSaveButton(Boolean forcevalue, Boolean isSelected) {
        // Sets the activity's set-as-greeting control to the given enabled and selected values
        // directly, instead of going through checkCurrentFragment.
        if (!isDetached()) {
            Activity act = getActivity();
            if (act != null)
            {
               GreetingsActivity greetingsActivity=(GreetingsActivity) act;
               greetingsActivity.enableSetAsGreeting(forcevalue,isSelected);
            }
        }
    }
}
