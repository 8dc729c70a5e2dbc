/*
 * Presents the rows of an Android Cursor as an ObservableCollection: size comes from a row count
 * taken at each reset, and getItem(int) moves the cursor to the row and lets a subclass build the
 * element from it. A DataSetObserver registered on the current cursor clears the cache manager,
 * recounts rows and raises a Reset event whenever the cursor reports a change. setCursor and
 * requery both end in that same observer. The nested cache manager sizes its cache from the
 * visible counts that callers report through setVisibleChildrenCount.
 */
package com.obravia.android.core.data.observable;

import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObservableContentResolverCollection<T> extends
		ObservableCollection<T> {

	/**
	 * Recounts before notifying, so listeners that call size() while handling the Reset already
	 * see the new count.
	 */
	protected final DataSetObserver mCursorDataSetObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			reInitCacheCursorRowCount();
			CollectionChangedEventArg eventArg = new CollectionChangedEventArg(
					CollectionChangedEventArg.Action.Reset, null);
			notifyCollectionChanged(eventArg);
		};
	};
	protected ICursorCacheManager<T> mCacheManager;
	protected Cursor mCursor;
	protected int mCursorRowsCount;

	public ObservableContentResolverCollection(@Nullable Cursor cursor) {
		super();
		mCursor = cursor;
		// Assigned before the observer first fires, because onChanged clears it; with a null
		// cursor no Reset is raised and size() stays 0.
		mCacheManager = new DefaultCursorCacheManager<T>();
		if (cursor != null){
			cursor.registerDataSetObserver(mCursorDataSetObserver);
			mCursorDataSetObserver.onChanged();
		}
	}

	public void setCursor(@Nullable Cursor cursor) {
		// Passing the current cursor again does nothing. The old cursor is only unregistered, not
		// closed, so the caller keeps owning it, and a Reset is raised even when the new cursor is
		// null.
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
	public int size() {
		return mCursorRowsCount;
	}

	@Override
	public void onLoad(int position) {
		/* no need to do anything here as items are read lazily */
	}

	public void requery() {
		if (mCursor != null) {
			// Cursor.requery() notifies registered observers, which performs the reset; without a
			// cursor the observer is called directly so the count drops to 0 and listeners still
			// get a Reset.
			mCursor.requery();
		} else {
			mCursorDataSetObserver.onChanged();
		}
	}

	protected void reInitCacheCursorRowCount() {
		mCacheManager.clear();
		mCursorRowsCount = mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the cursor when the collection is collected, so a cursor handed in ends up owned
		// by this collection; any exception is swallowed so super.finalize() still runs.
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

	@Override
	@Nullable
	public T getItem(int position) {
		if (getCursor() == null) {
			return null;
		}
		// Bounds use the cursor's live count, not mCursorRowsCount; with 3 rows, position 3 or -1
		// returns null without moving the cursor.
		if (position < 0 || position >= getCursor().getCount()) {
			return null;
		}
		getCursor().moveToPosition(position);
		T result = getItem();
		return result;
	}

	/**
	 * Called only after the cursor has been moved to the wanted row; implementations read that
	 * current row.
	 */
	@NotNull
	public abstract T getItem();
	
	public interface ICursorCacheManager<ElType> {
		public ElType get(int position);

		public void put(Integer position, ElType element);

		public void hintCacheSize(Object originator, int totalCount);

		public void clear();
		
		public int getSize();
	}

	public static class DefaultCursorCacheManager<T> implements
			ICursorCacheManager<T> {

		private CacheHashMap<Integer, T> mCache;
		private WeakHashMap<Object, Integer> cachingOriginators = new WeakHashMap<Object, Integer>();
		private int mMinSize = 30;
		private float mExtra = 2;

		public DefaultCursorCacheManager() {
			super();
			mCache = new CacheHashMap<Integer, T>(mMinSize);
		}

		public DefaultCursorCacheManager(int minimumSize, float extraProcent) {
			super();
			mCache = new CacheHashMap<Integer, T>((int) (minimumSize * extraProcent));
			mMinSize = minimumSize <= 0 ? mMinSize : minimumSize;
			mExtra = (extraProcent > 1.0) ? extraProcent : mExtra;
		}

		@Override
		public void clear() {
			mCache.clear();
		}

		@Override
		public void put(Integer key, T value) {
			mCache.put(key, value);
		}

		@Override
		public T get(int key) {
			return mCache.get(key);
		}

		@Override
		public int getSize() {
			return mCache.size();
		}

		@Override
		public void hintCacheSize(Object originator, int totalCount) {
			cachingOriginators.put(originator, totalCount);

			// Sums the latest hint of each originator still reachable, since the WeakHashMap drops
			// collected ones, raises it to mMinSize, then scales by mExtra: hints 10 and 15 give
			// 25, raised to 30, cache resized to 60; hints 20 and 25 give 45 and 90. A repeated
			// hint from one originator replaces its earlier value.
			int totalMax = 0;
			for (Integer value : cachingOriginators.values()) {
				totalMax += value;
			}
			totalMax = totalMax < mMinSize ? mMinSize : totalMax;

			mCache.reSize((int) (totalMax * mExtra));
		}

	}

}
