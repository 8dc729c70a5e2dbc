package com.obravia.android.core.data.orm.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link SQLiteOpenHelper} with added support for preexisting databases.
 * 
 */
public class BaseSQLiteHelper extends SQLiteOpenHelper {

	private String mDatabaseFilename;
	private String mDatabasePath;
	private Context mContext;
	private int mDatabaseVersion = 0;
	private BaseDatabaseManager mDatabaseManager;
	private String mDatabaseName;

	private boolean mInProduction = true;

	/**
	 * 
	 * {@link SQLiteOpenHelper} constructor. It handles preexisting databases,
	 * so it copies them into database directory from <code>assets</code> packed
	 * with application
	 * 
	 * @param context
	 *            Android context, through which database is accessed
	 * @param version
	 *            version should represent the version code of the application.
	 * @param name
	 *            Name of database. It should help to distinct between various
	 *            databases.
	 * @param inProduction
	 *            when true, the version is written into a newly created database
	 */
	public BaseSQLiteHelper(Context context, int version, String name, boolean inProduction) {
		// The file name must stay the same as mDatabaseFilename, because openDatabase and
		// deleteDatabase build the path themselves.
		super(context, "db_" + name + ".sqlite", null, version);
		mContext = context;
		mDatabaseVersion = version;
		mDatabaseName = name;
		mDatabaseFilename = "db_" + mDatabaseName + ".sqlite";
		mDatabasePath = mContext.getDatabasePath(mDatabaseFilename).getParent() + "/";
		mInProduction = inProduction;
	}
	
	public BaseSQLiteHelper(Context context, int version, String name) {
		this(context, version, name, true);
	}

	/**
	 * @param databaseManager
	 *            database manager, that manages (uses) this helper
	 */
	public void setDatabaseManager(BaseDatabaseManager databaseManager) {
		mDatabaseManager = databaseManager;
	}

	/**
	 * Doesn't do anything as we want to delegate creating tables to
	 * {@link BaseRepository} and {@link BaseDatabaseManager}.
	 * 
	 * @param db
	 *            {@link SQLiteDatabase} object representing the database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Doesn't do anything as we want to delegate upgrading tables to
	 * {@link BaseRepository} and {@link BaseDatabaseManager}.
	 * 
	 * @param db
	 *            {@link SQLiteDatabase} object representing the database
	 * @param oldVersion
	 *            Old version of database (before upgrading)
	 * @param newVersion
	 *            New version of database (after upgrading)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrades are reported to BaseDatabaseManager from getDatabase()
	}

	/**
	 * Tries to open database of specific version and name declared in
	 * constructor. If if fails to open database (meaning probably it is first
	 * database creation) it copies packaged database into appropriate location.
	 * 
	 * 
	 * @return {@link SQLiteDatabase} object representing the database
	 */
	public SQLiteDatabase getDatabase() {
		// Opening without create fails when the file is missing, which is the sign that the
		// packaged copy should be tried.
		SQLiteDatabase database = openDatabase(false);
		if (database == null) {
			try {
				copyDatabase();
			} catch (IOException e) {
				// a part-copied file is no database: it is removed, so an empty one is made below
				new File(mDatabasePath + mDatabaseFilename).delete();
			}
			// Opened with create, so an empty database is made when no asset was copied.
			database = openDatabase(true);
			// A new database gets the current version so that it is not reported as needing an
			// upgrade.
			if (database != null && mInProduction) {
				database.setVersion(mDatabaseVersion);
			}
		}
		// A differing version is reported once, and the version is then written whether or not
		// reporting succeeded, so the next open sees no difference.
		if (database != null && mDatabaseManager != null
				&& database.getVersion() != mDatabaseVersion) {
			try {
				mDatabaseManager.notifyDatabaseNeedsUpgrade(
						database.getVersion(), mDatabaseVersion);
			} catch (Exception e) {
				// TODO log
			} finally {
				database.setVersion(mDatabaseVersion);
			}
		}
		
		return database;
	}

	private SQLiteDatabase openDatabase(boolean create) {

		SQLiteDatabase checkDB = null;

		String myPath = mDatabasePath + mDatabaseFilename;
		//make current directory
		try {
			File f = new File(mDatabasePath);
			f.mkdirs();
		} catch (Exception e) {
			//FIXME log this
		}
		try {
			if (create) {
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.CREATE_IF_NECESSARY);
			} else {
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (Exception e) {
			// database don't exist yet.
		}
		return checkDB;
	}

	private void copyDatabase() throws IOException {
		// Open your local db as the input stream
		String[] dbFiles = this.mContext.getAssets().list("database-"+mDatabaseName);
		
		// With no asset folder of this name the copy is skipped and a fresh database is created
		// instead.
		if (dbFiles.length == 0){
			//we skip it if we do not have db files in asset folder of that name 
			return;
		}
		// Path to the just created empty db
		String outFileName = this.mDatabasePath + this.mDatabaseFilename;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// Transfer bytes from the inputfile to the outputfile
		AssetManager assets = this.mContext.getAssets();
		// All files in the asset folder are joined in list order into one database file, so the
		// database can be shipped in parts.
		for (int i = 0; i < dbFiles.length; i++) {
			InputStream myInput = assets.open("database-"+mDatabaseName+"/" + dbFiles[i]);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the input stream
			myInput.close();
		}
		myOutput.flush();
		myOutput.close();
	}
	
	public void deleteDatabase(){
		try {
			// Opening the database first may copy assets and report an upgrade before the file is
			// deleted.
			SQLiteDatabase db = getDatabase();
			db.close();
		} catch (Exception e) {
			//intentional blank (we try to close database)
		}
		
		String dbfile = mDatabasePath + mDatabaseFilename;
		File file = new File(dbfile);
		try {
			file.delete();
		} catch (SecurityException e) {
			//FIXME log no permission to delete
		}
		
	}
}
