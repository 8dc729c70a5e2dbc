/*
 * Lazily builds one shared database manager named "vvm" from the helper's application context and
 * registers the ISO8601 date serializer on it. getInstance only delegates to getDefaultDB, so both
 * return the same object.
 */
package be.obravia.kpng.visualvoicemail.data.database;

import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.DatabaseCollectionManager;
import com.obravia.android.core.helper2.HelperManager;
import com.obravia.android.core.util.ISO8601Date;

import java.util.HashMap;

public class DatabaseManager
{
	private static HashMap<String, BaseDatabaseManager> sModuleDB = null;
	private static BaseDatabaseManager sDefaultDB = null;
	
	private DatabaseManager() {
		
	}
	
	public static BaseDatabaseManager getInstance() {
		return getDefaultDB();
	}
	
	public static BaseDatabaseManager getDefaultDB() {
		if(sDefaultDB == null) {
			sDefaultDB = DatabaseCollectionManager.getInstance().buildDatabaseManager(HelperManager.getContext(), "vvm");
			// The serializer is registered only when the manager is first built, so it is added
			// once per process.
			sDefaultDB.addSerializableFieldType(new ISO8601Date.ISO8601DateSerializer());
		}
		return sDefaultDB;
	}
}
