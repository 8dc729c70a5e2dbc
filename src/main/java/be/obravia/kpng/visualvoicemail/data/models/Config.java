/*
 * Mutable settings holder: strings default to empty, password lengths to 4, other numbers to 0.
 */
package be.obravia.kpng.visualvoicemail.data.models;

public class Config {

	public String mServer = "";
	public String mTui = "";
	public String mDn = "";
	public Integer mIpt = 0;
	public String mU = "";
	public String mPw = "";
	public int mPwMaxLength = 4;
	public int mPwMinLength = 4;
	public int mGreetingsLength = 0;
	public int mVsLength = 0;

}
