/*
 * Writes entities one at a time through the repository inside one database transaction that lasts
 * from openStream to closeStream. The first add opens the transaction if none is open, and each
 * add calls add, update or addOrUpdate on the repository by the mode chosen at construction.
 * Nothing is committed until closeStream runs, so callers must call it after the last add.
 */
package com.obravia.android.core.data.orm.util;

import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.data.orm.base.BaseRepository;

public class BatchStreamJob<M extends BaseEntity> {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int UPDATE_OR_INSERT = 3;

    private BaseDatabaseManager mDatabaseManager;
    private BaseRepository mRepository;

    private int mType;
    /**
     * True between openStream and closeStream; add checks it to open the transaction on first use.
     */
    private boolean mOpened = false;


    public BatchStreamJob(BaseDatabaseManager databaseManager, BaseRepository<M> repository, int type) {
        mDatabaseManager = databaseManager;
        mRepository = repository;
        mType = type;
    }

    public void openStream() {
        mDatabaseManager.getDatabase().beginTransaction();
        mOpened = true;
    }

    /**
     * Marks the transaction successful and ends it, so everything written since openStream is
     * committed. Calling it with no open stream does nothing.
     */
    public void closeStream() {
        if (!mOpened) {
            return;
        }
        mDatabaseManager.getDatabase().setTransactionSuccessful();
        mDatabaseManager.getDatabase().endTransaction();
        mOpened = false;
    }

    public void add(M object) {
        if (!mOpened) {
            openStream();
        }

        // An unknown mode writes nothing, though the transaction has still been opened.
        switch (mType) {
            case INSERT:
                mRepository.add(object);
                break;
            case UPDATE:
                mRepository.update(object);
                break;
            case UPDATE_OR_INSERT:
                mRepository.addOrUpdate(object);
                break;
            default:
                break;
        }
    }
}
