/*
 * Syncs with the server after new mail arrives. It builds an entry for every UID the server lists,
 * fills in flags, duration and date, and stores them. When auto-download is on with a data
 * connection, it also downloads missing audio for those entries and for any stored incomplete
 * ones. It can then show a notification, preferring the voicemail set by setSyncVoiceMail, then
 * the last one downloaded, then the last entry in the list. Repository update listeners fire on
 * every exit.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.NotificationManagerWrapper;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;

import com.obravia.android.core.helper2.network.NetworkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DownloadNewMessages extends BaseCall {

    /**
     * If set, it is always the one shown in a notification, ahead of anything downloaded during
     * the run.
     */
    private VoiceMail mSyncVoiceMail;

    /**
     * Notifications are off unless setShowNotification(true) is called first.
     */
    private Boolean mShowNotification = false;

    private List<AmrDownloadListener> mAmrDownloadListeners = new ArrayList<AmrDownloadListener>();

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        VoiceMail savedDbVoiceMail = null;
        VoiceMailRepo voiceMailRepo = ((VoiceMailRepo) DatabaseManager.getInstance().getRepository(
                VoiceMail.class));
        try {
            // get a list of the UIDS on the nut
            List<VoiceMail> newVoiceMails = new ArrayList<VoiceMail>();
            // Every UID the server returns becomes an entry here, not only the ones that are new
            // to the local store.
            List<String> newUIDs = VoiceMailParser.getInstance().getAllUids(output, input);

            for (int i = 0; i < newUIDs.size(); i++) {
                // Each entry starts with only its id, so addOrUpdate below relies on the flags,
                // duration and date loaded from the server.
                VoiceMail voicemail = new VoiceMail();
                voicemail.setId(newUIDs.get(i));
                newVoiceMails.add(voicemail);
            }

            // Get the Status details
            VoiceMailParser.getInstance().updateFlags(newVoiceMails, output, input);

            // Get the duration and date of those VoiceMails
            VoiceMailParser.getInstance().updateDurationAndDate(newVoiceMails, output, input);

            // and save the messages

            for (int i = 0; i < newVoiceMails.size(); i++) {
                voiceMailRepo.addOrUpdate(newVoiceMails.get(i));
            }

            if (SettingsManager.getInstance(applicationContext).isAutoDownloading()
                    && NetworkHelper.get().hasDataConnection()) {
                List<VoiceMail> incompleteVoicemails = voiceMailRepo
                        .getIncompleteVoicemails(applicationContext);
                for (int i = 0; i < incompleteVoicemails.size(); i++) {
                    // Each incomplete entry is inserted at index 0, so they come first in reverse
                    // order. For example, incomplete [A, B] and server entries [X, Y] give [B, A,
                    // X, Y].
                    newVoiceMails.add(0, incompleteVoicemails.get(i));
                }

                for (int i = 0; i < newVoiceMails.size(); i++) {
                    VoiceMail voiceMail = newVoiceMails.get(i);
                    // Skips audio that is already saved and entries marked deleted.
                    if (!voiceMail.isReallySaved(applicationContext)) {
                        if (!voiceMail.isDeleted()) {
                            if (VoiceMailParser.getInstance().downloadAmr(applicationContext,
                                    voiceMail, output, input)) {
                                fireAmrDownloadListeners(voiceMail, true);
                                // Ends as the last entry whose download succeeded, in list order.
                                savedDbVoiceMail = voiceMail;
                            }
                            else {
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

            // Saves the download state for every entry in the list, including the incomplete ones
            // added at the front.
            for (int j = 0; j < newVoiceMails.size(); j++) {
                VoiceMail voiceMail = newVoiceMails.get(j);
                voiceMailRepo.update(voiceMail);
            }

            // if a notification is requested and there is an unread
            // voicemail, show a notification
            if (mShowNotification && voiceMailRepo.getNewVoicMailCount() > 0) {
                if (mSyncVoiceMail != null) {
                    NotificationManagerWrapper.getInstance(applicationContext).showNotification(
                            mSyncVoiceMail);
                }
                // if a voicemail was downloaded during sync, use the last
                // one that was saved
                else if (savedDbVoiceMail != null) {
                    NotificationManagerWrapper.getInstance(applicationContext).showNotification(
                            savedDbVoiceMail);
                }
                else if (newVoiceMails.size() > 0) {
                    // use the last voicemail in the list
                    NotificationManagerWrapper.getInstance(applicationContext).showNotification(
                            newVoiceMails.get(newVoiceMails.size() - 1));
                }
            }

            // Returns SUCCESS whenever no exception occurs, even if every download failed.
            // Download results are reported only through the AMR listeners.
            return OmtpReturnCall.SUCCESS;

        }
        finally {
            // Fires the repository update listeners on every exit, including exceptions.
            voiceMailRepo.fireUpdateListeners();
        }

    }

    @Override
    public void onNotCalled(Context applicationContext) {
        // When the call is skipped, the sync voicemail is still shown, without checking the
        // new-voicemail count.
        if (mShowNotification && mSyncVoiceMail != null) {
            NotificationManagerWrapper.getInstance(applicationContext).showNotification(
                    mSyncVoiceMail);
        }
        VoiceMailRepo voiceMailRepo = ((VoiceMailRepo) DatabaseManager.getInstance().getRepository(
                VoiceMail.class));
        // Observers are refreshed here too, as they are at the end of run.
        voiceMailRepo.fireUpdateListeners();
    }

    public void setShowNotification(Boolean value) {
        this.mShowNotification = value;
    }

    public void setSyncVoiceMail(VoiceMail value) {
        this.mSyncVoiceMail = value;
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

    public List<AmrDownloadListener> getmAmrDownloadListeners() {
        // Returns the live list, so changes made by the caller affect later callbacks.
        return mAmrDownloadListeners;
    }

}
