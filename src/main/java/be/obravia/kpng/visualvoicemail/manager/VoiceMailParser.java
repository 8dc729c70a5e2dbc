/*
 * Runs IMAP-style command exchanges over a shared PrintWriter/BufferedReader pair to sync
 * voicemails: UID searches list message ids, header and FLAGS fetches fill in fields of existing
 * VoiceMail objects, and a body fetch saves a Base64 audio part under an app-named folder in
 * public Downloads. Each method writes one command per message, waits for the reader, then reads
 * reply lines until a completion line or until the reader stops reporting ready. Because every
 * call shares the one stream, each method tries to consume its whole reply so the next command's
 * reply starts cleanly. The single instance and its date formatter are shared by all callers.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.calls.BaseCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.core.util.ISO8601Date;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VoiceMailParser {
	private static final String TAG = "obravia_vvm";
	/**
	 * Created on the first getInstance call and returned to every later caller.
	 */
	private static VoiceMailParser mInstance = null;
	/**
	 * The US locale makes English day and month names parse on any device locale; the pattern
	 * expects a full weekday name, day, short month, year, time and a numeric zone offset.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	private VoiceMailParser() {
		// private constructor
	}

	public static VoiceMailParser getInstance() {
		if (VoiceMailParser.mInstance == null) {
			VoiceMailParser.mInstance = new VoiceMailParser();
		}
		return VoiceMailParser.mInstance;
	}

	/**
	 * Changes the given VoiceMail objects in place and returns the same list. The inner loop reads
	 * one message's header reply until the completion line, and only then moves on to the next
	 * message.
	 */
	public List<VoiceMail> updateDurationAndDate(List<VoiceMail> voiceMailList, PrintWriter out,
			BufferedReader in) throws IOException {
		VoiceMail vm;
		String line;
		String sender;
		String value;
		Date resultdate;

		// advance to the next voicemail only once its header fetch has completed
		for (int cnt = 0; cnt < voiceMailList.size();) {
			DebugLogger.getInstance().log(TAG, "Fetching Header");
			vm = voiceMailList.get(cnt);
			out.println("05 UID FETCH "+vm.getId()+" BODY.PEEK[HEADER]");
			BaseCall.blockingSleepUntilReadyOrTimeout(in);
			// Discards the first reply line, which opens the fetch, before header lines are
			// examined.
			in.readLine();
			while(true) {
				line = in.readLine();
				DebugLogger.getInstance().log(TAG, line);

				// Only the first branch whose text matches handles a line. For example,
				// "Content-Duration: 42" sets the duration to 42 and is never tested for "Date" or
				// "From".
				if (line.contains("Content-Duration")) {
					vm.setDuration(Integer.parseInt(line.split(":")[1].trim()));
				} else if (line.contains("Date")) {
					DebugLogger.getInstance().log(TAG, vm.getId());
					try {
						// The offset 5 skips "Date:". Control characters such as a trailing
						// carriage return are removed before parsing. A parse failure is only
						// logged and leaves the earlier date unchanged.
						String strDate = line.substring(5, line.length()).trim().replaceAll("\\p{Cntrl}", "");
						resultdate = mDateFormat.parse(strDate);
						vm.setDate(new ISO8601Date(resultdate.getTime()));
					} catch (ParseException ex) {
						DebugLogger.getInstance().log(TAG, ex.getMessage());
					}
				} else if (line.contains("From")) {
					DebugLogger.getInstance().log(TAG, line);
					// Keeps only the text between the first and second colon. For example, "From:
					// 123" gives "123".
					sender = line.split(":")[1].trim();
					vm.setFromWho(sender);
				} else if (line.contains("X-Content")) {
					vm.setDuration(Integer.parseInt(line.split(":")[1].trim()));
				} else if (line.contains("Message-Context")) {
					value = line.split(":")[1].trim();
					// Only a "fax-message" value, in any letter case, marks the message as a PDF.
					// Other values leave the flag unchanged.
					if (value.equalsIgnoreCase("fax-message")) {
						vm.setIsPdf(true);
					}
				}
				// This is the only place the message counter advances.
				if (line.contains("OK FETCH completed")) {
					cnt++;
					break;
				}
				if (in.ready()) {
					BaseCall.isReadyDelayed(in);
				}
			}
		}

		return voiceMailList;
	}

	/**
	 * Returns only UIDs strictly greater than from, although the search range n:* includes n
	 * itself. For example, with from 10 and the reply "* SEARCH 10 11 12", the result is [11, 12].
	 * Lines are read only while the reader reports ready.
	 */
	public List<Long> getUIDsFrom(PrintWriter out, BufferedReader in, Long from) throws IOException {
	
		List<Long> uidOutput = new ArrayList<Long>();
		DebugLogger.getInstance().log(TAG, "Fetching UIDs");
		DebugLogger.getInstance().log(TAG, "04 UID SEARCH "+from+":* ALL");
		out.println("04 UID SEARCH "+from+":* ALL");

		BaseCall.blockingSleepUntilReadyOrTimeout(in);
		String line;
		String[] splittedUids;
		Long UID;
		
		List<String> rawUids = new ArrayList<String>();
		
		while (BaseCall.isReadyDelayed(in)) {
			line = in.readLine();
			DebugLogger.getInstance().log(TAG, line);
			line = line.trim();
			if (line.startsWith("*")) {
				splittedUids = line.split(" ");
				// skip the "*" and "SEARCH" tokens
				for (int i = 2; i < splittedUids.length; i++) {
					String split = splittedUids[i];
					try {
						 // A token that is not numeric is logged and skipped, and parsing
						 // continues with the next token.
						 UID = Long.parseLong(split);
						 if (UID > from) {
							 uidOutput.add(UID);
						 }
					} catch (Exception e) {
						DebugLogger.getInstance().log(TAG, "Failed to parse UID from " + line);
					}
				}
			}
		}
		
		return uidOutput;
	}

	/**
	 * Returns the UID tokens as unparsed strings. The result is null if no "* SEARCH" line arrives
	 * before the completion line. A search line with no ids gives an empty list, and a later
	 * search line replaces an earlier one.
	 */
	public List<String> getAllUids(PrintWriter out, BufferedReader in) throws IOException {
		VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		List<Long> uidDatabase = repo.getAllUids();
	
		List<String> uidOutput = null;
		DebugLogger.getInstance().log(TAG, "Fetching UIDs");
		DebugLogger.getInstance().log(TAG, "04 UID SEARCH ALL");
		out.println("04 UID SEARCH ALL");

		BaseCall.blockingSleepUntilReadyOrTimeout(in, 3200);
		String line;
		String[] splittedUids;
		
		while (true) {
			line = in.readLine();
			DebugLogger.getInstance().log(TAG, line);
			line = line.trim();
			if (line.startsWith("*") && line.contains("* SEARCH")) {
				uidOutput = new ArrayList<String>();
				splittedUids = line.split(" ");
				// skip the "*" and "SEARCH" tokens
				for (int i = 2; i < splittedUids.length; i++) {
					String split = splittedUids[i];
					try {
						 uidOutput.add(split);
					} catch (Exception e) {
						DebugLogger.getInstance().log(TAG, "Failed to parse UID from " + line);
					}
				}
			}
			
			if (line.contains("OK SEARCH completed")) {
				DebugLogger.getInstance().log(TAG, "Done with getting all UIDS");
				break;
			}
			
			BaseCall.isReadyDelayed(in);

		}
		return uidOutput;
	}

	/**
	 * Server flags are applied on top of the values stored in the local database for each message.
	 * As a result, a fetch can only clear "new" (Seen) or set "deleted" (Deleted), never undo
	 * local state. Messages already marked deleted are skipped without sending a command.
	 */
	public List<VoiceMail> updateFlags(List<VoiceMail> voiceMailList, PrintWriter out,
			BufferedReader in) throws IOException {
		String line = "";
		VoiceMail voicemail;
		VoiceMail latestVoiceMail;
		String strFlag;
		VoiceMailRepo voiceMailRepo = (VoiceMailRepo) DatabaseManager
				.getInstance().getRepository(VoiceMail.class);
		for (int i = 0; i < voiceMailList.size(); i++) {
			voicemail = voiceMailList.get(i);
			if (!voicemail.isDeleted()) { // Not updating flags of voicemails
											// marked as deleted
				DebugLogger.getInstance().log(TAG, "Fetching flags");
				out.println("05 UID FETCH " + voicemail.getId() + " FLAGS");

				BaseCall.blockingSleepUntilReadyOrTimeout(in);
				while (BaseCall.isReadyDelayed(in)) {
					line = in.readLine();
					DebugLogger.getInstance().log(TAG, line);
					// Runs for each reply line and copies the stored new and deleted states into
					// the in-memory object before the server flags are applied.
					latestVoiceMail = voiceMailRepo.findById(voicemail.getId());
					if (latestVoiceMail != null) {
						voicemail.setNew(latestVoiceMail.isNew());
						voicemail.setDeleted(latestVoiceMail.isDeleted());
					}
					if (line.startsWith("*")) {
						// The offset 8 skips " FLAGS (", and the last two characters "))" are
						// dropped. For example, "* 3 FETCH (UID 7 FLAGS (\Seen))" gives "\Seen".
						strFlag = line.substring(line.lastIndexOf(" FLAGS (") + 8, line.length()-2);
						if (!"".equalsIgnoreCase(strFlag)) {
							// A message that is both seen and deleted gets both marks.
							if (strFlag.contains("Seen")) {
								voicemail.setNew(false);
							}
							if (strFlag.contains("Deleted")) {
								voicemail.setDeleted(true);
							}
						}
					}
					// Drains the rest of this message's reply, usually the tagged completion line,
					// so the next fetch starts on fresh output.
					while (BaseCall.isReadyDelayed(in)) {
						in.readLine();
					}

					DebugLogger.getInstance().log(TAG, line);
				}
			} else {
				DebugLogger.getInstance().log(TAG, "Not updating flags for a deleted voicemail");
			}
		}
	
		DebugLogger.getInstance().log(TAG, "flags should be done");
	
		// A final drain consumes any reply lines still waiting after all messages are processed.
		while (BaseCall.isReadyDelayed(in)) {
			in.readLine();
			DebugLogger.getInstance().log(TAG, line);
		}
		DebugLogger.getInstance().log(TAG, "flags done");
	
		return voiceMailList;
	}

	/**
	 * Returns true if the file already exists or was fully written, and false otherwise. Delimiter
	 * lines in the fetched body are counted. At the second one, the part headers are read up to
	 * the blank line, and the data is saved only if their Content-Description id matches the
	 * message id.
	 */
	public Boolean downloadAmr(Context ctx, VoiceMail vm, PrintWriter out, BufferedReader in) throws IOException {

		String parsedAmrId = "";
		
		String appName = ctx.getString(ctx.getApplicationInfo().labelRes);
		File amrFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + appName, vm.getFileName(ctx));

		// If the directory structure doesn't exist, create it
		File dirs = amrFile.getParentFile();
		if (dirs != null && !dirs.exists()) {
			if (!dirs.mkdirs()) { 
				throw new IOException("Cannot create dir " + dirs.getAbsolutePath()); 
			}
		}
		
		Boolean writtenAmr = false;
		if (!amrFile.exists()) {
		
			DebugLogger.getInstance().log(TAG, "Downloading amr for " + vm.getId());
			int lineCount = 0;
			String line;
			// Used as the delimiter until a line containing "boundary" supplies the real one.
			String boundary = "-----------------";
			out.println("5 UID FETCH "+vm.getId()+" BODY[TEXT]");
			BaseCall.blockingSleepUntilReadyOrTimeout(in);
			in.readLine();
	
			while (BaseCall.isReadyDelayed(in)) {
				line = in.readLine();
				DebugLogger.getInstance().log(TAG, line);
				if (line.contains("boundary")) {
					// Skips 'boundary="' (10 characters) and drops the closing quote; a delimiter
					// line is two dashes and that value.
					boundary = "--" + line.substring(line.indexOf("boundary") + 10, line.length() - 1);
				}
				// Only a line made of the bare delimiter counts. A closing "--x--" leaves "--"
				// after removal and is not counted.
				if(onlyContains(line, boundary)) {
					lineCount++;
				}
				if (lineCount==2) {
					// found amr
					while (!TextUtils.isEmpty(line.trim())) {
						if (line.startsWith("Content-Description")) {
							parsedAmrId = parseAmrIdFromContentDescription(line);
							LogcatHelper.get().d(TAG, "Parsed Amr Id = " + parsedAmrId);
						}
						line = in.readLine();
					}
	
					// On a match, the counter moves past 2 so this block runs only once. On a
					// mismatch, the rest of the reply is drained and false is returned.
					if (parsedAmrId.equals(vm.getId())) {
						LogcatHelper.get().d(TAG, "Header is correct for requested amr.");
						writtenAmr = saveBase64Stream(ctx, vm.getFileName(ctx), in, boundary);
	
						if (!writtenAmr) {
							LogcatHelper.get().d(TAG, "Something went wrong partially saving the amr, delete it.");
							// The saver reports false after a partial write, so the file left at
							// the voicemail's location is removed.
							File voicemailFile = new File(vm.getFileLocation(ctx));
							if (voicemailFile.exists()) {
								LogcatHelper.get().d(TAG, "Deleting incomplete amr file.");
								voicemailFile.delete();
							}
						}
	
						lineCount++;
					} else {
						LogcatHelper.get().d(TAG, "Header  NOT is correct for requested amr !!!!! Abort parsed amr id: " + parsedAmrId);
						while (BaseCall.isReadyDelayed(in)) {
							line = in.readLine();
						}
					}
					
				}
			}
		} else {
			DebugLogger.getInstance().log(TAG, vm.getId() + ".amr already exists");
			writtenAmr = true;
		}
		
		return writtenAmr;
	}

	/**
	 * Takes the text from the first space, splits it on "_", and returns the middle piece only
	 * when there are exactly three pieces; otherwise it returns "". For example,
	 * "Content-Description: a_42_b" gives "42".
	 */
	private String parseAmrIdFromContentDescription(String contentDescription) {
		String result = "";
		String substring = contentDescription.substring(contentDescription.indexOf(" "));
		String[] splitted = substring.split("_");
		if (splitted.length == 3) {
			result = splitted[1];
		}
		return result;
	}

	/**
	 * True only when input contains the token and nothing but whitespace remains after removing
	 * every occurrence. For example, with token "--b", "--b" gives true and "--b--" gives false.
	 */
	private Boolean onlyContains(String input, String contains) {
		Boolean result = false;

		if (input.contains(contains)) {
			// if the string is present, strip it out
			String other = input.replace(contains, "").trim();
			result = TextUtils.isEmpty(other);
		}

		return result;
	}

	/**
	 * Writes to the same Downloads/app-label folder that downloadAmr checks. The reader must be
	 * positioned just after the part headers.
	 */
	private Boolean saveBase64Stream(Context ctx, String filename, BufferedReader reader, String boundary) {
		Boolean result = false;
		FileOutputStream fOut = null;
		try {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + ctx.getString(ctx.getApplicationInfo().labelRes), filename);
			fOut = new FileOutputStream(file);

			String line = reader.readLine();
			DebugLogger.getInstance().log(TAG + "_amr", line);
			while (line != null) {
				// A blank line or a delimiter line (the closing one too) ends the Base64 body;
				// whatever is left in the reply is drained so the stream stays in step.
				if (!TextUtils.isEmpty(line.trim()) && !line.trim().startsWith(boundary)) {
					// Each line is decoded on its own and its bytes are appended to the file.
					fOut.write(Base64.decode(line, Base64.DEFAULT));
					line = reader.readLine();
				} else {
					// Found last line, ignore everthing that comes after.
					while (BaseCall.isReadyDelayed(reader)) {
						line = reader.readLine();
					}
					break;
				}
			}

			fOut.flush();
			fOut.close();
			// Reached only if no IOException occurred, so any read, decode-write or open failure
			// leaves the result false.
			result = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null) {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e) { }
		}

		return result;
	}
}
