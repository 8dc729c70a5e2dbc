package be.obravia.kpng.visualvoicemail.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.data.AmrContentProvider;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that shares voicemails
 */
public class ShareManager {
    private static ShareManager mInstance;
    /**
     * Static, so each new ShareManager replaces the context for all instances; getShareUri and
     * copyAmrToSharefolder read it for the file name, so an instance must have been built before
     * they are called.
     */
    private static Context mContext;
    /**
     * Minute-precision date pattern for shared file names; it is static because the static copy
     * helper uses it.
     */
    private static SimpleDateFormat mDateFormatShareUri = new SimpleDateFormat("yyyyMMdd_HHmm");
    private SimpleDateFormat mDateformat = new SimpleDateFormat("EEEE dd MM yyyy - HH:mm");

    /**
     * Reset when a share starts its downloads, so each share counts only its own.
     */
    private int amrsDownloaded = 0;

    public ShareManager(Context context) {
        mContext = context;
    }

    public interface AmrsDownloadedListener {
        public void onAmrDownloaded(Boolean success);
    }

    /**
     * Returns true when every voicemail is already saved and the chooser has been opened
     * synchronously; returns false when downloads were started, in which case the share happens
     * later from the listener callback.
     */
    public Boolean shareVoiceMails(Activity act, List<String> voicemailIds, AmrsDownloadedListener listener) {
        final VoiceMailRepo mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);

        List<VoiceMail> voicemailsToDownload = new ArrayList<VoiceMail>();
        final List<String> mVoiceMailIdsCopy = new ArrayList<String>();
        VoiceMail voicemail;
        for(String id : voicemailIds) {
            voicemail = mVoiceMailRepo.findById(id);

            // Only files not really saved on the device are downloaded, but every id is kept so
            // the share covers the whole selection.
            if (!voicemail.isReallySaved(act)) {
                voicemailsToDownload.add(voicemail);
            }

            mVoiceMailIdsCopy.add(voicemail.getId());
        }

        if (voicemailsToDownload.size() == 0) {
            shareSavedVoiceMails(act, mVoiceMailIdsCopy);
            return true;
        } else {
            downloadAmrs(act, voicemailsToDownload, mVoiceMailIdsCopy, listener);
        }
        return false;
    }

    /**
     * The background thread only queues one API call per voicemail; completions arrive through
     * each AmrDownloadListener, which counts them against the list size.
     */
    private void downloadAmrs(final Activity act, final List<VoiceMail> voicemailsToDownload, final List<String> voicemailIds, final AmrsDownloadedListener listener) {
        amrsDownloaded = 0;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                for(VoiceMail voicemail : voicemailsToDownload) {
                    DownloadAmr amrCall = new DownloadAmr();
                    amrCall.addListener(new AmrDownloadListener() {
                        @Override
                        public void onAmrDownload(VoiceMail voicemail, Boolean success) {
                            // Failures are counted too: with two downloads where the first fails
                            // and the second succeeds, the listener gets false, then true, and the
                            // share starts. With a null listener the count still rises but nothing
                            // is shared.
                            amrsDownloaded++;
                            if(listener == null) return;
                            if (!success) {
                                listener.onAmrDownloaded(false);
                            } else if (amrsDownloaded == voicemailsToDownload.size()) {
                                listener.onAmrDownloaded(true);
                                shareSavedVoiceMails(act, voicemailIds);
                            }
                        }
                    });

                    amrCall.setVoiceMail(voicemail);
                    ApiManager.getInstance(mContext).makeCall(amrCall);
                }
                // The result is not used; onPostExecute only calls super.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.execute();
    }

    private void shareSavedVoiceMails(Activity act, List<String> voicemailIds) {
        final VoiceMailRepo mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
        Uri shareUri = null;
        Intent shareIntent = null;
        String textOriginMsisdn = "";

        // Ids that no longer resolve are skipped, and the origin number in the body ends up as
        // that of the last voicemail found.
        if (voicemailIds.size() > 1) { // share multiples
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            List<Uri> uris = new ArrayList<Uri>();
            VoiceMail voicemail;
            for (String id : voicemailIds) {
                voicemail = mVoiceMailRepo.findById(id);

                if (voicemail != null) {
                    shareUri = getShareUri(mContext, voicemail);

                    uris.add(shareUri);
                    textOriginMsisdn = PhoneUtils.formatNumber(voicemail.getFromWho());
                }

            }

            // The cast holds because uris was created as an ArrayList.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);

        } else { // share single
            VoiceMail voicemail = mVoiceMailRepo.findById(voicemailIds.get(0));
            shareUri = getShareUri(mContext, voicemail);

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            textOriginMsisdn = PhoneUtils.formatNumber(voicemail.getFromWho());
        }

        // Body placeholders: "[Originating MSISDN]" becomes the formatted caller number and "%s"
        // becomes the share URL string.
        shareIntent.setType("text/html");

        String body = mContext.getString(R.string.share_mail_body);
        body = body.replace("[Originating MSISDN]", textOriginMsisdn);
        body = body.replace("%s", mContext.getString(R.string.url_share));

        shareIntent.putExtra(Intent.EXTRA_TEXT, body);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject(voicemailIds));


        // act starts the chooser, so it is carried through the asynchronous download path to here.
        act.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.share_title)));
    }

    public static Uri getShareUri(Context context, VoiceMail voicemail) {
        String path = copyAmrToSharefolder(context, voicemail);

        ContactManager.ContactLookup lookup = ContactManager.getInstance(context).getNamePhotoForPhoneNumber(voicemail.getFromWho());

        String strUri = "content://" + AmrContentProvider.getAUTHORITY(context) + "/"+ mDateFormatShareUri.format(voicemail.getRealDate()) + "_" + (lookup.isKnown? lookup.name : voicemail.getFromWho()) + "-" + voicemail.getFileName(mContext);
        if(path == null) {
            // When the copy fails, it falls back to the downloaded file's path.
            strUri = "file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + context.getString(context.getApplicationInfo().labelRes) + "/" + voicemail.getFileName(context);
        } else {
            strUri = "file://" + path;
        }
        
        Uri shareUri = Uri.parse(strUri);

        return shareUri;
    }


    private static String copyAmrToSharefolder(Context context, VoiceMail voicemail){
        String targetPath = null;

        try {
            ContactManager.ContactLookup lookup = ContactManager.getInstance(context).getNamePhotoForPhoneNumber(voicemail.getFromWho());

            File sourceLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" +context.getString(context.getApplicationInfo().labelRes) + "/" + voicemail.getId() + (voicemail.isPdf() ? ".pdf" : ".amr"));
            targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" +context.getString(context.getApplicationInfo().labelRes) + "/sharing/" + mDateFormatShareUri.format(voicemail.getRealDate()) + "_" + (lookup.isKnown? lookup.name : voicemail.getFromWho()) + "-" + voicemail.getFileName(mContext);
            File targetLocation = new File(targetPath);

            // The parent may be missing on the first share; mkdirs creates the whole chain, and a
            // false result becomes an IOException so the method returns null.
            File p = targetLocation.getParentFile();
            // create the directory
            if (p != null && !p.exists()) {
                if (!p.mkdirs())
                    throw new IOException("Cannot create dir " + p.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from InputStream to OutputStream
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, ending the loop; each pass writes only the bytes
            // actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            targetPath = null;
        }
        return targetPath;
    }

    /**
     * Delete folder
     * @param fileOrDirectory
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a non-empty directory; the last delete
        // removes the folder itself.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Builds two lines: the contact name when known, else the formatted number, then the date in
     * the long format.
     */
    private String generateVoiceMailInfo(VoiceMail voicemail) {
        String output = "";

        ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voicemail.getFromWho());

        if (lookup.isKnown) {
            output += lookup.name + "\n";
        } else {
            output += PhoneUtils.formatNumber(voicemail.getFromWho()) + "\n";
        }

        output += mDateformat.format(voicemail.getRealDate()) + "\n";

        return output;
    }

    /**
     * One id gives the subject template with "XXX" replaced by sender and date, or with them
     * appended after a space when the template has no "XXX"; several ids give a fixed subject; an
     * empty list or an unknown single id gives an empty string.
     */
    private String generateSubject(List<String> voicemailIds) {
        if (voicemailIds.size() == 1) {
            VoiceMail voicemail = ((VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class)).findById(voicemailIds.get(0));

            if (voicemail != null) {
                ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voicemail.getFromWho());

                String subject = mContext.getString(R.string.share_subject_single);
                String senderInfo = lookup.isKnown ? lookup.name : PhoneUtils.formatNumber(voicemail.getFromWho());
                senderInfo += " " + mDateformat.format(voicemail.getRealDate());

                return (subject.contains("XXX") ? subject.replace("XXX", senderInfo) : subject + " " + senderInfo);
            }
        } else if (voicemailIds.size() > 1) {
            return mContext.getString(R.string.share_subject_multiple);
        }

        return "";
    }

    /**
     * Get Uri list of logfiles
     *
     * @param context
     * @return URI list of logfiles
     */
    public static List<Uri> getLogUri(Context context) {
        // One file URI per log location, in the logger's order.
        String[] fileLocations = DebugLogger.getInstance().getLogFileLocations();

        List<Uri> uris = new ArrayList<Uri>(fileLocations.length);
        for(int i = 0; i < fileLocations.length; i++) {
            uris.add(Uri.fromFile(new File(fileLocations[i])));
        }

        return uris;
    }
}
