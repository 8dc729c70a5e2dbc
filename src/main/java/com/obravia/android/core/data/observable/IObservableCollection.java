package com.obravia.android.core.data.observable;

/**
 * A read-only, position-indexed collection that tells its subscribers when it changes.
 */
public interface IObservableCollection<T> {

	public int size();

	public T getItem(int position);

	/**
	 * Hint that the item at this position is about to be shown.
	 */
	public void onLoad(int position);

	/**
	 * Hint from a view (setter) about how many items it shows at once, so caches can be sized.
	 */
	public void setVisibleChildrenCount(Object setter, int total);

	public boolean isNull();

	public void subscribe(CollectionObserver observer);
}
