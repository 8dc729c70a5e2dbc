package com.obravia.android.core.data.observable;

/**
 * Cache of parsed model objects, by position; it evicts like CacheHashMap.
 */
public class CacheModelHashMap<K, V> extends CacheHashMap<K, V> {

	private static final long	serialVersionUID	= 1L;

	public CacheModelHashMap(int maxSize) {
		super(maxSize);
	}
}
