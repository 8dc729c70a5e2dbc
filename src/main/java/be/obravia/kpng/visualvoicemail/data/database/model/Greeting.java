/*
 * Holds a greeting stored in the "Greeting" table and handled by GreetingsRepo, including its
 * type, duration, selection, flag, deleted and dirty columns. Each row is tied to an AMR audio
 * file in the app's private files directory, named from the generated id. Type is stored as an
 * integer, 0 for LONG and 1 for SHORT, and can be set from the enum or from a server type string.
 * The maximum recording length depends on that type, with LONG read from configuration.
 */
package be.obravia.kpng.visualvoicemail.data.database.model;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import com.obravia.android.core.data.orm.annotation.Column;
import com.obravia.android.core.data.orm.annotation.Entity;
import com.obravia.android.core.data.orm.annotation.PrimaryKey;
import com.obravia.android.core.data.orm.base.BaseEntity;

import java.io.File;

@Entity(name="Greeting", repositoryClass=GreetingsRepo.class)
public class Greeting implements BaseEntity
{
	public enum GreetingType {
		LONG,SHORT
	}
	
	/**
	 * The ORM generates this key; until it is assigned the int stays 0, so getId returns "0".
	 */
	@PrimaryKey(generate = true)
	@Column
	private int id;
	@Override
	public String getId() { return id + ""; }
	public void setId(Integer value) { this.id = value; }
	
	@Column
	private String Name = "";
	public String getName() { return Name; }
	public void setName(String value) { this.Name = value; }
	
	public Boolean hasAmrFile(Context context) {
		File file = getAmrFile(context);
		return file.exists();
	}
	
	public File getAmrFile(Context context) {
		File file = new File(context.getFilesDir() + File.separator + getFilename());
		return file;
	}
	
	public String getFilename() {
		// The name follows the numeric id, for example id 7 gives "greeting_7.amr", so the file
		// name changes if the id is set later.
		return "greeting_"+id+".amr";
	}
	
	@Column
	private String ServerId = "";
	public String getServerId() { return ServerId; }
	public void setServerId(String value) { this.ServerId = value; }
	
	@Column
	private Integer Type = 0;
	
	/**
	 * Only 0 maps to LONG; any other stored value, not just 1, reads as SHORT.
	 */
	public GreetingType getType() { return Type == 0?GreetingType.LONG:GreetingType.SHORT; }
	public void setType(GreetingType value) {
		// Switching on a null enum value throws NullPointerException, so value must be non-null.
		switch(value){ 
		case LONG:
			this.Type = 0;
			break;
		case SHORT:
			this.Type = 1;
			break;
		}
	}

	@Column
	private Integer DurationS = 0;
	
	public Integer getDurationS() { return DurationS; }
	public void setDurationS(Integer value) { this.DurationS = value; }
	
	private static final int mMaxDurationSmall = 30000;
	public int getMaxDurationMs(Context context) {
		// LONG uses the configured length in seconds times 1000, so a setting of 60 gives 60000
		// ms; SHORT is always capped at 30000 ms.
		return getType() == GreetingType.LONG?(ConfigManager.getInstance(context).getConfig().mGreetingsLength * 1000):mMaxDurationSmall;
	}
	
	@Column
	private Boolean Selected = false;
	public Boolean IsSelected() { return Selected; }
	public void setIsSelected(Boolean value) { this.Selected = value; }
	
	@Column
	private Boolean HasGreetingsFlag = false;
	public Boolean HasGreetingsFlag() { return HasGreetingsFlag; }
	public void setHasGreetingsFlag(Boolean value) { this.HasGreetingsFlag = value; }
	
	/**
	 * Returns the same field as HasGreetingsFlag(); the two getters are interchangeable.
	 */
	public Boolean hasGreetingsFlag() {
		return this.HasGreetingsFlag;
	}
	
	@Column
	private Boolean Deleted = false;
	
	public Boolean getIsDeleted() { return Deleted; }
	public void setIsDeleted(Boolean value) { this.Deleted = value; }
	
	@Column
	private Boolean Dirty = false;
	
	
	public boolean isDirty() { return this.Dirty; }
	public void setIsDirty(boolean value) { this.Dirty = value; }
	
	public Boolean canBeEnabled(Context context) {
		// Without an audio file the result is false; with one it is true when dirty, otherwise
		// true only if the greeting is not selected, so a clean selected greeting gives false.
		return hasAmrFile(context) ? (isDirty() ? true : !Selected) : false;
	}
	
	public void setType(String type) {
		// The comparison ignores surrounding spaces and case, so " Normal-Greeting " gives 0;
		// every other string gives 1, and a null type throws.
		if(type.trim().equalsIgnoreCase("normal-greeting")) {
			this.Type = 0;
		} else
			this.Type = 1;
		
		DebugLogger.getInstance().log( "obravia_vvm", "Greeting type is " + type);
	}
	
	public static String getTableName() {
		return "Greeting";
	}
}
