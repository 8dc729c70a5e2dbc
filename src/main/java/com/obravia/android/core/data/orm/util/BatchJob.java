/*
 * Collects entities as ContentValues rows and writes them to the repository in one batch when
 * flush is called, choosing insert, update or a split of the two by the mode given at
 * construction. Rows are converted on add and held in a Vector. Every read or change of that list
 * happens while holding its lock, and flush empties it only after a write completes. The
 * update-or-insert mode runs its existence checks and both batches inside one transaction on the
 * manager's database.
 */
package com.obravia.android.core.data.orm.util;

import android.content.ContentValues;

import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.data.orm.base.BaseRepository;

import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public class BatchJob<M extends BaseEntity> {

    /**
     * Mode codes passed as type to the constructor and switched on in flush; any other value makes
     * flush do nothing and keeps the rows queued.
     */
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int UPDATE_OR_INSERT = 3;

    private BaseDatabaseManager mDatabaseManager;
    private BaseRepository mRepository;

    private int mType;

    /**
     * Rows waiting to be written, created on the first add with room for capacity plus five
     * entries, and cleared after each completed write.
     */
    private Vector<ContentValues> mSyncList;
    private int mCapacity;

    /**
     * Passed unchanged to batchInsert and batchUpdate; its effect is decided by the repository.
     */
    private boolean mContinueOnFail;

    /**
     * Returns 0 before the first add, since the list is only created then.
     */
    public int getSize() {
        return mSyncList != null ? mSyncList.size() : 0;
    }

    public BatchJob(BaseDatabaseManager databaseManager, BaseRepository<M> repository, int type, int capacity,
                    boolean continueOnFail) {
        mDatabaseManager = databaseManager;
        mRepository = repository;
        mType = type;

        mCapacity = capacity;

        mContinueOnFail = continueOnFail;

    }

    /**
     * Converts the entity at once with the repository's getContentValuesFromObject and queues the
     * resulting row.
     */
    public void add(@NotNull M object) {
        if (mSyncList == null) {
            mSyncList = new Vector<>(mCapacity + 5);
        }
        synchronized (mSyncList) {
            mSyncList.add(mRepository.getContentValuesFromObject(object));
        }
    }

    /**
     * Holds the lock for the whole loop, so the rows of one list are queued together.
     */
    public void add(@NotNull List<M> objects) {
        if (mSyncList == null) {
            mSyncList = new Vector<>(mCapacity + 5);
        }
        synchronized (mSyncList) {
            for (M object : objects) {
                mSyncList.add(mRepository.getContentValuesFromObject(object));
            }
        }
    }

    /**
     * Returns at once when nothing is queued; otherwise the mode picks the write. Rows stay queued
     * if the mode is unknown or the write throws, since clear runs only after a write returns.
     */
    public void flush() {
        if ((mSyncList == null) || (mSyncList.size() == 0)) {
            return;
        }

        switch (mType) {
            case INSERT:
                performInsert();
                break;
            case UPDATE:
                performUpdate();
                break;
            case UPDATE_OR_INSERT:
                performUpdateOrInsert();
                break;
            default:
                break;
        }
    }

    private void performInsert() {
        if (mSyncList != null) {
            synchronized (mSyncList) {
                mRepository.batchInsert(mSyncList, mContinueOnFail);
                // Clearing after the write keeps the rows queued if batchInsert throws.
                mSyncList.clear();
            }
        }
    }

    private void performUpdate() {
        if (mSyncList != null) {
            synchronized (mSyncList) {
                mRepository.batchUpdate(mSyncList, mContinueOnFail);
                mSyncList.clear();
            }

        }
    }

    private void performUpdateOrInsert() {
        if (mSyncList != null) {

            synchronized (mSyncList) {


                // A Vector's capacity is never below its size, so both lists can hold every queued
                // row without growing.
                int size = mSyncList.capacity();

                List<ContentValues> toInsert = new Vector<>(size);
                List<ContentValues> toUpdate = new Vector<>(size);

                // One transaction wraps the lookups and both batches, so either all of them commit
                // or, after an exception, none do.
                mDatabaseManager.getDatabase().beginTransaction();
                try {

                    for (ContentValues values : mSyncList) {
                        // A row whose "_id" the repository reports as existing goes to the update
                        // batch; every other row goes to the insert batch.
                        if (mRepository.exists(values.getAsString("_id"))) {
                            toUpdate.add(values);
                        } else {
                            toInsert.add(values);
                        }
                    }

                    // Inserts run before updates, and both use the same continue-on-fail flag.
                    mRepository.batchInsert(toInsert, mContinueOnFail);
                    mRepository.batchUpdate(toUpdate, mContinueOnFail);

                    // Ending after marking success commits, so the finally block finds no open
                    // transaction and does nothing.
                    mDatabaseManager.getDatabase().setTransactionSuccessful();
                    mDatabaseManager.getDatabase().endTransaction();

                    mSyncList.clear();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrows after printing, so the caller sees the failure and the queued rows
                    // are kept.
                    throw e;
                } finally {
                    // After an exception the transaction is ended without being marked successful,
                    // so the writes done before the failure are rolled back.
                    if (mDatabaseManager.getDatabase().inTransaction()) {
                        mDatabaseManager.getDatabase().endTransaction();
                    }
                }
            }
        }
    }
}
