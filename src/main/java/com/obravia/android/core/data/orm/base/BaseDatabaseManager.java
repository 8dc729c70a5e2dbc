/*
 * Owns one SQLite database and the repositories that work on it. The constructor registers the
 * built-in field serializers and opens the database through a BaseSQLiteHelper, which reports a
 * version mismatch back through notifyDatabaseNeedsUpgrade. Repositories are created on first
 * request per entity class from the EntitySpec held by the shared DatabaseCollectionManager; each
 * creates its table and, after a reported mismatch, upgrades it before being cached. reload and
 * restoreDatabase drop the cached repositories so tables are set up again on the new database.
 */
package com.obravia.android.core.data.orm.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obravia.android.core.data.orm.serializer.core.SerializableFieldType;
import com.obravia.android.core.data.orm.serializer.serializers.BooleanSerializer;
import com.obravia.android.core.data.orm.serializer.serializers.DoubleSerializer;
import com.obravia.android.core.data.orm.serializer.serializers.FloatSerializer;
import com.obravia.android.core.data.orm.serializer.serializers.IntegerSerializer;
import com.obravia.android.core.data.orm.serializer.serializers.LongSerializer;
import com.obravia.android.core.data.orm.serializer.serializers.StringSerializer;
import com.obravia.android.core.data.orm.spec.EntitySpec;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.Nullable;

/**
 * @see BaseEntity
 * @see BaseRepository
 */
public class BaseDatabaseManager {

	protected BaseSQLiteHelper mHelper;
	protected SQLiteDatabase mDatabase;
	/**
	 * Repositories are bound to mDatabase, so this map is replaced whenever the database is
	 * reopened.
	 */
	private HashMap<Class<? extends BaseEntity>, BaseRepository<?>> mEntityRepositories;
	private List<SerializableFieldType<?, ?>> mSerializableFieldTypes;
	private Context mContext;
	private DatabaseCollectionManager mDatabaseCollectionManager;
	private String mDatabaseName;
	/**
	 * Set by the helper during reload and left set until the next reload, so every repository
	 * created in between runs upgradeTable with the same from and to versions.
	 */
	private boolean mUpgradeNeeded = false;
	private int mUpgradeFrom;
	private int mUpgradeTo;

	public BaseDatabaseManager(
			DatabaseCollectionManager databaseCollectionManager, Context ctx,
			String databaseName) {
		super();
		mContext = ctx;
		mDatabaseCollectionManager = databaseCollectionManager;
		mDatabaseName = databaseName;
		mSerializableFieldTypes = new Vector<SerializableFieldType<?, ?>>();
		// Order matters: findSerializableFieldType returns the first type whose canSerialize
		// accepts the class, so these built-ins take priority over types added later.
		addSerializableFieldType(new IntegerSerializer());
		addSerializableFieldType(new StringSerializer());
		addSerializableFieldType(new LongSerializer());
		addSerializableFieldType(new BooleanSerializer());
		addSerializableFieldType(new FloatSerializer());
		addSerializableFieldType(new DoubleSerializer());
		// Must follow the mDatabaseName assignment, since the helper's file name is built from it.
		reload(ctx);
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public BaseRepository<? extends BaseEntity> getRepository(
			Class<? extends BaseEntity> entityClass) {
		if (!mEntityRepositories.containsKey(entityClass)) {
			EntitySpec spec = mDatabaseCollectionManager
					.getEntitySpec(entityClass);
			BaseRepository<?> repository;
			try {
				// A null spec or a repository class without a BaseDatabaseManager constructor
				// throws here, null is returned and nothing is cached, so the next call tries
				// again.
				if (spec.repositoryClass == null) {
					repository = new BaseRepository(this, entityClass);
				} else {
					repository = spec.repositoryClass
							.getDeclaredConstructor(BaseDatabaseManager.class)
							.newInstance(this);
				}
				repository.setEntityClass(entityClass);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			repository.createTable(mDatabase);
			if (mUpgradeNeeded) {
				repository.upgradeTable(mDatabase, mUpgradeFrom, mUpgradeTo);
			}
			mEntityRepositories.put(entityClass, repository);
		}

		return mEntityRepositories.get(entityClass);
	}

	public void reload(Context ctx) {
		if (mDatabase != null) {
			mDatabase.close();
		}
		mUpgradeNeeded = false;
		mHelper = createBaseSQLiteHelper(ctx);
		// Linked before getDatabase() so a version mismatch found while opening reaches this
		// manager and sets the upgrade flag.
		mHelper.setDatabaseManager(this);
		mDatabase = mHelper.getDatabase();
		mEntityRepositories = new HashMap<Class<? extends BaseEntity>, BaseRepository<?>>();
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public void restoreDatabase() {
		mHelper.deleteDatabase();
		mEntityRepositories = new HashMap<Class<? extends BaseEntity>, BaseRepository<?>>();
		// After deletion the helper copies the packaged database from assets again, or creates an
		// empty one.
		mDatabase = mHelper.getDatabase();
	}
	
	public void notifyDatabaseNeedsUpgrade(int from, int to){
		Log.i("DATABASE", "We need to upgrade from "+from+" to " + to);
		this.mUpgradeNeeded = true;
		this.mUpgradeFrom = from;
		this.mUpgradeTo = to;
	}

	public void addSerializableFieldType(
			SerializableFieldType<?, ?> serializableFieldType) {
		mSerializableFieldTypes.add(serializableFieldType);
	}

	@Nullable
	public SerializableFieldType<?, ?> findSerializableFieldType(
			Class<?> propertyType) {
		if (mSerializableFieldTypes != null) {
			for (SerializableFieldType<?, ?> serializableFieldType : mSerializableFieldTypes) {
				if (serializableFieldType.canSerialize(propertyType)) {
					return serializableFieldType;
				}
			}
		}
		return null;
	}

	private BaseSQLiteHelper createBaseSQLiteHelper(Context ctx) {
		// Falls back to 1 when the package cannot be found; the app version code serves as
		// database version, so a new version code triggers the upgrade path.
		int versionCode = 1;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// intentionally-blank
		}
		return new BaseSQLiteHelper(ctx, versionCode, mDatabaseName);
	}

	public Context getContext() {
		return mContext;
	}
}
