/*
 * Lazily created process-wide registry that caches one EntitySpec per entity class and passes
 * itself to every BaseDatabaseManager it builds, so all those managers share the same specs.
 */
package com.obravia.android.core.data.orm.base;

import android.content.Context;

import com.obravia.android.core.data.orm.spec.EntitySpec;

import java.util.HashMap;

/**
 * Direct class through which user can create instances for working with
 * database.
 * 
 * 
 */
public class DatabaseCollectionManager {
	private static DatabaseCollectionManager sInstance;
	private HashMap<Class<? extends BaseEntity>, EntitySpec> mEntitySpecs;

	public static DatabaseCollectionManager getInstance() {
		if (sInstance == null) {
			sInstance = new DatabaseCollectionManager();
		}
		return sInstance;
	}

	private DatabaseCollectionManager() {
		super();
		mEntitySpecs = new HashMap<Class<? extends BaseEntity>, EntitySpec>();
	}

	public EntitySpec getEntitySpec(Class<? extends BaseEntity> entityClass) {
		// A failed spec build stores nothing, so null is returned and the build is tried again on
		// the next call.
		if (!mEntitySpecs.containsKey(entityClass)) {
			try {
				mEntitySpecs.put(entityClass,
						EntitySpec.fromEntityClass(entityClass));
			} catch (Exception e) {
				// on failure null is returned
				e.printStackTrace();
			}
		}
		return mEntitySpecs.get(entityClass);
	}

	public BaseDatabaseManager buildDatabaseManager(Context ctx,
			String databaseName) {
		return new BaseDatabaseManager(this, ctx, databaseName);
	}

}
