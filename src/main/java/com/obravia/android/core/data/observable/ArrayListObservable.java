package com.obravia.android.core.data.observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Observable collection kept in memory in an ArrayList.
 */
public class ArrayListObservable<T> extends ObservableCollection<T> {

	private final List<T>	mItems	= new ArrayList<T>();

	public ArrayListObservable() {
		super();
	}

	/**
	 * Appends the item and tells the subscribers with an Add event.
	 */
	public void add(T item) {
		mItems.add(item);
		notifyCollectionChanged(new CollectionChangedEventArg(CollectionChangedEventArg.Action.Add, Collections.singletonList(item)));
	}

	/**
	 * Removes the first occurrence of the item; subscribers get a Remove event only when it was
	 * there.
	 */
	public boolean remove(Object item) {
		boolean removed = mItems.remove(item);
		if (removed) {
			notifyCollectionChanged(new CollectionChangedEventArg(CollectionChangedEventArg.Action.Remove, Collections.singletonList(item)));
		}
		return removed;
	}

	public boolean contains(Object item) {
		return mItems.contains(item);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public void onLoad(int position) {
		/* items are in memory already */
	}

	@Override
	public void setVisibleChildrenCount(Object setter, int total) {
		/* nothing to cache */
	}

	@Override
	public boolean isNull() {
		return false;
	}
}
