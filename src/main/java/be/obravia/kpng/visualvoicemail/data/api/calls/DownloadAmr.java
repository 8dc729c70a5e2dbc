/*
 * Downloads the audio of one voicemail, set beforehand with setVoiceMail. It saves that entry's
 * updated state to the repository and reports the result to its listeners. It returns SUCCESS or
 * FAILURE to match the download.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadAmr extends BaseCall {

    /**
     * Must be set before run; it is both the download target and the object passed to listeners.
     */
    private VoiceMail mVoicemail;

    /**
     * Kept in order and without duplicates by addListener.
     */
    private List<AmrDownloadListener> mListeners = new ArrayList<AmrDownloadListener>();

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        // Starts false, so if downloadAmr or the repository lookup throws, listeners are still
        // told the download failed.
        Boolean saved = false;
        try {
            VoiceMailRepo mVoicemailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB()
                    .getRepository(VoiceMail.class);
            saved = VoiceMailParser.getInstance().downloadAmr(applicationContext, mVoicemail,
                    output, input);
            // The entry is written back even when the download failed, which stores whatever state
            // downloadAmr left on it.
            mVoicemailRepo.update(mVoicemail);
            return (saved) ? OmtpReturnCall.SUCCESS : OmtpReturnCall.FAILURE;
        }
        finally {
            // Runs on every exit, so listeners always get exactly one callback for each run.
            fireListener(saved);
        }
    }

    @Override
    public void onNotCalled(Context applicationContext) {
    }

    public void setVoiceMail(VoiceMail voicemail) {
        this.mVoicemail = voicemail;
    }

    public void addListener(AmrDownloadListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            this.mListeners.add(listener);
        }
    }

    public void fireListener(Boolean value) {
        if (mListeners != null) {
            for (AmrDownloadListener listener : mListeners) {
                if (listener != null) {
                    listener.onAmrDownload(mVoicemail, value);
                }
            }
        }
    }

    public VoiceMail getmVoicemail() {
        return mVoicemail;
    }

    public List<AmrDownloadListener> getmListeners() {
        // Returns the live list, so changes made by the caller affect later callbacks.
        return mListeners;
    }

}
