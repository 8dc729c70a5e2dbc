package com.obravia.android.core.data.orm.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import com.obravia.android.core.data.orm.query.QueryBuilder;
import com.obravia.android.core.data.orm.serializer.core.SerializableFieldType;
import com.obravia.android.core.data.orm.serializer.core.SerializableFloatFieldType;
import com.obravia.android.core.data.orm.serializer.core.SerializableIntegerFieldType;
import com.obravia.android.core.data.orm.serializer.core.SerializableRealFieldType;
import com.obravia.android.core.data.orm.serializer.core.SerializableTextFieldType;
import com.obravia.android.core.data.orm.spec.ColumnSpec;
import com.obravia.android.core.data.orm.spec.EntitySpec;
import com.obravia.android.core.data.orm.util.BatchJob;
import com.obravia.android.core.data.orm.util.BatchStreamJob;
import com.obravia.android.core.data.orm.util.Order;
import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.data.orm.util.filter.IFilter;
import com.obravia.android.core.helper2.LogcatHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseRepository<M extends BaseEntity>  {

	private static final String TAG = "obravia_orm";
	protected Class<? extends BaseEntity> mEntityClass;
	protected EntitySpec mEntitySpec;
	protected BaseDatabaseManager mDatabaseManager;
	private Class<? extends M> mDefaultType;

	public BaseRepository(BaseDatabaseManager databaseManager){
		mDatabaseManager = databaseManager;
		// This reads the type argument from the subclass's generic superclass, so it only works
		// when a subclass is declared with a concrete entity type; used on BaseRepository
		// directly, the cast fails.
		mDefaultType = (Class<M>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	public BaseRepository(BaseDatabaseManager databaseManager, Class<? extends M> defaultType){
		mDatabaseManager = databaseManager;
		mDefaultType = defaultType;
	}
	
	/**
	 * This must be called before any query or table method, since they all read mEntitySpec.
	 */
	public void setEntityClass(Class<? extends BaseEntity> entityClass) throws Exception {
		mEntityClass = entityClass;
		mEntitySpec = EntitySpec.fromEntityClass(entityClass);
	}


	/**
	 * try to upgrade the table by adding the columns introduced after the given version
	 * 
	 * @param db
	 * @param upgradeFrom
	 * @param upgradeTo
	 */
	public void upgradeTable(SQLiteDatabase db, int upgradeFrom, int upgradeTo){
		//try to add column in tables
		int numColumns = mEntitySpec.columns.size();
		for (int i = 0; i < numColumns; i++) {
			ColumnSpec columnSpec = mEntitySpec.columns.get(i);

			//only update columns since database version
			if(columnSpec.sinceVersion>upgradeFrom){

				try{
					String column = buildCreateRow(columnSpec);
					if(!"".equals(column))
						db.execSQL("ALTER TABLE " + mEntitySpec.name + " ADD "+column );
					
				}
				catch (SQLiteException e) {
					//ignored
				}
			}
		}
	}

	public void createTable(SQLiteDatabase db){
		//build the creaton query
		StringBuilder createString = new StringBuilder();
		createString.append("CREATE TABLE IF NOT EXISTS "+mEntitySpec.name+" (");

		int numColumns = mEntitySpec.columns.size();
		for (int i = 0; i < numColumns; i++) {
			ColumnSpec columnSpec = mEntitySpec.columns.get(i);
			String column = buildCreateRow(columnSpec);
			createString.append(column);
			// No comma follows the last column or a column that produced no SQL. If the last
			// column has an unknown type, the comma written after the column before it stays,
			// and is stripped below.
			if(i!=numColumns-1 && !"".equals(column)){
				createString.append(",");
			}
		}
		if(createString.charAt(createString.length()-1)==','){
			createString.deleteCharAt(createString.length()-1);
		}

		createString.append(");");
		db.execSQL(createString.toString());
	}

	private String buildCreateRow(ColumnSpec columnSpec){
		StringBuilder createString = new StringBuilder();

		//name
		createString.append(columnSpec.columnName+" ");

		//type
		SerializableFieldType<?,?> fieldType = mDatabaseManager.findSerializableFieldType(columnSpec.typeClass);
		if(fieldType != null){

			//check serilializable types
			if(SerializableTextFieldType.class.isAssignableFrom(fieldType.getClass())){
				createString.append("TEXT ");
			}
			else if(SerializableIntegerFieldType.class.isAssignableFrom(fieldType.getClass())){
				createString.append("INTEGER ");
			}
			else if(SerializableRealFieldType.class.isAssignableFrom(fieldType.getClass())){
				createString.append("REAL ");
			}
			else if(SerializableFloatFieldType.class.isAssignableFrom(fieldType.getClass())){
				createString.append("REAL ");
			}


			//primary stuff
			if(columnSpec.primaryKey){
				createString.append("PRIMARY KEY ");
				if(columnSpec.incrementBySqlite){
					createString.append("AUTOINCREMENT ");
				}
			}

			//default values
			if(!columnSpec.primaryKey){
				// Every non-key column gets an explicit DEFAULT, NULL when none is given, so rows
				// inserted without the column still get a value.
				createString.append("DEFAULT ");
				if(columnSpec.defaultValue==null){
					createString.append("NULL ");
				}
				else{
					//WARNING default value should not be escaped with the serializables
					createString.append("\""+columnSpec.defaultValue+"\" ");
				}
				if(!columnSpec.nullable)
					createString.append("NOT NULL ");
			}

			return createString.toString();
		}
		//WARNING in case of unknow type skip sql creation for the row
		return "";
	}

	public ContentValues getContentValuesFromObject(M object){
		//use the entity spec to fill the content values
		ContentValues values = new ContentValues();
		for (ColumnSpec column : mEntitySpec.columns) {
			try {
				SerializableFieldType<?,?> fieldType = mDatabaseManager.findSerializableFieldType(column.typeClass);

				if(fieldType != null){

					Object value = null;
					if (column.getter != null) {
						value = column.getter.invoke(object);
					} else {
						value = column.field.get(object);
					}

					if(value==null){
						values.putNull(column.columnName);
						continue;
					}
					if(SerializableTextFieldType.class.isAssignableFrom(fieldType.getClass())){
						SerializableTextFieldType<?> textFieldType = (SerializableTextFieldType<?>)fieldType;
						values.put(column.columnName, textFieldType.serialize(value));
						continue;
					}
					else if(SerializableIntegerFieldType.class.isAssignableFrom(fieldType.getClass())){
						SerializableIntegerFieldType<?> intFieldType = (SerializableIntegerFieldType<?>)fieldType;
						Integer intValue = intFieldType.serialize(value);
						//if the index counter is by sqllite don't include zero as id values
						//TODO is it posible that a not initialized object will have an id != 0 ?
						if(column.incrementBySqlite && intValue==0){
							continue;
						}
						values.put(column.columnName, intValue);
						continue;
					}
					else if(SerializableRealFieldType.class.isAssignableFrom(fieldType.getClass())){
						SerializableRealFieldType<?> realFieldType = (SerializableRealFieldType<?>)fieldType;
						values.put(column.columnName, realFieldType.serialize(value));
						continue;
					}
				}
				else{
					Log.e("ERROR","Unknown columntype: "+column.type+" for column "+column.name);
				}
			} catch (IllegalArgumentException e) {
				Log.e("ERROR","IllegalArgumentException: "+e.getMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.e("ERROR","IllegalAccessException: "+e.getMessage());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e("ERROR","InvocationTargetException: "+e.getMessage());
				e.printStackTrace();
			}
		}
		return values;
	}

	/**
	 * Returns one result of type M
	 * @param c
	 * @return
	 */
	public M getObjectFromCursor(Cursor c) {
		return getObjectFromCursor(c, mDefaultType);
	}

	/**
	 * Returns the found object, but can handle object type
	 * @param c
	 * @param type
	 * @return
	 */
	protected <T> T getObjectFromCursor(Cursor c, Class<? extends T> type) {
		T result = null;
		try {
			// The entity type needs an accessible no-arg constructor. If it has none, result stays
			// null and the setters below run against null.
			result = type.newInstance();
		} catch (InstantiationException e) {
			// should not happen;
			new RuntimeException(e.getMessage());
			LogcatHelper.get().e(TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			//should not happen
			LogcatHelper.get().e(TAG, e.getMessage());
		}

		for (ColumnSpec column : mEntitySpec.columns) {
			//retrieve the column postition in this cursor, as cursors may list other columns
			column.cursorIndex = c.getColumnIndex(column.columnName);
			// A column missing from the cursor (for example a narrowed column list) is skipped,
			// and the field keeps whatever value the new instance was constructed with.
			if(column.cursorIndex!=-1){
			
				try {
					SerializableFieldType<?,?> fieldType = mDatabaseManager.findSerializableFieldType(column.typeClass);

					if(fieldType != null){
						// SQL NULL is passed to the setter or field as null, so primitive fields
						// cannot receive it.
						if(c.isNull(column.cursorIndex)){
							if(column.setter != null){
								column.setter.invoke(result, (Object)null);
							}
							else{
								column.field.set(result, null);
							}
							continue;
						}

						if(SerializableTextFieldType.class.isAssignableFrom(fieldType.getClass())){
							SerializableTextFieldType<?> textFieldType = (SerializableTextFieldType<?>)fieldType;
							String stringValue =  c.getString(column.cursorIndex);
							if(column.setter != null){
								column.setter.invoke(result, textFieldType.deserialize(stringValue));
							}
							else{
								column.field.set(result, textFieldType.deserialize(stringValue));
							}
							continue;
						}
						else if(SerializableIntegerFieldType.class.isAssignableFrom(fieldType.getClass())){
							SerializableIntegerFieldType<?> intFieldType = (SerializableIntegerFieldType<?>)fieldType;
							// The value is read with getInt, so a column that stores numbers wider
							// than 32 bits is cut down to an int here.
							Integer intValue = c.getInt(column.cursorIndex);
							if(column.setter != null){
								column.setter.invoke(result, intFieldType.deserialize(intValue));
							}
							else{
								column.field.set(result, intFieldType.deserialize(intValue));
							}
							continue;
						}
						else if(SerializableRealFieldType.class.isAssignableFrom(fieldType.getClass())){
							SerializableRealFieldType<?> realFieldType = (SerializableRealFieldType<?>)fieldType;
							Double realValue = c.getDouble(column.cursorIndex);
							if(column.setter != null){
								column.setter.invoke(result, realFieldType.deserialize(realValue));
							}
							else{
								column.field.set(result, realFieldType.deserialize(realValue));
							}
							continue;
						}
					}
					else{
						Log.e("ERROR","Unknown columntype: "+column.type+" for column "+column.name);
					}
				} catch (InvocationTargetException e) {
					Log.e("ERROR","InvocationTargetException: "+e.getMessage());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e("ERROR","IllegalArgumentException: "+e.getMessage());
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Log.e("ERROR","IllegalAccessException: "+e.getMessage());
					e.printStackTrace();
				}
				}
		}
		//call post load methods
		if(mEntitySpec.postLoads != null){
			for (Method m : mEntitySpec.postLoads) {
				try {
					m.invoke(result);
				} catch (Exception e) {
					// TODO: log exc		
				}
			}
		}

		return result;
	}


	/**
	 * Add object to list for batch insert.
	 * The target database table will be filled when the
	 * sync limit is reached or the performSync method was called
	 *
	 * @param object
	 */
	@Deprecated
	public void addToSync(M object){
		addToSync(object, 150);
	}
	private Vector<ContentValues> mSyncList;
	/**
	 * Add object to list for batch insert.
	 * The target database table will be filled when the
	 * sync limit is reached or the performSync method was called
	 *
	 * @param object
	 * @param syncLimit
	 */
	@Deprecated
	public void addToSync(M object, int syncLimit){
		if(mSyncList == null)
			mSyncList = new Vector<ContentValues>(syncLimit+5);

		mSyncList.add(getContentValuesFromObject(object));

		//sync with database if limit is reached
		if(mSyncList.size() >= syncLimit){
			performSync();
		}

	}

	/**
	 * Immediate insert all object from the sync list batch insert
	 */
	@Deprecated
	public void performSync(boolean continueOnFail){

		if(mSyncList != null){
			//consider synchronisation
			synchronized (mSyncList) {
				List<ContentValues> toInsert = new Vector<ContentValues>(mSyncList.capacity());
				List<ContentValues> toUpdate = new Vector<ContentValues>(mSyncList.capacity());


				//check for exists
				mDatabaseManager.getDatabase().beginTransaction();

				for (ContentValues object : mSyncList) {
					// Each queued row is sorted by whether its "_id" already exists, so rows need
					// an "_id" value for the update path to match.
					if(exists(object.getAsString("_id"))){
						toUpdate.add(object);
					}
					else{
						toInsert.add(object);
					}
				}
				// The existence checks share one transaction so that the reads do not each open
				// their own.
				mDatabaseManager.getDatabase().setTransactionSuccessful();
				mDatabaseManager.getDatabase().endTransaction();

				//handle the stuff
				batchInsert(toInsert, continueOnFail);
				batchUpdate(toUpdate, continueOnFail);

				// The list is cleared only after both batches ran. If a statement throws while
				// continueOnFail is false, the queued rows stay for the next flush.
				mSyncList.clear();
			}

		}
	}
	/**
	 * Immediate insert all object from the sync list batch insert
	 */
	@Deprecated
	public void performSync() {
		performSync(false);
	}

	/**
	 * Insert and Update by an object list
	 * You can use the BatchStream stuff if you need a stream on data
	 * 
	 * @param type
	 * @param continueOnFail if an statement has failed, continue with the next one
	 * @return
	 */
	public BatchJob<M> createBatchJob(int type, boolean continueOnFail){
		return new BatchJob<M>(mDatabaseManager, this,  type, 200, continueOnFail);
	}
	
	/**
	 * Insert and Update by an object list
	 * You can use the BatchStream stuff if you need a stream on data
	 * 
	 * @param type
	 * @param capacity
	 * @param continueOnFail if an statement has failed, continue with the next one
	 * @return
	 */
	public BatchJob<M> createBatchJob(int type, int capacity, boolean continueOnFail){
		return new BatchJob<M>(mDatabaseManager,this, type, capacity, continueOnFail);
	}

	/**
	 * Simple job creation for custom data streams
	 * @param type
	 * @return
	 */
	public BatchStreamJob<M> createBatchStreamJob(int type){
		return new BatchStreamJob<M>(mDatabaseManager, this, type);
	}


	/**
	 * Insert a list of contentvalues into the database table
	 * @param objectList
	 * @param continueOnFail
	 */
	public void batchInsert(List<ContentValues> objectList, boolean continueOnFail){

		//small sql build
		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO " + mEntitySpec.name + " (");

		int addedColumns = 0;
		int i = 0;
		// Columns with an unknown type are left out, as createTable leaves them out of the table, so
		// there is one "?" per known column of mEntitySpec.columns, in the same order.
		for (int numColumns = mEntitySpec.columns.size(); i < numColumns; i++) {
			ColumnSpec columnSpec = mEntitySpec.columns.get(i);
			if(mDatabaseManager.findSerializableFieldType(columnSpec.typeClass) == null)
				continue;

			if(addedColumns != 0){
				query.append(",");
			}
			query.append(columnSpec.columnName);
			addedColumns++;
		}

		query.append(") VALUES (");
		addedColumns = 0;
		i = 0;
		for (int numColumns = mEntitySpec.columns.size(); i < numColumns; i++) {
			if(mDatabaseManager.findSerializableFieldType(mEntitySpec.columns.get(i).typeClass) == null)
				continue;
			if(addedColumns != 0){
				query.append(",");
			}
			query.append("?");
			addedColumns++;
		}
		query.append(")");

		SQLiteStatement stmt = mDatabaseManager.getDatabase().compileStatement(query.toString());
		mDatabaseManager.getDatabase().beginTransaction();
		try {
			for (ContentValues values : objectList) {
				stmt.clearBindings();
				int index = 1;
				for (ColumnSpec columnSpec : mEntitySpec.columns) {
					if(mDatabaseManager.findSerializableFieldType(columnSpec.typeClass) == null)
						continue;
					// Values are bound as strings and SQLite applies column affinity. A key that was
					// left out, like a zero autoincrement id, binds NULL, so SQLite assigns it.
					String value = values.getAsString(columnSpec.columnName);
					if(value!=null)
						stmt.bindString(index, value);
					else
					    stmt.bindNull(index);
					index++;
				}
				// With continueOnFail a failing row is logged and skipped, and the rest still commit.
				// Without it the exception leaves this method before setTransactionSuccessful, so the
				// batch is rolled back.
				if(continueOnFail){
					try {
						stmt.executeInsert();
					} catch (SQLiteException e) {
						LogcatHelper.get().d(TAG, e.getMessage());
					}

				}
				else{
					stmt.executeInsert();
				}
			}
			mDatabaseManager.getDatabase().setTransactionSuccessful();
		} finally {
			mDatabaseManager.getDatabase().endTransaction();
			stmt.close();
		}
	}

	/**
	 * Update a list of contentvalues into the database table
	 * @param objectList
	 * @param continueOnFail
	 */
	public void batchUpdate(List<ContentValues> objectList, boolean continueOnFail){

		//small sql build
		StringBuilder query = new StringBuilder();
		query.append("UPDATE " + mEntitySpec.name + " SET ");

		int addedColumns = 0;
		for (int i = 0, numColumns = mEntitySpec.columns.size(); i < numColumns; i++) {
			ColumnSpec columnSpec = mEntitySpec.columns.get(i);

			// The key column is left out of SET and bound last for the WHERE clause, so bindings
			// follow column order with the key moved to the end. Columns of unknown type are not
			// in the table and are left out too.
			if(!columnSpec.primaryKey && mDatabaseManager.findSerializableFieldType(columnSpec.typeClass) != null){

				if(addedColumns != 0){
					query.append(",");
				}
				query.append(columnSpec.columnName+" = ? ");
				addedColumns++;
			}
		}

		// The key column is assumed to be named "_id", whatever columnName the primary key spec
		// has.
		query.append("WHERE _id = ?");

		SQLiteStatement stmt = mDatabaseManager.getDatabase().compileStatement(query.toString());
		mDatabaseManager.getDatabase().beginTransaction();
		try {
			for (ContentValues values : objectList) {
				stmt.clearBindings();
				int index = 1;
				for (ColumnSpec columnSpec : mEntitySpec.columns) {
					if (!columnSpec.primaryKey && mDatabaseManager.findSerializableFieldType(columnSpec.typeClass) != null) {
						String value = values.getAsString(columnSpec.columnName);
						if(value!=null)
							stmt.bindString(index, value);
						else
							stmt.bindNull(index);
						index++;
					}
				}
				stmt.bindString(index, values.getAsString("_id"));
				if(continueOnFail){
					try {
						// executeUpdateDelete exists only from API 11, so older devices use execute,
						// which gives no row count.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
							stmt.execute();
						}
						else{
							stmt.executeUpdateDelete();
						}
					} catch (SQLiteException e) {
						//continue with the next one
					}
				}
				else{
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						stmt.execute();
					}
					else{
						stmt.executeUpdateDelete();
					}
				}
			}
			mDatabaseManager.getDatabase().setTransactionSuccessful();
		} finally {
			mDatabaseManager.getDatabase().endTransaction();
			stmt.close();
		}
	}

	public void add(M object){
		//call pre persist methods
		if(mEntitySpec.prePersists != null){
			for (Method m : mEntitySpec.prePersists) {
				try {
					m.invoke(object);
				} catch (Exception e) {
					LogcatHelper.get().d(TAG, e.getMessage());
				
				}
			}			
		}
		ContentValues values = getContentValuesFromObject(object);
		// A failed insert throws, so no id is written into the object below.
		long response = mDatabaseManager.getDatabase().insertOrThrow(mEntitySpec.name, null, values);

		//TODO write result in success or failure marker?

		//set the generated id to the bean object when we use incremental id's of sqlite
		if(mEntitySpec.primaryKey!=null && mEntitySpec.primaryKey.incrementBySqlite){
			// setAccessible lets a private id field be written.
			mEntitySpec.primaryKey.field.setAccessible(true);
			try {
				Class<?> type = mEntitySpec.primaryKey.field.getType();

				//write the response to the id field as int
				if(int.class.equals(type) || Integer.class.equals(type)){
					// A row id above the int range is cut down by this cast.
					mEntitySpec.primaryKey.field.set(object, (int)response);
				}
				//or String
				else if(String.class.equals(type)){
					mEntitySpec.primaryKey.field.set(object, ""+response);
				}
			} catch (IllegalAccessException e) {
				LogcatHelper.get().d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	@Deprecated
	@Nullable
	public M find(String id) {
		M result = null;
		Cursor c = mDatabaseManager.getDatabase().query(mEntitySpec.name, null, "_id = ?", new String[]{id}, null, null, null);
		if(!c.moveToFirst()){
			c.close();

		}
		else{
			result = getObjectFromCursor(c);
			c.close();
		}

		return result;
	}
	
	/**
	 * Uses find() now
	 * @param id
	 * @return
	 */
	@Nullable
	public M findById(String id){
		return find(id);
	}

	/**
	 * Search for a set of filters in the database and put
	 * all results in a vector list
	 * This instead just one item like findOneBy
	 * 
	 * @param filters
	 * @return
	 */
	public Vector<M> findBy(HashMap<String, String> filters){
		return getObjectListFromCursor(cursorFindBy(filters));
	}

	/**
	 * Search for a set of filters in the database and put
	 * all results in a vector list
	 * This instead just one item like findOneBy
	 * 
	 * @param filters
	 * @param orderBy
	 * @param order
	 * @return
	 */
	@Deprecated
	public Vector<M> findBy(HashMap<String, String> filters,String orderBy, Order order){
		return findBy(filters, orderBy != null ? OrderBy.create(orderBy, order) : null);
	}
	
	/**
	 * Search for a set of filters in the database and put
	 * all results in a vector list
	 * This instead just one item like findOneBy
	 * 
	 * @param filters
	 * @param orderBy
	 * @return
	 */
	public Vector<M> findBy(HashMap<String, String> filters,OrderBy orderBy ){
		return getObjectListFromCursor(cursorFindBy(filters, orderBy));
	}

	/**
	 * Search for a set of filters in the database and put
	 * all results in a vector list
	 * This instead just one item like findOneBy
	 * 
	 * @param filters
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Vector<M> findBy(HashMap<String, String> filters,String orderBy, boolean asc){
		return findBy(filters, orderBy, asc ? Order.ASC : Order.DESC);
	}

	/**
	 * Select one object by a set of filter values.
	 * This instead of findBy()
	 * 
	 * @param filters
	 * @return
	 */
	public M findOneBy(HashMap<String, String> filters) {
		Cursor c = cursorFindBy(filters);

		if(c.getCount()!=0){
			c.moveToFirst();
			M data = getObjectFromCursor(c);
			c.close();
			return data;
		}
		else{
			c.close();
			return null;
		}
	}
	
	/**
	 * Select one object by a set of filter values.
	 * This instead of findBy()
	 * 
	 * @param filters
	 * @param orderBy
	 * @return
	 */
	public M findOneBy(HashMap<String, String> filters, OrderBy orderBy){
		Cursor c = cursorFindBy(filters, orderBy);

		if(c.getCount()!=0){
			c.moveToFirst();
			M data = getObjectFromCursor(c);
			c.close();
			return data;
		}
		else{
			c.close();
			return null;
		}
	}
	
	/**
	 * Select one object by a set of filter values.
	 * This instead of findBy()
	 * 
	 * @param filters
	 * @param orderBy
	 * @param order
	 * @return
	 */
	@Deprecated
	public M findOneBy(HashMap<String, String> filters, String orderBy, Order order) {
			return findOneBy(filters, orderBy != null ? OrderBy.create(orderBy, order) : null);
	}
	
	/**
	 * Select one object by a set of filter values.
	 * This instead of findBy()
	 * 
	 * @param filters
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public M findOneBy(HashMap<String, String> filters, String orderBy, boolean asc) {
			return findOneBy(filters, orderBy != null ?  OrderBy.create(orderBy, asc ? Order.ASC: Order.DESC) : null);
	}
	
	@Deprecated
	public M getById(String id) {
		return this.findById(id);
	}


	/**
	 * Get a vector list of all database objects in the database
	 * 
	 * @return
	 */
	public Vector<M> findAll() {
		return getObjectListFromCursor(cursorFindAll());
	}
	/**
	 * Get a vector list of all database objects in the database
	 * 
	 * @return
	 */
	public Vector<M> findAll(OrderBy orderBy) {
		return getObjectListFromCursor(cursorFindAll(orderBy));
	}

	
	/**
	 * 
	 * @param orderBy
	 * @param order
	 * @return
	 */
	@Deprecated
	public Vector<M> findAll(String orderBy, Order order) {
			return findAll(orderBy != null ? OrderBy.create(orderBy, order) : null);
	}

	/**
	 * 
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Vector<M> findAll(String orderBy, boolean asc) {
			return findAll(orderBy != null ? OrderBy.create(orderBy, asc ? Order.ASC: Order.DESC) : null);
	}
	
	/**
	 * @deprecated Use findAll() instead
	 * @return
	 */
	@Deprecated
	public Vector<M> getAll() {
		return findAll();
	}
	/**
	 * @deprecated Use findAll() instead
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Vector<M> getAll(String orderBy, boolean asc) {
		return findAll(orderBy,asc ? Order.ASC : Order.DESC);
	}
	
	/**
	 * Find the entry in the database and replace them by the new contentvalues
	 * @param object
	 */
	public void update(M object){
		//call preUpdates
		if(mEntitySpec.preUpdates != null){
			for (Method m : mEntitySpec.preUpdates) {
				try {
					m.invoke(object);
				} catch (Exception e) {
					// TODO: log exc				
				}
			}
		}
		ContentValues values = getContentValuesFromObject(object);
		// The row is matched on getId(), so the object must already carry its id. Pre-update hook
		// failures are ignored.
		mDatabaseManager.getDatabase().update(mEntitySpec.name, values, "_id = ?", new String[]{object.getId()});
	}

	/**
	 * 
	 * @param object
	 */
	public void addOrUpdate(M object) {
		// A null id counts as "not existing", so the object is inserted.
		if (exists(object.getId())) {
			update(object);
		} else {
			add(object);
		}
	}

	/**
	 * check if an object with the id exists in the database
	 * 
	 * @param id
	 * @return
	 */
	public boolean exists(String id) {
		boolean result = false;
		if(id != null){
			Cursor result_cursor = mDatabaseManager.getDatabase().query(mEntitySpec.name,new String[] { "_id" }, "_id=?",new String[] { id }, null, null, null);
			int counter = result_cursor.getCount();
			result_cursor.close();
			result = counter != 0 ? true : false;
		}
		return result;
	}
	
	/**
	 * check if an object with the filters exists in the database
	 * @param filters
	 * @return
	 */
	public boolean exists(HashMap<String, String> filters) {
		Cursor result_cursor = cursorFindBy(filters);
		
		int counter = result_cursor.getCount();
		result_cursor.close();

		
		return counter != 0 ? true : false;
	}
	

	public void deleteById(String id) {
		mDatabaseManager.getDatabase().delete(mEntitySpec.name, "_id = ?", new String[]{id});
	}
	
	public void deleteById(int id) {
		deleteById("" + id);
	}

	public void deleteAll() {
		// The "1" where clause deletes every row. In SQLite it also makes delete() return the
		// number of rows removed.
		mDatabaseManager.getDatabase().delete(mEntitySpec.name, "1", null);
	}
	
	/**
	 * 
	 * @param filters
	 */
	public void deleteBy(HashMap<String, String> filters) {
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = new String[filters.size()];

		// An empty map leaves the where clause empty and the args array empty, so every row is
		// deleted.
		if(filters.size()!=0){
			int index = 0;
			for (String filterKey : filters.keySet()) {
				whereClause.append(filterKey + " = ? AND ");
				whereArgs[index] = filters.get(filterKey);
				index++;
			}  
			//strip the trailing " AND "
			whereClause.delete(whereClause.length()-5, whereClause.length());
		}

		mDatabaseManager.getDatabase().delete(mEntitySpec.name, whereClause.toString(), whereArgs);
	}

	
	/**
	 * 
	 * @param filter
	 */
	public int deleteByFilter(IFilter filter) {
		return mDatabaseManager.getDatabase().delete(mEntitySpec.name,filter.getSelectionString(), getFilterArgs(filter));
	}

	public Vector<M> getObjectListFromCursor(Cursor c) {
		Vector<M> result = new Vector<M>();

		// Moving to the first row on an empty cursor fails, and the loop then runs zero times, so
		// the result is an empty list. The cursor is always closed.
		c.moveToFirst();
		int i = 0;
		for (int cursor_length = c.getCount(); i < cursor_length; i++) {
			M object = getObjectFromCursor(c);
			result.add(object);

			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * With closeCursor false, the caller keeps ownership of the cursor, which is left past the
	 * last row.
	 */
	public Vector<M> getObjectListFromCursor(Cursor c, Boolean closeCursor) {
		Vector<M> result = new Vector<M>();

		c.moveToFirst();
		int i = 0;
		for (int cursor_length = c.getCount(); i < cursor_length; i++) {
			M object = getObjectFromCursor(c);
			result.add(object);

			c.moveToNext();
		}
		if(closeCursor){
			c.close();
		}
		return result;
	}

	/**
	 * @deprecated Use cursorFindAll() instead
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Cursor cursorGetAll(String orderBy, boolean asc) {
		return cursorFindAll(orderBy != null ? OrderBy.create(orderBy, asc ? Order.ASC : Order.DESC): null);
	}
	
	/**
	 * 
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Cursor cursorFindAll(String orderBy, boolean asc) {
		return cursorFindAll(orderBy != null ? OrderBy.create(orderBy, asc ? Order.ASC : Order.DESC) : null);
	}
	
	/**
	 * 
	 * @param orderBy
	 * @param order
	 * @return
	 */
	@Deprecated
	public Cursor cursorFindAll(String orderBy, Order order) {
		return cursorFindAll(orderBy != null ? OrderBy.create(orderBy, order) : null);
	}
	
	/**
	 * 
	 * @param order
	 * @return
	 */
	public Cursor cursorFindAll(OrderBy order) {
		return mDatabaseManager.getDatabase().query(mEntitySpec.name, 
										null, 
										null, 
										null, 
										null, 
										null,
										order != null ? order.toString() : null);
	}

	/**
	 * @deprecated Use cursorFindAll() instead
	 * @return
	 */
	@Deprecated
	public Cursor cursorGetAll() {
		List<String> columns = null;
		return cursorFindAll(columns);
	}

	/**
	 * Get all in a cursor
	 * @return
	 */
	public Cursor cursorFindAll() {
		List<String> columns = null;
		return cursorFindAll(columns);
	}

	/**
	 * Get all in a cursor
	 * @param columns a list of columnnames
	 * @return
	 */
	public Cursor cursorFindAll(@Nullable List<String> columns) {
		return cursorFindBy(columns, null);
	}
	
	/**
	 * 
	 * @param filters
	 * @return
	 */
	public Cursor cursorFindBy(HashMap<String, String> filters) {
		// An empty order list makes the query skip ORDER BY entirely.
		return cursorFindBy(filters, new Vector<OrderBy>(0));
	}

	/**
	 * 
	 * @param columns
	 * @param filters
	 * @return
	 */
	public Cursor cursorFindBy(List<String> columns, HashMap<String, String> filters) {
		return cursorFindBy(columns, filters, new Vector<OrderBy>(0));
	}
	
	/**
	 * 
	 * @param filters
	 * @param orderBy
	 * @param asc
	 * @return
	 */
	@Deprecated
	public Cursor cursorFindBy(HashMap<String, String> filters, String orderBy, boolean asc){
		List<OrderBy> orderlist = new Vector<OrderBy>(1);
		// A null orderBy still adds a null entry, so the list is not empty and the query gets
		// "ORDER BY null".
		orderlist.add(orderBy != null ? OrderBy.create(orderBy, asc ? Order.ASC : Order.DESC) : null);
		return cursorFindBy(filters, orderlist);
	}
	
	/**
	 * 
	 * @param filters
	 * @param orderBy
	 * @param order
	 * @return
	 */
	@Deprecated
	public Cursor cursorFindBy(HashMap<String, String> filters, String orderBy, Order order){
		List<OrderBy> orderlist = new Vector<OrderBy>(1);
		orderlist.add(orderBy != null ? OrderBy.create(orderBy, order) : null);
		return cursorFindBy(filters, orderlist);
	}
	
	/**
	 * 
	 * @param filters
	 * @param orderby
	 * @return
	 */
	public Cursor cursorFindBy(HashMap<String, String> filters, @Nullable OrderBy orderby){
		return cursorFindBy(null, filters, orderby);
	}
	/**
	 * 
	 * @param columns
	 * @param filters
	 * @param orderby
	 * @return
	 */
	public Cursor cursorFindBy(List<String> columns, HashMap<String, String> filters, @Nullable OrderBy orderby){
		List<OrderBy> orderlist = new Vector<OrderBy>(1);
		// The same holds here: a null orderby turns into "ORDER BY null" rather than no ordering.
		orderlist.add(orderby);
		return cursorFindBy(columns, filters, orderlist);
	}
	
	/**
	 * 
	 * @param filters
	 * @param orderby
	 * @return
	 */
	public Cursor cursorFindBy(HashMap<String, String> filters, @Nullable List<OrderBy> orderby){
		return cursorFindBy(null, filters, orderby);
	}
	/**
	 * Query the Database using a select statement built from the arguments.
	 * Returns a cursor to the query result.
	 * 
	 * If you want to execute an Aggregate select use cursorFindAll() and build
	 * the select manually
	 * 
	 * @param columns
	 * @param filters
	 * @param orderby
	 * @return
	 */
	public Cursor cursorFindBy(List<String> columns, HashMap<String, String> filters, @Nullable List<OrderBy> orderby) {
		String sql = "SELECT ";

		//add selected columns to sql
		if(columns != null && columns.size()>0){
			for (int i = 0; i < columns.size(); i++) {
				String select = columns.get(i);
				sql += select;
				//if there is another add comma
				if(i+1 < columns.size()){
					sql+=",";
				}
			}
		}
		//otherwiese use select all columns star
		else{
			sql +="*";
		}

		//add table
		sql += " FROM "+mEntitySpec.name+" ";

		String[] selectionArgs;
		if(filters == null){
			selectionArgs = new String[0];
		}
		else{
			selectionArgs = new String[filters.size()];
		}

		if(filters!=null && filters.size()!=0){
			int index = 0;
			for (String key : filters.keySet()) {
				if(index == 0){
					sql += "WHERE ";
				}
				else{
					sql += "AND ";
				}
				// Filter keys are placed in the SQL as they are, and only the values are bound.
				// Key and value stay paired because both come from the same keySet pass.
				sql +=  key + " = ? ";
				selectionArgs[index] = filters.get(key);
				index++;
			}
		}

		//support for multiple columns in the order by
		if(orderby != null && orderby.size()!=0){
			sql += "ORDER BY ";
			int numOrderBy = orderby.size();
			for (int i = 0; i < numOrderBy; i++) {
				sql += orderby.get(i) + (i < numOrderBy-1 ? ", " : "");
			}
		}
		// Any columns list, including an aggregate one, is placed into the SELECT as given.
		return mDatabaseManager.getDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * build count select query
	 * 
	 * @param builder
	 * @return
	 */
	public long countBy(@NotNull QueryBuilder builder) {		
		Cursor c = mDatabaseManager.getDatabase().rawQuery(builder.generateCountSql(), builder.generateSelectionArgs());
		
		long output = 0;
		if(c.moveToFirst()){
			output = c.getLong(0);
		}
		c.close();
		return output;
	}
	
	public Long countBy(HashMap<String, String> filters) {
		String query = "SELECT COUNT(*) FROM " + mEntitySpec.name + " ";

		String[] selectionArgs;
		if (filters == null) {
			selectionArgs = new String[0];
		} else {
			selectionArgs = new String[filters.size()];
		}

		if (filters != null && filters.size() != 0) {
			int index = 0;
			for (String key : filters.keySet()) {
				if (index == 0) {
					query += "WHERE ";
				} else {
					query += "AND ";
				}
				query += key + " = ? ";
				selectionArgs[index] = filters.get(key);
				index++;
			}
		}

		Cursor c = mDatabaseManager.getDatabase().rawQuery(query, selectionArgs);
		
		try{
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}finally{
			// The cursor is closed here even when moveToFirst() fails and the method returns -1
			// instead of a count.
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		// -1 marks a count query that returned no row. This differs from countBy(QueryBuilder),
		// which returns 0 then.
		return -1l;
	}

	
	/**
	 * Get vector list instead of one item
	 * 
	 * @param filter
	 * @return
	 */
	public Vector<M> findByFilter(@Nullable  IFilter filter) {
		return getObjectListFromCursor(cursorByFilter(filter));
	}
	
	/**
	 * 
	 * @param filter
	 * @param orderBy
	 * @return
	 */
	public Vector<M> findByFilter(@Nullable IFilter filter, OrderBy orderBy) {
		return getObjectListFromCursor(cursorByFilter(filter,orderBy));
	}
	
	/**
	 * 
	 * @param filter
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Vector<M> findByFilter(@Nullable IFilter filter, OrderBy orderBy, int limit) {
		return getObjectListFromCursor(cursorByFilter(filter,orderBy,limit));
	}
	
	/**
	 * @deprecated Use cursorFindBy() with filter array
	 * @param filter
	 * @return
	 */
	@Deprecated
	public Cursor cursorByFilter(@Nullable IFilter filter) {
		String sql = "SELECT *  FROM " + mEntitySpec.name
				+ ( filter!=null  ? " WHERE " + filter.getSelectionString() : "");
		return makeQuery(sql, filter);
	}
	
	
	/**
	 * 
	 * @param filter
	 * @param orderBy
	 * @return
	 */
	public Cursor cursorByFilter(@Nullable IFilter filter, OrderBy orderBy) {
		String sql = "SELECT *  FROM " + mEntitySpec.name
				+ ( filter!=null  ? " WHERE " + filter.getSelectionString() : "")
				+ " ORDER BY "+ orderBy.toString();
		return makeQuery(sql, filter);
	}
	
	/**
	 * @deprecated 
	 * @param filter
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	@Deprecated
	public Cursor cursorByFilter(@Nullable IFilter filter,  OrderBy orderBy, int limit) {
		String sql = "SELECT *  FROM " + mEntitySpec.name
				+ ( filter!=null  ? " WHERE " + filter.getSelectionString() : "")
				+ " ORDER BY "+ orderBy.toString() + " LIMIT " + limit;
		return makeQuery(sql, filter);
	}
	
	 
	
	/**
	 * Start a select query to retrieve all entities of these table
	 * @return
	 */

	public  QueryBuilder startQuery(){
		return new QueryBuilder().setTable(mEntitySpec.name);
	}
	
	public Cursor makeQuery(@NotNull QueryBuilder builder){
		return mDatabaseManager.getDatabase().rawQuery(builder.generateSql(), builder.generateSelectionArgs());
	}

	private Cursor makeQuery(String sql, IFilter filter) {
		String[] args = null;
		if (filter != null) {
			args = getFilterArgs(filter);
		}
		return mDatabaseManager.getDatabase().rawQuery(sql, args);
	}
	private String[] getFilterArgs(IFilter filter) {
		Object[] values = filter.getValues();
		if (values == null) {
			// A filter without values yields an empty args array. Each value is turned into a
			// string with toString, so null elements are not allowed.
			values = new String[0];
		}
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = values[i].toString();
		}
		return args;
	}

	

}
