/*
 * Reads and changes Greeting rows through the ORM's BaseRepository. It deletes a greeting together
 * with its AMR file, lists server ids, filters by type, deleted or dirty flag, and checks for
 * greetings without a local audio file. markGreeting moves the greeting flag and selection to one
 * chosen greeting. A list of update listeners is guarded by synchronizing on the list itself;
 * nothing in this class calls fireUpdateListeners, so callers fire it after their changes.
 */
package be.obravia.kpng.visualvoicemail.data.database.repos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;

import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.BaseRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GreetingsRepo extends BaseRepository<Greeting> {
	
	public interface GreetingsUpdatedListener
	{
		public void onGreetingsUpdated();
	}
	
	private List<GreetingsUpdatedListener> mListeners = new ArrayList<GreetingsRepo.GreetingsUpdatedListener>();
	
	public GreetingsRepo(BaseDatabaseManager databaseManager) {
		super( databaseManager );
	}
	
	public void deleteGreeting(Context context, Greeting greeting)
	{
		// The row is removed first, then the audio file named from the same id; the boolean result
		// of File.delete is ignored.
		deleteById( greeting.getId() );
		File file = greeting.getAmrFile(context);
		
		if(file != null)
			file.delete();
	}
	
	public void addUpdateListener(GreetingsUpdatedListener listener) {
		if(listener == null)
			return;
		
		synchronized (mListeners)
		{
			if(mListeners.contains(listener) == false)
				mListeners.add(listener);
		}
	}	
	public void removeUpdateListener(GreetingsUpdatedListener listener) {
		if(listener == null)
			return;
		
		synchronized (mListeners)
		{
			if(mListeners.contains(listener))
				mListeners.remove(listener);
		}
	}

	public void fireUpdateListeners() {
		synchronized (mListeners)
		{
			// Listeners run in registration order while the lock is held; the list is walked with
			// an iterator, so a listener must not add or remove listeners during the callback.
			for(GreetingsUpdatedListener listener : mListeners) {
				if(listener != null)
					listener.onGreetingsUpdated();
			}
		}
	}
	
	public List<String> getAllUids() {
		List<String> output = new ArrayList<String>();
		SQLiteDatabase db = mDatabaseManager.getDatabase();
		// Reads ServerId from every row, deleted ones included, with no ordering.
		Cursor c = db.query(Greeting.getTableName(), new String[] {"ServerId"}, null, null, null, null, null);
		if(c.moveToFirst()) {
			output.add(c.getString(0));
			while(c.moveToNext())
				output.add(c.getString(0));
			
			c.close();
		} else
			c.close();
		
		return output;
	}
	
	public void markGreeting(Greeting selectedGreeting)
	{
		// Only non-deleted greetings are visited; if the chosen greeting is deleted, no row ends
		// up flagged.
		List<Greeting> greetings = getNonDeletedGreetings();
		for(Greeting greeting : greetings)
		{	
			// Every currently flagged greeting is cleared and marked dirty. If it is the chosen
			// one, the next check sets it again in the same pass, so it stays flagged and dirty.
			if(greeting.hasGreetingsFlag()) {
				greeting.setHasGreetingsFlag(false);
				greeting.setIsSelected(false);
				greeting.setIsDirty(true);
			}
			
			if(greeting.getId().equals(selectedGreeting.getId()))
			{
				greeting.setHasGreetingsFlag(true);
				greeting.setIsSelected(true);
				greeting.setIsDirty(true);
			}
			
			// Every visited row is written back, even when none of its fields changed.
			update(greeting);
		}
	}
	
	public Boolean hasDirtyGreetings() {
		HashMap<String, String> filter = new HashMap<String, String>(1);
		// Filter values are the stored string forms of the columns, "1" for true and "0" for
		// false.
		filter.put("Dirty", "1");
		Cursor c = cursorFindBy(filter);
		Boolean output = c.getCount() > 0;
		c.close();
		return output;
	}
	
	public List<Greeting> getGreetingsOfType(Greeting.GreetingType type) {
		HashMap<String, String> filter = new HashMap<String, String>();
		// The mapping LONG "0" and SHORT "1" matches the values written by Greeting.setType.
		filter.put("Type", (type == Greeting.GreetingType.LONG) ? "0" : "1");
		return findBy(filter);
	}
	
	public List<Greeting> getNonDeletedGreetings() {
		HashMap<String, String> filter = new HashMap<String, String>();
		filter.put("Deleted", "0");
		return findBy(filter);
	}
	
	public Boolean hasUndownloadedGreetings(Context context) {
		// Checks every row, deleted ones included; it returns true at the first missing file and
		// false for an empty table.
		List<Greeting> greetings = findAll();
		
		for(Greeting greeting : greetings)
		{
			if(!greeting.hasAmrFile(context))
				return true;
		}
		
		return false;
	}
}
