/*
 * Reads and changes VoiceMail rows on top of BaseRepository, mixing ORM filter lookups with raw
 * SQLite queries on the same database. It answers flag queries (dirty, undo, new, saved), counts
 * new and non-deleted visible voicemails, lists ids, and finds voicemails whose file is missing on
 * disk. Deletion is soft: rows are flagged Deleted, and the backup file from BackupManager is
 * removed, while undoVoiceMails clears the flags again. A synchronized listener list reports
 * changes through fireUpdateListeners, and upgradeTable marks every row visible after an upgrade
 * that adds columns.
 */
package be.obravia.kpng.visualvoicemail.data.database.repos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;

import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.BaseRepository;
import com.obravia.android.core.data.orm.spec.ColumnSpec;
import com.obravia.android.core.data.orm.util.Order;
import com.obravia.android.core.data.orm.util.OrderBy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceMailRepo extends BaseRepository<VoiceMail> {
	
	/**
	 * Log tag used by makeAllVisible.
	 */
	private static final String TAG = "obravia_vvm";
	private List<VoiceMailsUpdatedListener> mUpdateListeners = new ArrayList<VoiceMailsUpdatedListener>();
	
	public VoiceMailRepo(BaseDatabaseManager databaseManager) {
		super( databaseManager );
	}
	
	public Boolean hasDirtyVoiceMails() {
		HashMap<String, String> filter = new HashMap<String, String>(1);
		filter.put("Dirty", "1");
		// The cursor is used only for its row count and is closed before returning.
		Cursor c = cursorFindBy(filter);
		Boolean output = c.getCount() > 0;
		c.close();
		return output;
	}
	
	public Boolean hasUndoVoicemails() {
		HashMap<String, String> filter = new HashMap<String, String>(1);
		filter.put("Undo", "1");
		Cursor c = cursorFindBy(filter);
		Boolean output = c.getCount() > 0;
		c.close();
		return output;
	}
	
	public List<VoiceMail> getDirtyVoiceMails() {
		HashMap<String, String> filter = new HashMap<String, String>(1);
		filter.put("Dirty", "1");
		return findBy(filter);
	}
	
	public long getHighestUID() {
		// Starts at 1, so an empty table yields 1 rather than 0.
		long output = 1;
		// An empty filter matches every row, ordered by _id from highest to lowest, so only the
		// first row is read.
		Cursor c = cursorFindBy(new HashMap<String, String>(), OrderBy.create("_id", Order.DESC));
		if(c.moveToFirst()) {
			VoiceMail voiceMail = getObjectFromCursor(c);
			if(voiceMail != null)
				output = Long.parseLong(voiceMail.getId());
		}
		c.close();
		return output;
	}
	
	@Override
	public void add(VoiceMail object) {
		// Only delegates to the base add; it adds no behaviour of its own.
		super.add(object);
	}
	
	public void fireUpdateListeners()
	{
		synchronized (mUpdateListeners)
		{
			// Callbacks run while the list lock is held, in registration order; null entries are
			// skipped.
			for(int i = 0; i < mUpdateListeners.size(); i++) {
				VoiceMailsUpdatedListener listener = mUpdateListeners.get(i); 
				if(listener != null)
					listener.voiceMailsUpdated();
			}
		}
	}
	
	public void addUpdateListener(VoiceMailsUpdatedListener listener)
	{
		synchronized (mUpdateListeners)
		{
			// Null listeners and duplicates are ignored.
			if(listener != null && !mUpdateListeners.contains(listener))
				mUpdateListeners.add(listener);
		}
	}
	
	public void removeUpdateListener(VoiceMailsUpdatedListener listener)
	{
		synchronized (mUpdateListeners)
		{
			if(listener != null && mUpdateListeners.contains(listener))
				mUpdateListeners.remove(listener);
		}
	}
	
	/**
	 * returns a list of all voicemails that are not really saved in the
	 * downloads folder. this method does I/O!
	 **/
	public List<VoiceMail> getIncompleteVoicemails(Context context) {
		// Includes deleted and invisible rows. Each voicemail costs one disk check plus a log line
		// through isReallySaved.
		List<VoiceMail> allVoiceMails = findAll();
		List<VoiceMail> output = new ArrayList<VoiceMail>();
		for(VoiceMail voicemail : allVoiceMails) {
			if(!voicemail.isReallySaved(context))
				output.add(voicemail);
		}
		
		return output;
	}
	
	public long getNewVoicMailCount() {
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Counts rows that are new, not deleted and visible, binding "1", "0" and "1" to the three
		// placeholders.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + VoiceMail.getTableName() + " WHERE New = ? AND Deleted=? AND isVisible=?", new String[] {"1", "0", "1"});
		try {
			if(cursor.moveToFirst()) {
				long count = cursor.getLong(0);
				cursor.close();
				return count;
			}
			
			cursor.close();
			return 0;
		} catch (Exception e) {
			cursor.close();
			return 0;
		} finally {
			cursor.close();
		}
	}
	
	public Boolean hasVoiceMail(String id) {
		Boolean output = false;
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// The id is bound as a parameter; the result is true if at least one row has that _id.
		Cursor cursor = db.query(VoiceMail.getTableName(), 
				new String[] {"_id"},
				"_id=?", new String[] {id}, null, null, null);
		if(cursor.moveToFirst()) {
			output = true;
		}
		
		cursor.close();
		
		return output;
	}
	
	public List<VoiceMail> getNewVoiceMails() {
		HashMap<String, String> filters = new HashMap<String, String>(1);
		// Only the New flag is filtered, so deleted and invisible voicemails are included, newest
		// Date first.
		filters.put("New", "1");
		return findBy(filters, OrderBy.create("Date", Order.DESC));
	}
	
	public List<Long> getAllUids() {
		List<Long> output = new ArrayList<Long>();
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		Cursor c = db.query(VoiceMail.getTableName(), new String[] {"_id"}, null, null, null, null, null);
		if(c.moveToFirst()) {
			// Each _id is parsed as a long; any non-numeric id makes the whole call throw.
			output.add(Long.parseLong(c.getString(0)));
			while(c.moveToNext())
				output.add(Long.parseLong(c.getString(0)));
			
			c.close();
		} else
			c.close();
			
		return output;
	}
	
	public List<String> getAllStrUids() {
		List<String> output = new ArrayList<String>();
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Same rows as getAllUids, but ids stay strings, so no parsing can fail.
		Cursor c = db.query(VoiceMail.getTableName(), new String[] {"_id"}, null, null, null, null, null);
		if(c.moveToFirst()) {
			output.add(c.getString(0));
			while(c.moveToNext())
				output.add(c.getString(0));
			
			c.close();
		} else
			c.close();
			
		return output;
	}
	
	public List<String> getAllSavedIds() {
		List<String> output = new ArrayList<String>();
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Selects only rows whose Saved column is 1.
		Cursor c = db.query(VoiceMail.getTableName(), new String[] {"_id"}, "Saved=?", new String[] {"1"}, null, null, null);
		if(c.moveToFirst()) {
			output.add(c.getString(0));
			while(c.moveToNext())
				output.add(c.getString(0));
			
			c.close();
		} else
			c.close();
			
		return output;
	}
	
	/**
	 * Marks all undo voicemails as deleted, removes their backup files
	 * and returns their ids.
	 **/
	public List<String> removeAllUndo(Context context) {
		List<String> output = new ArrayList<String>();
		
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("Undo", "1");
		List<VoiceMail> undoVoiceMails = findBy(filter);
		for(VoiceMail voicemail : undoVoiceMails) {
			// Unlike deleteVoiceMail, this leaves Dirty unchanged, so these rows are not picked up
			// by getDirtyVoiceMails because of this call.
			voicemail.setDeleted(true);
			voicemail.setUndo(false);
			voicemail.setSaved(false);
			update(voicemail);
			
			output.add(voicemail.getId());
			
			// Remove the backup file if it exists
			File backupFile = BackupManager.getBackupFile(context, voicemail);
			// The backup is deleted only after the row update, and only if the file exists.
			if(backupFile.exists())
				backupFile.delete();
		}
		
		return output;
	}
	
	public void deleteVoiceMail(Context context, VoiceMail voicemail) {
		voicemail.setDeleted( true );
		voicemail.setUndo( false );
		voicemail.setSaved( false );
		// Setting Dirty makes hasDirtyVoiceMails and getDirtyVoiceMails report this row until the
		// flag is cleared.
		voicemail.setDirty(true);
		
		update(voicemail);
		
		File backupFile = BackupManager.getBackupFile(context, voicemail);
		if(backupFile.exists())
			backupFile.delete();
	}
	
	public void undoVoiceMails(String[] mVoiceMailsId) {
		for(String id : mVoiceMailsId) {
			// Ids with no matching row are skipped silently.
			VoiceMail voicemail = findById( id );
			if(voicemail != null) {
				voicemail.setDeleted( false );
				voicemail.setDirty(false);
				// Saved is not restored here, and any backup file removed earlier stays removed.
				voicemail.setUndo( false );

				update(voicemail);
			}
		}
	}
	
	/**
	 * returns a count of all visible voicemails that are not set deleted (undo voicemails included).
	 * This does not do any I/O to check if the voicemails exist on disk!
	 **/
	public long getNotDeletedVoiceMailCount() {
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Rows with Deleted=0 are counted whatever their Undo value.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + VoiceMail.getTableName() + " WHERE Deleted=? AND isVisible=1", new String[] {"0"});
		try {
			if(cursor.moveToFirst()) {
				long count = cursor.getLong(0);
				cursor.close();
				return count;
			}
			
			cursor.close();
			return 0;
		} catch (Exception e) {
			cursor.close();
			return 0;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * returns true if any voicemail is not on disk.
	 **/
	public Boolean hasUndownloadedVoicemails(Context context) {
		// Checks every row, deleted ones included; an empty table gives false.
		List<VoiceMail> voicemails = findAll();
		
		for(VoiceMail voicemail : voicemails)
		{
			if(!voicemail.isReallySaved(context))
				return true;
		}
		
		return false;
	}
	
	/**
	 * This will set all voicemails in DB to be visible
	 **/
	public void makeAllVisible() {
		DebugLogger.getInstance().log(TAG, "Making all voicemails visible: \"UPDATE \"" + VoiceMail.getTableName() + " \" SET isVisible = 1");
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Stepping the cursor with moveToFirst is what makes SQLite execute the statement, since
		// rawQuery alone returns a cursor without running it.
		Cursor cursor = db.rawQuery("UPDATE " + VoiceMail.getTableName() + " SET isVisible = 1",  new String[] {});
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
		}
	}
	
	@Override
	public void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
		// The base class upgrades the table before the visibility fix runs.
		super.upgradeTable(db, previousVersion, newVersion);
		boolean did15Upgrade = false;
		for(int i = 0, numColumns = mEntitySpec.columns.size(); i < numColumns; i++) {
			ColumnSpec columnSpec = mEntitySpec.columns.get(i);
			// Any column newer than the previous schema version sets the flag. For example,
			// isVisible is since 1502, so an upgrade from 1501 sets it, while an upgrade from 1502
			// does not, because 1502 > 1502 is false.
			if (columnSpec.sinceVersion > previousVersion) {
				did15Upgrade = true;
				break;
			}
		}
		
		if(did15Upgrade) {
			// After such an upgrade, rows that existed before are shown in the visible counts.
			makeAllVisible();
		}			
	}
}
