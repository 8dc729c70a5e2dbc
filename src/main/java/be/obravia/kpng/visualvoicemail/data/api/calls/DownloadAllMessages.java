/*
 * Fully syncs the local voicemail store with the server. It fetches the server's UID list, creates
 * hidden entries for UIDs not yet stored, and loads duration and date for them and for any stored
 * entries still missing those values. It then loads flags, writes everything, removes entries that
 * are no longer on the server, and, if auto-download is on with a data connection, downloads the
 * audio that is not yet saved. Results go out per message through the AMR listeners and overall
 * through the FinishedListener. Repository update listeners fire on every exit.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import com.obravia.android.core.helper2.network.NetworkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadAllMessages extends BaseCall {

    /**
     * Listeners are kept in order without duplicates and get one callback for each download
     * attempt.
     */
    private List<AmrDownloadListener> mAmrDownloadListeners = new ArrayList<AmrDownloadListener>();

    /**
     * Receives exactly one onFinish call for each run or onNotCalled, unless an exception other
     * than IOException escapes.
     */
    private FinishedListener mFinishedListener;

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        VoiceMailRepo mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getInstance()
                .getRepository(VoiceMail.class);
        try {
            // Only becomes true inside the auto-download branch. When auto-download is off or
            // there is no data connection, the call returns FAILURE and onFinish(false) even if
            // the sync itself worked.
            boolean allAmrsDownloadedSuccessfully = false;
            // Get only the new Voicemails
            List<VoiceMail> newVoiceMails = new ArrayList<VoiceMail>();
            // Local entries: the list is extended below with the new ones and is used for every
            // later pass.
            List<VoiceMail> allVoiceMails = mVoiceMailRepo.findAll();
            // Queries the server over the same session. A null result means the UID search failed,
            // and the whole sync is cancelled.
            List<String> allVoiceMailIds = VoiceMailParser.getInstance().getAllUids(output, input);
            List<String> newVoiceMailIds = new ArrayList<String>();
            if (allVoiceMailIds != null) {
                for (int i = 0; i < allVoiceMailIds.size(); i++) {
                    String id = allVoiceMailIds.get(i);
                    // A UID already in the repository is left to the corrupt-entry and flag passes
                    // below.
                    if (!mVoiceMailRepo.hasVoiceMail(allVoiceMailIds.get(i))) {
                        newVoiceMailIds.add(id);
                        VoiceMail voicemail = new VoiceMail();
                        voicemail.setId(id);
                        // New entries start hidden. Visibility is not changed anywhere in this
                        // method.
                        voicemail.setIsVisible(false);
                        newVoiceMails.add(voicemail);
                    }

                }

                // Update the duration and date from ALL new voicemails
                VoiceMailParser.getInstance().updateDurationAndDate(newVoiceMails, output, input);
                // then create a list with ALL voicemails
                for (VoiceMail voicemail : newVoiceMails) {
                    allVoiceMails.add(voicemail);
                }
                // get the corrupt ones
                VoiceMailParser.getInstance().updateDurationAndDate(
                        getCorruptVoicemails(allVoiceMails), output, input);

                // Then update all the flags
                VoiceMailParser.getInstance().updateFlags(allVoiceMails, output, input);

                // And update all the voicemails in the database
                for (int i = 0; i < allVoiceMails.size(); i++) {
                    mVoiceMailRepo.addOrUpdate(allVoiceMails.get(i));
                }

                // Delete non-existant
                for (VoiceMail voicemail : allVoiceMails) {
                    if (!allVoiceMailIds.contains(voicemail.getId())) {
                        mVoiceMailRepo.deleteById(voicemail.getId());
                    }
                }

                // Then download the Amr if auto-downloading is enabled
                if (SettingsManager.getInstance(applicationContext).isAutoDownloading()
                        && NetworkHelper.get().hasDataConnection()) {
                    allAmrsDownloadedSuccessfully = true;
                    for (int i = 0; i < allVoiceMails.size(); i++) {
                        VoiceMail voiceMail = allVoiceMails.get(i);
                        // Skips audio that is already saved and entries marked deleted. Neither
                        // counts against the overall success flag.
                        if (!voiceMail.isReallySaved(applicationContext)) {
                            if (!voiceMail.isDeleted()) {
                                if (VoiceMailParser.getInstance().downloadAmr(applicationContext,
                                        voiceMail, output, input)) {
                                    fireAmrDownloadListeners(voiceMail, true);
                                }
                                else {
                                    // A single failed download makes the whole call return
                                    // FAILURE, though the remaining messages are still tried.
                                    allAmrsDownloadedSuccessfully = false;
                                    fireAmrDownloadListeners(voiceMail, false);
                                }
                            }
                        }
                        DebugLogger.getInstance().log(
                                "obravia_vvm",
                                (voiceMail.isReallySaved(applicationContext)) ? "VoiceMail has been saved"
                                        : "Voicemail has not been saved");
                    }
                }

                // AND now that everything else has been done, update all the
                // voicemails in the db as the download status should have been
                // set
                for (int i = 0; i < allVoiceMails.size(); i++) {
                    VoiceMail voiceMail = allVoiceMails.get(i);
                    mVoiceMailRepo.update(voiceMail);
                }

                fireFinishedListener(allAmrsDownloadedSuccessfully);

            }
            else {
                DebugLogger.getInstance().log("obravia_vvm_api",
                        "UID search didn't give a proper result, CANCEL !");
                fireFinishedListener(false);
            }
            return (allAmrsDownloadedSuccessfully) ? OmtpReturnCall.SUCCESS : OmtpReturnCall.FAILURE;
        }
        catch (IOException ex) {
            fireFinishedListener(false);
            throw ex;
        }
        finally {
            // Runs on success, on failure and on exceptions, so observers always refresh.
            mVoiceMailRepo.fireUpdateListeners();
        }

    }

    @Override
    public void onNotCalled(Context applicationContext) {
        // When the call is skipped, the finish listener still gets a failure.
        fireFinishedListener(false);
    }

    public void addAmrListener(AmrDownloadListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !mAmrDownloadListeners.contains(listener)) {
            this.mAmrDownloadListeners.add(listener);
        }
    }

    public void fireAmrDownloadListeners(VoiceMail voiceMail, boolean result) {
        for (AmrDownloadListener listener : mAmrDownloadListeners) {
            if (listener != null) {
                listener.onAmrDownload(voiceMail, result);
            }
        }
    }

    /**
     * An entry counts as corrupt if its duration is 0 or its date is missing or 0. For example, an
     * entry with a duration of 12 and a date value of 0 is re-fetched.
     */
    private List<VoiceMail> getCorruptVoicemails(List<VoiceMail> voiceMails) {
        List<VoiceMail> output = new ArrayList<VoiceMail>();
        for (VoiceMail voicemail : voiceMails) {
            if (voicemail.getDuration() == 0 || voicemail.getDate() == null
                    || voicemail.getDate().getValue() == 0) {
                output.add(voicemail);
            }
        }
        return output;
    }

    public List<AmrDownloadListener> getmAmrDownloadListeners() {
        // Returns the live list, so changes made by the caller affect later callbacks.
        return mAmrDownloadListeners;
    }

    public void setFinishedListener(FinishedListener finishedListener) {
        mFinishedListener = finishedListener;
    }

    private void fireFinishedListener(boolean result) {
        if (mFinishedListener != null) {
            mFinishedListener.onFinish(result);
        }
    }

    public interface FinishedListener {
        public void onFinish(boolean success);
    }

}
