/*
 * Splits a visual voicemail SMS body into a STATUS or SYNC message. parse reads the prefix before
 * the first colon to choose the type, then hands the semicolon-separated key=value fields to
 * parseStatusSms or parseSyncSms. Each of these fills a new StatusSms or SyncSMS, whose
 * constructors pass the matching Type back into this base class. Any failure ends in a logged null
 * result.
 */
package be.obravia.kpng.visualvoicemail.data.models;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

public class VVMSms {

	private static final String TAG = "example_vvm_sms_parser";
	private Type mType;

	public static enum Type {
		STATUS, SYNC;
	}

	public VVMSms(Type type) {
		mType = type;
	}

	/**
	 * Returns null for null or empty input, for a prefix other than STATUS or SYNC, and for any
	 * exception thrown while parsing, e.g. a non-numeric rc value.
	 */
	public static VVMSms parse(String in, Context context) {

		try {

			if (in != null && !in.equals("")) {

				// For "STATUS:st=R;rc=0" this gives ["STATUS:st=R", "rc=0"]; the first field still
				// carries the type prefix.
				String[] allFields = in.split(";");

				// A single leading colon is dropped, so ":STATUS:st=R" is handled like
				// "STATUS:st=R".
				if (allFields[0].startsWith(":"))
					allFields[0] = allFields[0].substring(1, allFields[0].length());

				String[] meta = allFields[0].split(":");

				// The first field must split into exactly the type and its first key=value pair; a
				// first value with its own colon gives more parts and the message is rejected.
				if (meta.length == 2) {
					// Puts "st=R" back in place of "STATUS:st=R" so the first key pair is parsed
					// along with the rest.
					allFields[0] = meta[1];

					if (meta[0].equals("STATUS")) {
						return parseStatusSms(allFields);

					} else if (meta[0].equals("SYNC")) {
						return parseSyncSms(allFields);
					}
				}

			}
		} catch (Exception e) {
			DebugLogger.getInstance().log(TAG, "Unable to parse binary sms " + e.getMessage());
			return null;
		}

		DebugLogger.getInstance().log(TAG, "Unable to parse binary sms");
		return null;
	}

	/**
	 * Walks every field once; later occurrences of a key overwrite earlier ones, and unknown keys
	 * are ignored.
	 */
	private static StatusSms parseStatusSms(String[] contentValues) {
		StatusSms output = new StatusSms();

		for (int i = 0; i < contentValues.length; i++) {

			String[] keypair = contentValues[i].split("=");
			// Only fields that split into exactly two parts are used, so an empty value such as
			// "pw=" gives one part and is skipped.
			if (keypair.length == 2) {

				if (keypair[0].equals("st")) {
					output.mSubscriberStatus = StatusSms.parseSubscriperStatus(keypair[1]);
				} else if (keypair[0].equals("rc")) {
					output.mRc = Integer.parseInt(keypair[1]);
					output.mReturnCode = StatusSms.parseReturnCode(keypair[1]);
				} else if (keypair[0].equals("srv")) {
					// A value with a colon keeps the text after the first colon, e.g. "1:host"
					// gives "host"; "host:" splits to one part and keeps "host".
					if (keypair[1].contains(":")) {
						String parts[] = keypair[1].split(":");
						if (parts.length > 1) {
							output.mSrv = parts[1];
						} else {
							output.mSrv = parts[0];
						}
					} else {
						output.mSrv = keypair[1];
					}
				} else if (keypair[0].equals("tui")) {
					output.mTui = keypair[1];
				} else if (keypair[0].equals("dn")) {
					output.mDn = keypair[1];
				} else if (keypair[0].equals("tui")) {
					output.mTui = keypair[1];
				} else if (keypair[0].equals("ipt")) {
					output.mIpt = Integer.parseInt(keypair[1]);
				} else if (keypair[0].equals("u")) {
					output.mU = keypair[1];
				} else if (keypair[0].equals("pw")) {
					output.mPw = keypair[1];
				} else if (keypair[0].equals("pw_len")) {
					// Expects "min-max", e.g. "4-8" sets min 4 and max 8; any other shape leaves
					// both at 0.
					String[] parts = keypair[1].split("-");
					if (parts.length == 2) {
						output.mPw_min_length = Integer.parseInt(parts[0]);
						output.mPw_max_length = Integer.parseInt(parts[1]);
					}
				} else if (keypair[0].equals("g_len")) {
					output.mG_len = Integer.parseInt(keypair[1]);
				} else if (keypair[0].equals("vs_len")) {
					output.mVs_len = Integer.parseInt(keypair[1]);
				}
			}
		}

		return output;
	}

	/**
	 * Follows the same key=value rules as parseStatusSms; "dt" goes through SyncSMS.parseDate,
	 * which does not throw on bad dates.
	 */
	private static SyncSMS parseSyncSms(String[] contentValues) {
		SyncSMS output = new SyncSMS();
		for (int i = 0; i < contentValues.length; i++) {
			String[] keypair = contentValues[i].split("=");
			if (keypair.length == 2) {

				if (keypair[0].equals("ev")) {
					output.mEvent = SyncSMS.parseEvent(keypair[1]);
				} else if (keypair[0].equals("id")) {
					output.mId = keypair[1];
				} else if (keypair[0].equals("c")) {
					output.mC = Integer.parseInt(keypair[1]);
				} else if (keypair[0].equals("t")) {
					output.mType = SyncSMS.parseType(keypair[1]);
				} else if (keypair[0].equals("s")) {
					output.mS = keypair[1];
				} else if (keypair[0].equals("dt")) {
					output.mDate = SyncSMS.parseDate(keypair[1]);
				} else if (keypair[0].equals("l")) {
					output.mL = Integer.parseInt(keypair[1]);
				}
			}
		}
		return output;
	}
}
