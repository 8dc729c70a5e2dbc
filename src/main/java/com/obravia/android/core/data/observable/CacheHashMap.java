package com.obravia.android.core.data.observable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its maximum size of entries; when full, the entry used longest ago is
 * dropped.
 */
public class CacheHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long	serialVersionUID	= 1L;

	private int					mMaxSize;

	public CacheHashMap(int maxSize) {
		// Access order, so get() counts as use.
		super(16, 0.75f, true);
		mMaxSize = maxSize;
	}

	/**
	 * Shrinking drops the least recently used entries at once.
	 */
	public void reSize(int maxSize) {
		mMaxSize = maxSize;
		Iterator<K> keys = keySet().iterator();
		while (size() > mMaxSize && keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > mMaxSize;
	}
}
