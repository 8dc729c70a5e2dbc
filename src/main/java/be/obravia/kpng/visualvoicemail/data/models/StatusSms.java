/*
 * Holds the fields of a parsed STATUS message, filled field by field by VVMSms.parseStatusSms.
 * Numeric fields start at 0 and strings at empty, so a key missing from the message leaves that
 * default in place. The enum fields stay null until their key appears. The two static helpers turn
 * the raw subscriber status letter and the numeric return code into enum values.
 */
package be.obravia.kpng.visualvoicemail.data.models;

public class StatusSms extends VVMSms {

	public static enum SubscriberStatus {
		SUBSCRIBER_NEW, SUBSCRIBER_READY, SUBSCRIBER_PROV, SUBSCRIBER_UNKNOWN, SUBSCRIBER_BLOCKED;
	}

	public static enum ReturnCode {
		SUCCESS, SYSTEM_ERROR, SUBSCRIBER_ERROR, MAILBOX_UNKNOWN, VVM_NOT_ACTIVATED, VVM_NOT_PROVISIONED, VVM_CLIENT_UNKNOWN, VVM_MAILBOX_NOT_INIT;
	}

	/**
	 * Raw numeric return code, kept next to mReturnCode because unknown codes still keep their
	 * number here while mReturnCode stays null.
	 */
	public int mRc = 0;
	public String mRs = "";
	public String mSrv = "";
	public String mTui = "";
	public String mDn = "";
	public ReturnCode mReturnCode;
	public Integer mIpt = 0;
	private int mSpt = 0;
	public SubscriberStatus mSubscriberStatus;
	public String mU = "";
	public String mPw = "";
	private String mLang = "";
	public int mG_len = 0;
	public int mVs_len = 0;
	public int mPw_min_length = 0;
	public int mPw_max_length = 0;
	private String mSmtp_u = "";
	private String mSmtp_pw = "";
	private String mPm = "N";
	private String mGm = "N";

	public StatusSms() {
		super(Type.STATUS);
	}

	/**
	 * Strips quotes and whitespace and upper-cases the value before matching, so "\"r\"" becomes
	 * "R" and maps to SUBSCRIBER_READY; any letter other than N, R, P, U or B returns null.
	 */
	public static SubscriberStatus parseSubscriperStatus(String st) {

		st = st.replace("\"", "").trim().toUpperCase();
		SubscriberStatus status = null;

		if (st.equals("N")) {
			status = SubscriberStatus.SUBSCRIBER_NEW;
		} else if (st.equals("R")) {
			status = SubscriberStatus.SUBSCRIBER_READY;
		} else if (st.equals("P")) {
			status = SubscriberStatus.SUBSCRIBER_PROV;
		} else if (st.equals("U")) {
			status = SubscriberStatus.SUBSCRIBER_UNKNOWN;
		} else if (st.equals("B")) {
			status = SubscriberStatus.SUBSCRIBER_BLOCKED;
		}

		return status;

	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric input, which the caller's catch
	 * turns into a null message; numbers outside 0 to 7 leave the result null.
	 */
	public static ReturnCode parseReturnCode(String rc) {
		ReturnCode code = null;

		switch (Integer.parseInt(rc)) {
		case 0:
			code = ReturnCode.SUCCESS;
			break;
		case 1:
			code = ReturnCode.SYSTEM_ERROR;
			break;
		case 2:
			code = ReturnCode.SUBSCRIBER_ERROR;
			break;
		case 3:
			code = ReturnCode.MAILBOX_UNKNOWN;
			break;
		case 4:
			code = ReturnCode.VVM_NOT_ACTIVATED;
			break;
		case 5:
			code = ReturnCode.VVM_NOT_PROVISIONED;
			break;
		case 6:
			code = ReturnCode.VVM_CLIENT_UNKNOWN;
			break;
		case 7:
			code = ReturnCode.VVM_MAILBOX_NOT_INIT;
			break;
		}

		return code;
	}

}
