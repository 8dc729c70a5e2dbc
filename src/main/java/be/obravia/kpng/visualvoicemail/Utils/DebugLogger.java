/*
 * Writes debug messages to a log4j root logger and to the LogcatHelper from the core helper
 * library. The root logger is configured for a size-limited file under the public Downloads
 * folder, with logcat output as well. A single lazily created instance takes its context from
 * HelperManager, and the file location methods rebuild the same path the configuration uses.
 * flushAllLogs forces buffered file appenders to write out, and requestLog calls it after
 * recording the SMS broadcast receivers installed on the device.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.obravia.android.core.helper2.HelperManager;
import com.obravia.android.core.helper2.LogcatHelper;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugLogger {
	private static final String LOG_FILENAME = "activity.log";
	/**
	 * 500*1024 is 512000 bytes; the log file rolls over beyond this size.
	 */
	private static final long	MAX_FILESIZE = 500*1024;

	private static DebugLogger mInstance;

	private Context mContext;
	private Logger mRootLogger;
	private final LogConfigurator	logConfigurator = new LogConfigurator();
	
	/**
	 * With a max backup size of 1, log4j keeps vvm_log plus one rolled file, vvm_log.1, which
	 * getLogFileLocations looks for. Any configure failure is swallowed, leaving the root logger
	 * as it was.
	 */
	private DebugLogger(Context context) {
		mContext = context;
		logConfigurator.setFileName(getLogFileLocation());
		logConfigurator.setRootLevel(Level.ALL);
		logConfigurator.setLevel("obravia_vvm", Level.ALL);
		logConfigurator.setMaxFileSize(MAX_FILESIZE);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setMaxBackupSize(1);
		try {
			logConfigurator.configure();
		} catch (Exception e) { }
		mRootLogger = Logger.getRootLogger();
	}
	
	/**
	 * Creates the instance on first use from HelperManager's context, so HelperManager must
	 * already hold a context by then.
	 */
	public static DebugLogger getInstance() {
		if (mInstance == null) {
	    	mInstance = new DebugLogger(HelperManager.getContext());
	    }
	    return mInstance;
	}
	
	public String getLogFileLocation() {
		// The path is Downloads/<application label>/vvm_log, with the app's label resource used as
		// the folder name.
		return	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator
				+ mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log";
	}

	/**
	 * Returns only the files that exist, so the result has zero, one or two paths, with the
	 * current log before the rolled backup.
	 */
	public String[] getLogFileLocations() {
		File	log0 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator
				+ mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log");
		File	log1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator
				+ mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log.1");

		List<String>	output = new ArrayList<>(2);
		if (log0.exists()) {
			output.add(log0.toString());
		}
		if (log1.exists()) {
			output.add(log1.toString());
		}

		return output.toArray(new String[output.size()]);
	}
	
	/**
	 * Logs each receiver registered for incoming SMS broadcasts with its priority, then flushes so
	 * the entries reach the file at once.
	 */
	public void requestLog() {
		log("obravia_vvm", "test");
		
		Intent	intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		
		List<ResolveInfo> lri = mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
		for(ResolveInfo ri : lri)
		{
			DebugLogger.getInstance().log("obravia_vvm", "Receiver name:" + ri.activityInfo.name + "; priority=" + ri.priority);
		}
		
		flushAllLogs();
	}
	
	/**
	 * An appender that already flushes immediately is skipped. For each other appender, immediate
	 * flush is switched on for one logged FLUSH line, which makes log4j write out what was
	 * buffered, and then switched off again.
	 */
	public static void flushAllLogs() {
		try {
			Set<FileAppender> flushedFileAppenders = new HashSet<>();
			Logger currentLogger = Logger.getRootLogger();
			Enumeration currentAppenders = currentLogger.getAllAppenders();
			while (currentAppenders.hasMoreElements()) {
				Object next = currentAppenders.nextElement();
				if (next instanceof FileAppender) {
					FileAppender fileAppender = (FileAppender) next;
					if (!(flushedFileAppenders.contains(fileAppender)
							|| fileAppender.getImmediateFlush())) {
						// The set ensures that an appender listed twice is flushed only once.
						flushedFileAppenders.add(fileAppender);
						fileAppender.setImmediateFlush(true);
						currentLogger.info("FLUSH");
						fileAppender.setImmediateFlush(false);
					}
				}
			}
		} catch (RuntimeException e) {
			// A runtime error during flushing is recorded as a log line instead of being
			// propagated.
			DebugLogger.getInstance().log("obravia_vvm", "Failed flushing logs");
		}
	}
	
	/**
	 * Append a log item
	 */
	public void log(String tag, String message) {
		// Failures from either logger are swallowed, so logging never throws to the caller.
		try {
			mRootLogger.debug(message);
		    LogcatHelper.get().d(tag, message);
		} catch (Exception e) { }
	}
}
