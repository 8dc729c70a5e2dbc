/*
 * Holds the fields of a parsed SYNC message, filled by VVMSms.parseSyncSms. Its static helpers
 * turn the event name, the message type letter and the date text into typed values. The event and
 * type helpers fall back to defaults instead of failing.
 */
package be.obravia.kpng.visualvoicemail.data.models;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncSMS extends VVMSms {

	public static enum Event {
		NEW_MESSAGE, MAILBOX_UPDATE, GREETINGS_UPDATE;
	}

	public static enum Type {
		VOICE, VIDEO, FAX, INFOTAINMENT, ECC;
	}

	private String mEv = "";
	public String mId = "";
	public int mC = 0;
	private String mT = "";
	public String mS = "";
	private String mDt = "";
	public Integer mL = 0;
	public Event mEvent;
	public Type mType;
	public Date mDate;

	public SyncSMS() {
		super(VVMSms.Type.SYNC);
	}

	/**
	 * Exact, case-sensitive match; any unrecognised name, for example "XX", falls back to
	 * NEW_MESSAGE instead of null.
	 */
	public static Event parseEvent(String name) {
		if (name.equals("NM"))
			return Event.NEW_MESSAGE;
		else if (name.equals("MBU"))
			return Event.MAILBOX_UPDATE;
		else if (name.equals("GU"))
			return Event.GREETINGS_UPDATE;
		else
			return Event.NEW_MESSAGE;
	}

	/**
	 * Matches single lowercase letters only, so "V" or any other letter falls back to VOICE.
	 */
	public static Type parseType(String type) {
		if (type.equals("v"))
			return Type.VOICE;
		if (type.equals("o"))
			return Type.VIDEO;
		if (type.equals("f"))
			return Type.FAX;
		if (type.equals("i"))
			return Type.INFOTAINMENT;
		if (type.equals("e"))
			return Type.ECC;
		else
			return Type.VOICE;
	}

	public static Date parseDate(String date) {
		SimpleDateFormat sdf;

		// The pattern expects two spaces before the zone, e.g. "12/03/2014 14:05  +0100"; a new
		// SimpleDateFormat is built per call.
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm  Z", Locale.US);
		// Preset to the current time, so a value that fails to parse returns "now" after logging,
		// never null.
		Date pd = new Date();
		try {
			pd = sdf.parse(date);

		} catch (ParseException e1) {
			DebugLogger.getInstance().log("example_vvm", "failed to parse date for sync; " + date);
		}

		return pd;
	}

}
