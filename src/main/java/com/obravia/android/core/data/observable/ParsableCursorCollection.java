/*
 * Exposes cursor rows as an ObservableCollection of parsed values: the repository turns the
 * current row into an entity, the parse proxy turns that into a U, and the result is cached per
 * position. The cursor's DataSetObserver clears that cache, recounts rows and raises a Reset, so
 * cached items do not outlive a requery or cursor swap. setCursor and requery both end in that
 * observer. The cache is sized from the visible counts passed to setVisibleChildrenCount.
 */
package com.obravia.android.core.data.observable;

import android.database.Cursor;
import android.database.DataSetObserver;

import com.obravia.android.core.data.adapters.IParseProxy;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.data.orm.base.BaseRepository;

import java.util.WeakHashMap;

public class ParsableCursorCollection<T extends BaseEntity, U> extends
		ObservableCollection<U> {

	protected final DataSetObserver mCursorDataSetObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			reInitCacheCursorRowCount();
			CollectionChangedEventArg eventArg = new CollectionChangedEventArg(
					CollectionChangedEventArg.Action.Reset, null);
			notifyCollectionChanged(eventArg);
		};
	};

	protected final BaseRepository<T> mRepository;
	protected Cursor mCursor;
	protected int mCursorRowsCount;
	protected ICursorCacheManager<U> mCacheManager;
	private IParseProxy<T, U> mParser;

	public ParsableCursorCollection(BaseRepository<T> repository,IParseProxy<T, U> parser) {
		this(repository, null, parser);
	}
	
	public ParsableCursorCollection(BaseRepository<T> repository, Cursor cursor,IParseProxy<T, U> parser) {
		super();
		mParser = parser;
		mRepository = repository;
		mCursor = cursor;
		// Must be assigned before the observer's first call below, which clears it.
		mCacheManager = new DefaultCursorCacheManager<U>();
		if (cursor != null){
			cursor.registerDataSetObserver(mCursorDataSetObserver);
			mCursorDataSetObserver.onChanged();
		}
	}

	public void setCursor(Cursor cursor) {
		// Unregisters the old cursor without closing it; a Reset follows even when the new cursor
		// is null.
		if (mCursor != cursor) {
			if (mCursor != null) {
				mCursor.unregisterDataSetObserver(mCursorDataSetObserver);
			}
			mCursor = cursor;
			if (mCursor != null) {
				mCursor.registerDataSetObserver(mCursorDataSetObserver);
			}
			mCursorDataSetObserver.onChanged();
		}
	}

	/**
	 * @return the cursor
	 */
	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public U getItem(int position) {
		if (mCursor == null) {
			return null;
		}
		// A cache hit skips the cursor entirely. On a miss the cursor is positioned first because
		// createEntity reads the current row; the parser gets both position and entity, and its
		// result is cached under that position. A null result looks like a miss, so that row is
		// parsed again on each call.
		U result = mCacheManager.get(position);
		if (result == null) {
			mCursor.moveToPosition(position);
			result = mParser.onParse(position, createEntity());
			mCacheManager.put(position, result);
		}
		return result;
	}

	@Override
	public int size() {
		return mCursorRowsCount;
	}

	@Override
	public void onLoad(int position) {
		/* no need to do anything here as items are parsed lazily */
	}

	public void requery() {
		if (mCursor != null) {
			// Cursor.requery() notifies the registered observer; with no cursor it is called
			// directly so size() becomes 0 and a Reset is still sent.
			mCursor.requery();
		} else {
			mCursorDataSetObserver.onChanged();
		}
	}

	protected void reInitCacheCursorRowCount() {
		mCacheManager.clear();
		mCursorRowsCount = mCursor == null ? 0 : mCursor.getCount();
	}

	protected T createEntity() {
		// Reads whatever row the cursor is on, so the cursor has to be moved first.
		return mRepository.getObjectFromCursor(mCursor);
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the cursor at collection time and swallows failures so super.finalize() always
		// runs.
		try {
			mCursorRowsCount = 0;
			if (mCursor != null) {
				mCursor.unregisterDataSetObserver(mCursorDataSetObserver);
				if (!mCursor.isClosed()) {
					mCursor.close();
				}
				mCursor = null;
			}
		} catch (Exception e) {
			// intentional blank
		} finally {
			super.finalize();
		}

	}

	@Override
	public void setVisibleChildrenCount(Object setter, int total) {
		mCacheManager.hintCacheSize(setter, total);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	public interface ICursorCacheManager<ElType> {
		public ElType get(int position);

		public void put(Integer position, ElType element);

		public void hintCacheSize(Object originator, int totalCount);

		public void clear();
		
		public int getSize();
	}

	public static class DefaultCursorCacheManager<U> implements
			ICursorCacheManager<U> {

		private CacheModelHashMap<Integer, U> mCache;
		private WeakHashMap<Object, Integer> cachingOriginators = new WeakHashMap<Object, Integer>();
		private int mMinSize = 30;
		private float mExtra = 2;

		public DefaultCursorCacheManager() {
			super();
			mCache = new CacheModelHashMap<Integer, U>(mMinSize);
		}

		public DefaultCursorCacheManager(int minimumSize, float extraProcent) {
			super();
			// Initial capacity comes from the raw arguments; the clamped mMinSize and mExtra only
			// affect later hints, e.g. (0, 0.5f) starts at 0 but later resizes with 30 and 2.
			mCache = new CacheModelHashMap<Integer, U>((int) (minimumSize * extraProcent));
			mMinSize = minimumSize <= 0 ? mMinSize : minimumSize;
			mExtra = (extraProcent > 1.0) ? extraProcent : mExtra;
		}

		@Override
		public void clear() {
			mCache.clear();
		}

		@Override
		public void put(Integer key, U value) {
			mCache.put(key, value);
		}

		@Override
		public U get(int key) {
			return mCache.get(key);
		}
		
		@Override
		public int getSize(){
			return mCache.size();
		}

		@Override
		public void hintCacheSize(Object originator, int totalCount) {
			cachingOriginators.put(originator, totalCount);

			// Capacity becomes max(sum of live originators' hints, mMinSize) times mExtra: one
			// originator hinting 50 gives 100 entries, hinting 5 gives 60.
			int totalMax = 0;
			for (Integer value : cachingOriginators.values()) {
				totalMax += value;
			}
			totalMax = totalMax < mMinSize ? mMinSize : totalMax;

			mCache.reSize((int) (totalMax * mExtra));
		}

	}

}
