/*
 * Holds a voicemail stored in the "VoiceMail" table under a string id and served by VoiceMailRepo.
 * Besides its columns (caller, ISO8601 date, duration, and the new, downloaded, deleted, saved,
 * dirty, undo, PDF and visibility flags), it derives a display number for the caller and a cached
 * java.util.Date. It also builds the path of its audio or PDF file under the public Downloads
 * folder, in a subfolder named after the app label. isReallySaved checks that path on disk, so it
 * does file I/O on each call.
 */
package be.obravia.kpng.visualvoicemail.data.database.model;

import android.content.Context;
import android.os.Environment;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.data.orm.annotation.Column;
import com.obravia.android.core.data.orm.annotation.Entity;
import com.obravia.android.core.data.orm.annotation.PrimaryKey;
import com.obravia.android.core.data.orm.annotation.Version;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.helper2.HelperManager;
import com.obravia.android.core.util.ISO8601Date;

import java.io.File;
import java.util.Date;

@Entity(name="VoiceMail", repositoryClass=VoiceMailRepo.class)
public class VoiceMail implements BaseEntity {	
	
	@PrimaryKey
	@Column
	private String id = "";
	
	@Override
	public String getId()
	{
		return this.id;
	}
	public void setId(String value)
	{
		this.id = value;
	}
	
	@Column
	private String FromWho = "";
	/**
	 * "Unknown" in any case, or an empty value, shows the localized private-number text. Otherwise
	 * the value must have at least two characters for the two substring calls.
	 */
	public String getFromWho() { 
		String realFromWho = "";
		if("Unknown".equalsIgnoreCase(FromWho) || "".equalsIgnoreCase(FromWho))
			realFromWho = HelperManager.getContext().getString(R.string.dashboard_user_private_number);
		else {
			realFromWho = FromWho;
			String firstDigit = realFromWho.substring(0, 1);
			String secondDigit = realFromWho.substring(1, 2);
			// A single leading zero becomes the +32 prefix, so "0471234567" gives "+32471234567";
			// a double zero becomes "+", so "0031201234" gives "+31201234".
			if(firstDigit.equals("0") && !secondDigit.equals("0"))
				realFromWho = "+32"+realFromWho.substring(1, realFromWho.length());
			else if(firstDigit.equals("0") && secondDigit.equals("0"))
				realFromWho = "+"+realFromWho.substring(2, realFromWho.length());
			
			realFromWho = realFromWho.replaceFirst("^0+(?!$)", ""); //Strip leading zeros
		}
		
		return realFromWho; }
	public void setFromWho(String value) { this.FromWho = value; }
	public String getLookupFromWho() {
		// Removes every run of zeros anywhere in the raw value, not only leading ones, so
		// "0470102030" becomes "47123".
		return FromWho.replaceAll("0+", "");
	}
	
	@Column
	private ISO8601Date Date;
	public ISO8601Date getDate() { return Date; }
	public void setDate(ISO8601Date value) {this.Date = value; }

	private Date mRealDate;
	/**
	 * The converted date is cached after the first success. If the stored date is null or
	 * conversion throws, the current time is returned and nothing is cached, so the next call
	 * tries again.
	 */
	public Date getRealDate() {
		try {
			if(this.mRealDate == null)
				this.mRealDate = new Date(this.Date.getValue());
			
			return this.mRealDate;
		}catch(Exception e) {
			return new Date();
		}
	}
	
	@Column
	private int Duration = 0;
	public int getDuration() { return Duration; }
	public void setDuration(int value) { this.Duration = value; }
	
	@Column
	private Boolean Downloaded = false;
	public Boolean isDownloaded() { return this.Downloaded; }
	public void setDownloaded(Boolean value) { this.Downloaded = value; }
	
	@Column
	private Boolean New = true;
	public void setNew(Boolean value) { this.New = value; }
	public Boolean isNew() { return this.New; }
	
	// Checks whether the file is actually present on disk.
	public Boolean isReallySaved(Context context) {
		File file = new File(getFileLocation(context));
		DebugLogger.getInstance().log("obravia_vvm", getFileName(context) + " " + (file.exists() ? " is really saved true" : "is really saved false"));
		return file.exists();
	}
	
	public String getFileLocation(Context context) {
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getPath() + 
				"/" +
				context.getString(context.getApplicationInfo().labelRes) + 
				"/" + 
				getFileName(context);
	}
	
	public String getFileName(Context context) {
		// The extension follows the IsPdf flag, so id "42" gives "42.pdf" or "42.amr".
		return this.isPdf()?(id + ".pdf"):(id + ".amr"); 
	}
	
	@Column
	private Boolean Deleted = false;
	public Boolean isDeleted() { return this.Deleted; }
	public void setDeleted(Boolean value) { this.Deleted = value; }
	
	@Column
	private Boolean Saved = false;
	public Boolean isSaved() { return this.Saved; }
	public void setSaved(Boolean value) { this.Saved = value; }
	
	public void setDirty(Boolean value) { this.Dirty = value; }
	
	public Boolean isDirty() { return Dirty; }
	
	@Column
	private Boolean Dirty = false;
	
	@Column
	private Boolean Undo = false;
	public void setUndo(Boolean value) { this.Undo = value; }
	public Boolean isUndo() { return this.Undo; }
	
	public static String getTableName() {
		return "VoiceMail";
	}
	
	@Column
	private Boolean IsPdf = false;
	public Boolean isPdf() { return this.IsPdf; }
	public void setIsPdf(Boolean value) { this.IsPdf = value; } 
	
	/**
	 * This column exists from schema version 1502; VoiceMailRepo.upgradeTable sets it to 1 for
	 * existing rows after such an upgrade.
	 */
	@Column(version = @Version(since = 1502))
	private Boolean isVisible = true;
	
	public Boolean isVisible() {
		return isVisible;
	}
	
	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}
}
