/*
 * Backs up voicemail audio files and their metadata to a folder on external storage, and restores
 * them from it. backupVoiceMails opens a JSON array in the meta file and hands each id to
 * addToMeta. addToMeta either copies the local .amr file at once, or downloads it first and copies
 * it in the download callback. Each outcome adds the id to the success or failed list and calls
 * fireResultListener. fireResultListener closes the array and reports DONE once success plus
 * failed equals the number of selected ids. importVoiceMails reads the same array back, copying
 * audio into the app's files directory and adding records the repository does not hold yet.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.os.Environment;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.AmrDownloadListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.helper2.DeviceHelper;
import com.obravia.android.core.util.Storage;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BackupManager {

    private static final String TAG = "obravia_vvm";
    /**
     * Ids whose backup finished, in the success or failed list; compared with mBackupIds to tell
     * when the whole backup is complete.
     */
    private List<String> mSuccessIds;
    private List<String> mFailedIds;
    private List<String> mBackupIds;
    private static BackupManager mInstance = null;
    private Context mContext;
    private VoiceMailRepo mVoiceMailRepo;
    private BackupResultListener mResultListener;
    private Gson mGson;
    /**
     * Kept as a field because download callbacks write to it after backupVoiceMails has returned;
     * fireResultListener ends the array and closes it.
     */
    private JsonWriter mMetaWriter;

    /**
     * mBackupIds stays null until backupVoiceMails runs, so getTotalItemsSize and getSelectedIds
     * depend on that call having happened first.
     */
    public BackupManager(Context iContext) {
        mContext = iContext;
        mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
        mGson = new Gson();
        mFailedIds = new ArrayList<String>();
        mSuccessIds = new ArrayList<String>();
    }

    public enum BackupResult {
        NO_SDCARD,
        UNKNOWN,
        UPDATE,
        DONE
    }

    public interface BackupResultListener {
        void onBackupInfoUpdated(BackupResult iResult);
    }

    /**
     * Returns how many voicemails were added. Example: an index of three entries, where one is
     * already in the database and one has no .amr file beside it, returns 1. Any exception stops
     * reading, and the count reached so far is returned.
     */
    public int importVoiceMails() {
        int mImportCount = 0;
        try {
            File backupDir = getBackupDirectory(mContext);
            File meta = new File(backupDir, getMetaFileName());
            // With no meta file there is nothing to import, and 0 is returned.
            if (meta.exists()) {
                FileInputStream stream = new FileInputStream(meta);
                JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                List<VoiceMail> backupVoiceMails = new ArrayList<VoiceMail>();
                reader.beginArray();
                while (reader.hasNext()) {
                    VoiceMail vm = mGson.fromJson(reader, VoiceMail.class);
                    if (vm != null) {
                        if(!mVoiceMailRepo.hasVoiceMail(vm.getId())) {
                            File amrFile = new File(backupDir, vm.getId() + ".amr");
                            if(amrFile.exists()) {
                                // The audio is copied before the record is added, so a failed copy
                                // leaves no database entry without its file.
                                if(Storage.copyFile(backupDir.getAbsolutePath() + "/", mContext.getFilesDir().getAbsolutePath() + "/", vm.getId() + ".amr")) {
                                    mVoiceMailRepo.add(vm);
                                    mImportCount++;
                                } else {
                                    DebugLogger.getInstance().log(TAG, "Failed to copy amr data to local files.");
                                }
                            } else {
                                DebugLogger.getInstance().log(TAG, "Voicemail is in index, but no amr file found.");
                            }
                        } else {
                            DebugLogger.getInstance().log(TAG, "We already have voicemail: " + vm.getId() + " in our db.");
                        }
                    } else {
                        DebugLogger.getInstance().log(TAG, "Voicemail could not be parsed from gson");
                    }
                }
                reader.endArray();
                reader.close();
            }
        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return mImportCount;
    }

    /**
     * Results arrive through the listener and may come after this method returns, because missing
     * audio is downloaded asynchronously.
     */
    public void backupVoiceMails(List<String> iIds) {
        boolean available = Storage.isExternalStoragWriteAble();
        // Stored before the storage check so the completion count compares against this list.
        mBackupIds = iIds;
        
        if(!available) {
            fireResultListener(BackupResult.NO_SDCARD);
            return;
        }

        File backupDir = getBackupDirectory(mContext);
        File meta = new File(backupDir, getMetaFileName());

        if(!backupDir.exists()) {
            backupDir.mkdir();
        }

        try {
            // A failure here is only logged; if the file still cannot be opened below, UNKNOWN is
            // reported.
            meta.createNewFile();
        } catch (IOException e) {
            DebugLogger.getInstance().log(TAG, e.getMessage());
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(meta);
            mMetaWriter = new JsonWriter(new OutputStreamWriter(outputStream));
            mMetaWriter.setIndent("  ");
            mMetaWriter.beginArray();
            for (String id : iIds) {
                VoiceMail vm = mVoiceMailRepo.findById(id);
                // Copies from the folder holding the voicemail's local file into the backup
                // folder, under the name id plus ".amr".
                addToMeta(vm, mMetaWriter, new File(vm.getFileLocation(mContext)).getParent()+"/", backupDir.getAbsolutePath()+"/", vm.getId()+".amr");
            }
            // An empty list makes no addToMeta call, so UPDATE is fired here; since 0 equals 0 +
            // 0, fireResultListener then closes the array and reports DONE.
            if(iIds.isEmpty()) {
                fireResultListener(BackupResult.UPDATE);
            }
        } catch (FileNotFoundException e) {
            fireResultListener(BackupResult.UNKNOWN);
        } catch (IOException e) {
            fireResultListener(BackupResult.UNKNOWN);
            try {
                mMetaWriter.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Puts the id into exactly one of the success or failed lists and fires UPDATE, either at once
     * or after the download callback. The return value is always true.
     */
    private Boolean addToMeta(final VoiceMail vm, final JsonWriter outputWriter, final String inputPath, final String outputPath, final String filename) {
        if(vm.isReallySaved(mContext)) {
            if(Storage.copyFile(inputPath, outputPath, filename)) {
                vm.setNew(false);
                // The record is written into the array only after its audio copy succeeded, so the
                // meta file lists only voicemails that have a backup file.
                mGson.toJson(vm, VoiceMail.class, outputWriter);
                mSuccessIds.add(vm.getId());
            } else {
                DebugLogger.getInstance().log(TAG, "Failed to copy amr file to backup dir");
                mFailedIds.add(vm.getId());
            }
            fireResultListener(BackupResult.UPDATE);
        } else {
            DownloadAmr downloadAmrCall = new DownloadAmr();
            downloadAmrCall.setVoiceMail(vm);
            downloadAmrCall.addListener(new AmrDownloadListener() {
                @Override
                public void onAmrDownload(VoiceMail iVoiceMail, Boolean iDownloaded) {
                    // A failed download still counts as a failure, so the total can reach the
                    // number of selected ids.
                    if(iDownloaded) {
                        if(Storage.copyFile(inputPath, outputPath, filename)) {
                            mGson.toJson(iVoiceMail, VoiceMail.class, outputWriter);
                            mSuccessIds.add(iVoiceMail.getId());
                        } else {
                            DebugLogger.getInstance().log(TAG, "Failed to copy amr file to backup dir");
                            mFailedIds.add(iVoiceMail.getId());
                        }
                    } else {
                        mFailedIds.add(iVoiceMail.getId());
                    }
                    fireResultListener(BackupResult.UPDATE);
                }
            });
            
            ApiManager.getInstance(mContext).makeCall(downloadAmrCall);
        }
        return true;
    }

    /**
     * Forwards the result, then checks for completion. Example: with 3 selected ids, after 2
     * successes and 1 failure, 3 == 2 + 1, so the array is ended, the writer closed and DONE sent.
     */
    private void fireResultListener(BackupResult iResult) {
        if(mResultListener != null) {
            mResultListener.onBackupInfoUpdated(iResult);
        }
        if(mMetaWriter != null && getTotalItemsSize() == (getFailedItemsSize() + getSuccessItemsSize())) {
            try {
                mMetaWriter.endArray();
                mMetaWriter.close();
            } catch (IOException e) { }
            if(mResultListener != null) {
                mResultListener.onBackupInfoUpdated(BackupResult.DONE);
            }
        }
    }

    public void setResultListener(BackupResultListener iResultListener) {
        mResultListener = iResultListener;
    }

    public int getFailedItemsSize() {
        return mFailedIds.size();
    }

    public int getSuccessItemsSize() {
        return mSuccessIds.size();
    }
    
    public int getTotalItemsSize() {
        return mBackupIds.size();
    }

    public List<String> getSelectedIds() {
        return mBackupIds;
    }

    /**
     * The backup folder is the external storage root plus the package name.
     */
    static public File getBackupDirectory(Context iContext) {
        File dir = Environment.getExternalStorageDirectory();
        File backupDir = new File(dir + "/" + iContext.getPackageName() + "/");
        return backupDir;
    }

    static public File getMetaFile(Context iContext) {
        return new File(getBackupDirectory(iContext), getMetaFileName());
    }

    static public File getBackupFile(Context iContext, VoiceMail iVoiceMail) {
        File backupDir = getBackupDirectory(iContext);
        return new File(backupDir, iVoiceMail.getId()+".amr");
    }

    /**
     * The meta file is named after DeviceHelper's getImsi value, so importVoiceMails only finds a
     * backup made under the same value.
     */
    static private String getMetaFileName() {
        return DeviceHelper.get().getImsi();
    }

}
