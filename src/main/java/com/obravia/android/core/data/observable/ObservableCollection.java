package com.obravia.android.core.data.observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the subscribers of a collection and sends them its changes; subclasses supply the items.
 */
public abstract class ObservableCollection<T> implements IObservableCollection<T> {

	private final List<CollectionObserver>	mObservers	= new ArrayList<CollectionObserver>();

	public ObservableCollection() {
	}

	@Override
	public void subscribe(CollectionObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	/**
	 * Observers are called on the calling thread, from a copy of the list, so they may subscribe
	 * others while being notified.
	 */
	public void notifyCollectionChanged(CollectionChangedEventArg e) {
		List<CollectionObserver> observers;
		synchronized (mObservers) {
			observers = new ArrayList<CollectionObserver>(mObservers);
		}
		Collection<Object> initiators = new ArrayList<Object>();
		initiators.add(this);
		for (CollectionObserver observer : observers) {
			observer.onCollectionChanged(this, e, initiators);
		}
	}
}
