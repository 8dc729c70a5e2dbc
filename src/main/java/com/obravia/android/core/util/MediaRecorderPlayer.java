/*
 * Records microphone audio to a file with one MediaRecorder and plays files back with one
 * MediaPlayer. It tracks a public State plus a separate recorder flag that isRecording reads.
 * While recording or playing, one background poller samples elapsed and total time every 30 ms,
 * raises an attached SeekBar on the UI thread and informs a progress listener; otherwise it waits
 * until startTracking wakes it. startRecording and startPlaying write to the seek bar, so
 * setSeekBar comes first. A recording's file is remembered, so startPlaying from IDLE plays it
 * back.
 */
package com.obravia.android.core.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.SeekBar;

import com.obravia.android.core.helper2.LogcatHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class MediaRecorderPlayer implements MediaRecorder.OnInfoListener {

    /**
     * PLAY_READY follows a successful load and PAUSED follows pausePlaying. Completion, stops and
     * failed loads return to IDLE.
     */
    public enum State {
        IDLE,
        RECORDING,
        PLAYING,
        PLAY_READY,
        PAUSED
    }
    
    /**
     * isRecording reads this rather than State, so stopPlaying setting State to IDLE does not hide
     * a running recording.
     */
    private enum RecorderState 
    {
    	IDLE,
    	RECORDING
    }

    /**
     * Reported by loadAudioFile to the error listener.
     */
    public enum Error {
        FILE_NOT_FOUND,
        IO
    }

    public interface ErrorListener {
        public void onError(Error error);
    }

    public interface ProgressUpdateListener {
        public void onProgressUpdated(int prg, long msCur, long msTotal);
    }

    public interface RecordStateListener {
    }
    
    private String TAG = "obravia_media";

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private ProgressUpdateListener mProgressUpdateListener;
    private RecordStateListener mRecordStateListener;
    private MediaPlayer.OnSeekCompleteListener mSeekCompletedListener;
    private MediaPlayer.OnCompletionListener mOnCompleteListener;
    private ErrorListener mErrorListener;
    private File mPlayFile;
    private Activity mAct;
    private Thread mPollThread;
    private SeekBar mSeek;
    /**
     * Wall-clock start of the current recording, used for elapsed time.
     */
    private long mStartRecord;
    private State mCurrentState = State.IDLE; 
    private RecorderState mRecorderState = RecorderState.IDLE;
    /**
     * Recording limit in ms, used as the total and as the progress denominator while recording.
     */
    private int msMaxLength = 0;
    /**
     * True while the user drags the seek bar. The poller then stops pushing progress, and bar
     * changes seek the player instead.
     */
    private boolean mHideUpdateSeekBar = false;
    private int mOldProgress = -1;
    /**
     * Position that resumePlaying seeks to, set by pausePlaying and by user seeks.
     */
    private int mPausePosition = 0;
    /**
     * Duration of the last loaded file, kept as the total once State is IDLE, for example after
     * playback completes.
     */
    private long mPlayerTotalDurationComplete = 0;
    /**
     * Poll interval in ms, about 33 samples a second.
     */
    private static final int mediaPollerSleep = 30;

    public MediaRecorderPlayer(Activity pAct) {
        mAct = pAct;
        mRecorder = new MediaRecorder();
        mPlayer = new MediaPlayer();
        loadListeners();
    }

    private void loadListeners() {
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer pMediaPlayer) {
                fireOnSeekCompleteListener(pMediaPlayer);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer pMediaPlayer) {
				 // Only a PLAYING player goes to IDLE and notifies. The poller then parks, because
				 // State is neither RECORDING nor PLAYING.
				 if(mCurrentState == State.PLAYING) {
					 mCurrentState = State.IDLE;
					 fireCompletedListener(pMediaPlayer);		                
		         }
			}
		});

        // Stops the recording on any info event, such as reaching the max duration, until
        // startRecording installs this object's own empty onInfo in its place.
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {			
			@Override
			public void onInfo(MediaRecorder pMediaRecorder, int pWhat, int pExtra) {				
				stopRecording();
			}
		});
        // A recorder error also ends the recording and resets the recorder.
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			
			@Override
			public void onError(MediaRecorder pMediaRecorder, int pWhat, int pExtra) {
				stopRecording();
			}
		});
    }

    public State getState() {
        return mCurrentState;
    }

    /**
     * Stops before releasing because neither object may be used after release; the poller is
     * ended too.
     */
    public void destroy() {
        stopPlaying();
        stopRecording();
        // Cleared before the interrupt so the woken poller sees null and leaves its loop.
        mAct = null;
        if (mPollThread != null)
            mPollThread.interrupt();
        mPlayer.release();
        mRecorder.release();
        mRecordStateListener = null;
        mSeekCompletedListener = null;
        mOnCompleteListener = null;
        mProgressUpdateListener = null;
        mErrorListener = null;
    }

    /**
     * Returns true only once the recorder has started. pMaxLengthMS bounds the recording in ms and
     * also drives progress.
     */
    public Boolean startRecording(int pOutputType, String pOutputFile, int pMaxLengthMS) {    	
    	// Only the recorder is stopped here, so State stays as stopRecording leaves it. Any state
    	// other than PLAY_READY, IDLE or PAUSED is refused with false.
    	if(isPlaying() || isRecording())
    		stopRecording();
    	
    	// we interrupted somebody recording file!
    	
    	if(mCurrentState != State.PLAY_READY && mCurrentState != State.IDLE && mCurrentState != State.PAUSED) {
    		LogcatHelper.get().d(TAG, "Can't record, not idle: " + mCurrentState.name());
    		return false;
    	}
    	
    	msMaxLength = pMaxLengthMS;
        Boolean result = false;
        // Reset returns the recorder to its initial state. Source, format, file and encoder are
        // then set in the order MediaRecorder requires before prepare.
        mRecorder.reset();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(pOutputType);
        mRecorder.setOutputFile(pOutputFile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setOnInfoListener(this);
        try {
            mRecorder.setMaxDuration(pMaxLengthMS);
            mRecorder.prepare();        
            // Remembered so that a later startPlaying from IDLE loads this recording.
            mPlayFile = new File(pOutputFile);
            mRecorder.start();
            mOldProgress = -1;
            mStartRecord = System.currentTimeMillis();
            mRecorderState = RecorderState.RECORDING;
            mCurrentState = State.RECORDING;
            mSeek.setProgress(0);         
            startTracking();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int pWhat, int pExtra) {
    }

    public void setSeekBar(SeekBar pSeek) {
        mSeek = pSeek;
        mSeek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar pSeekBar, int progress, boolean fromUser) {
                // Only seeks during a user drag on loaded audio; progress set by the poller is ignored.
                if (mHideUpdateSeekBar && (isPlaying() || isPaused() || mCurrentState == State.PLAY_READY)) {
                	// progress is in %
                	
                	// compute ms
                	int seekMs = (int) (mPlayer.getDuration() / (float) mSeek.getMax() * pSeekBar.getProgress());
                    mPlayer.seekTo(seekMs);
                    
                    // Stored so a paused file resumes from the dragged spot.
                    mPausePosition = seekMs;                    
                    fireProgressUpdatedListener(getProgress(), getCurrentDurationMs(), getTotalDurationMs());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar pSeekBar) {
                mHideUpdateSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar pSeekBar) {
                mHideUpdateSeekBar = false;
            }
        });
    }

    /**
     * Loads synchronously with prepare and sets State to PLAY_READY on success. A null or missing
     * file, or any load error, leaves both states IDLE and returns false.
     */
    public Boolean loadAudioFile(File pPlayFile, int pStreamType) {
        boolean success = false;
                        
        if (pPlayFile != null && pPlayFile.exists()) {
        	// A playing file is stopped before the player is reset for the new one.
        	if(isPlaying())
        		stopPlaying();
        	
            try {
                FileInputStream fis = new FileInputStream(pPlayFile);                
                mPlayer.reset();                
                mPlayer.setDataSource(fis.getFD());                
                mPlayer.setAudioStreamType(pStreamType);                
                mPlayer.prepare();                                
                mPlayFile = pPlayFile; 
                
                mCurrentState = State.PLAY_READY;
                mRecorderState = RecorderState.IDLE;
                
                mPlayerTotalDurationComplete = mPlayer.getDuration();
                success = true;
            } catch (FileNotFoundException e) {
                LogcatHelper.get().d(TAG, e.getMessage());
                fireErrorListener(Error.FILE_NOT_FOUND);
            } catch (IOException e) {
                LogcatHelper.get().d(TAG, e.getMessage());
                fireErrorListener(Error.IO);
            }
        }
        if (success) 
            return true;
        mRecorderState = RecorderState.IDLE;
        mCurrentState = State.IDLE;        
        return false;
    }
    
    /**
     * Playing or paused reads the player's position. Recording gives elapsed wall-clock ms, such
     * as 1500 if it started 1.5 s ago. Other states give 0.
     */
    public long getCurrentDurationMs() {
    	if(isPlaying())
    		return mPlayer.getCurrentPosition();
    	if(isRecording())
    		return System.currentTimeMillis() - mStartRecord;
    	if(isPaused())
    		return mPlayer.getCurrentPosition();
    	return 0;
    }
    
    /**
     * While recording, the total is the configured limit, so progress measures time against it.
     * While idle, it is the last loaded file's duration, or 0 if none was loaded.
     */
    public long getTotalDurationMs() {
    	if(isPlaying())
    		return mPlayer.getDuration();
    	if(isRecording())
    		return msMaxLength;
    	if(mCurrentState == State.PLAY_READY)
    		return mPlayer.getDuration();
    	if(isPaused())
    		return mPlayer.getDuration();
    	
    	return mPlayerTotalDurationComplete;
    }

    public void stopPlaying() {
    	// Only a started or paused player may be stopped; one never loaded, or whose load failed,
    	// would throw.
    	if (isPlaying() || isPaused())
    		mPlayer.stop();            
        // Set even when nothing played, so a PLAY_READY file is loaded again by the next
        // startPlaying.
        mCurrentState = State.IDLE;
    }
    
    /**
     * No state check is made here; the position is kept for resumePlaying.
     */
    public void pausePlaying() {
    	mPlayer.pause();
        mPausePosition = mPlayer.getCurrentPosition();           
        mCurrentState = State.PAUSED; 
    }
    
    public void resumePlaying() {
    	// Seeks first so playback continues from the pause or the last user seek, then wakes the
    	// poller.
    	mPlayer.seekTo(mPausePosition);
        mPlayer.start();
        mCurrentState = State.PLAYING;
        startTracking();
    }

    /**
     * Stops any recording and playback, reloads the remembered file when State is IDLE, and starts
     * only from PLAY_READY. From PAUSED nothing starts, so resumePlaying is the path there.
     */
    public void startPlaying(int pAudioStream) {
    	if(isRecording())
    		stopRecording();
    	
        if (isPlaying()) {
            stopPlaying();
        }
                
        if(mCurrentState == State.IDLE) {
        	// not ready to play
        	// init
        	loadAudioFile(mPlayFile, pAudioStream);
        }
        
        if(!isRecording() && (mCurrentState == State.PLAY_READY)) {
        	// we not recording and are ready to play
        	mOldProgress = -1;
            mSeek.setProgress(0);
            mPlayer.start();
            mCurrentState = State.PLAYING;
            startTracking();
        }
    }

    public void stopRecording() {        
    	try {
    		// States change only when stop returns normally; a throw is logged and leaves them as
    		// they were.
    		mRecorder.stop();
    		mCurrentState = State.IDLE;
    		mRecorderState = RecorderState.IDLE;
    		
    		LogcatHelper.get().d(TAG, "Stopped recording");
    	} catch(Exception ex) {
    		LogcatHelper.get().d(TAG, ex.getMessage());
    	}    	
    	
    	// Reset runs either way, so the recorder is ready for the next configuration.
    	mRecorder.reset();        
    }

    public Boolean isPlaying() {
        return mPlayer.isPlaying();
    }
    
    public Boolean isPaused() {
    	return mCurrentState == State.PAUSED;
    }

    public Boolean isRecording() {
        return (mRecorderState == RecorderState.RECORDING) ? true : false;
    }
    
    /* Progress Stuff */
    private void startTracking() {
        // There is one poller per instance. The first call starts it, and later calls wake it if
        // it is waiting.
        if (mPollThread == null) {
            mPollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // destroy clears mAct and interrupts the poller, which ends the loop.
                    while(mAct != null) {
                    	long cur = getCurrentDurationMs();
                    	long total = getTotalDurationMs();
                    	final int prg = getProgress();
                    	
                    	// Nothing is shown when both times are 0, for example when idle with no
                    	// file loaded.
                    	if (cur == 0 && total == 0) {
                            //Empty track
                        } else {
                            // Skipped during a user drag so the poller does not fight the finger.
                            // Only RECORDING and PLAYING push progress.
                            if (!mHideUpdateSeekBar) {
                            	if(mCurrentState == State.RECORDING || mCurrentState == State.PLAYING) {
                            		mAct.runOnUiThread(new Runnable() {									
    									@Override
    									public void run() {
    										// The bar is only ever raised here, never lowered.
    										if(prg > mSeek.getProgress())
    		                                    mSeek.setProgress(prg);								
    									}
    								});
                            		// Called on the poller thread, not the UI thread.
                            		fireProgressUpdatedListener(prg, cur, total);
                            	}
                            }
                        }

                        try {
                            // Here we refresh the progress in our media player.
                            Thread.sleep(mediaPollerSleep);
                        } catch (InterruptedException e) {
                            //do nothing
                        }

                        // Outside recording and playing the poller blocks until startTracking
                        // notifies it or destroy interrupts it.
                        if (mAct != null && (mCurrentState != State.RECORDING && mCurrentState != State.PLAYING)) {
                            try {
                                // Waits on the thread object itself, the same monitor that
                                // startTracking notifies.
                                synchronized (mPollThread) {
                                    mPollThread.wait();
                                }
                            } catch (InterruptedException e) {
                            	// ignore
                            }
                        }
                    }
                }
            });

            mPollThread.start();
        } else {
            synchronized (mPollThread) {
                // notifyAll only reaches a thread already in wait. A sleeping poller rechecks
                // State by itself when it wakes.
                if (mPollThread.getState() == Thread.State.WAITING) {
                    mPollThread.notifyAll();
                }
            }
        }
    }

    private void updateSeekBar() {
        if (mSeek != null )
            mSeek.setProgress(getProgress());
    }

    /**
     * Percent of current over total, so 3000 of 12000 ms gives 25. Recording uses elapsed time
     * over the limit, and other states give 0.
     */
    private int getProgress() {
        int prg = 0;
        // percent
        if (isPlaying()) {
            prg = (int) ((mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100);
        } else if (isRecording()) {
            prg = (int) ((getCurrentDurationMs() / (float) msMaxLength) * 100);
        } else if(isPaused()) {
        	prg = (int) ((mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100);
        }
        return prg;
    }

    /* Progress Stuff end */
    private void fireOnSeekCompleteListener(MediaPlayer pMP) {
        if (mSeekCompletedListener != null) {
            mSeekCompletedListener.onSeekComplete(pMP);
        }
    }

    private void fireCompletedListener(MediaPlayer pMP) {
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onCompletion(pMP);
        }
    }

    private void fireErrorListener(Error pError) {
        if (mErrorListener != null) {
            mErrorListener.onError(pError);
        }
    }

    private void fireProgressUpdatedListener(int pPrg, long pCur, long pTotal) {
    	// Ends a recording that reached its limit, such as 10010 ms elapsed of 10000, and reports
    	// completion with the player object as the argument.
    	if(pCur >= pTotal && isRecording()) {
    		stopRecording();
    		fireCompletedListener(mPlayer);
    	}
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onProgressUpdated(pPrg, pCur, pTotal);
        }
    }
    
    public void setSeekCompletedListener(MediaPlayer.OnSeekCompleteListener pListener) {
        mSeekCompletedListener = pListener;
    }

    public void setOnCompleteListener(MediaPlayer.OnCompletionListener pListener) {
        mOnCompleteListener = pListener;
    }

    public void setProgressUpdateListener(ProgressUpdateListener pProgressUpdateListener) {
        mProgressUpdateListener = pProgressUpdateListener;
    }
 }
