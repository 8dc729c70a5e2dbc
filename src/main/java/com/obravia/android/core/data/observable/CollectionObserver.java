package com.obravia.android.core.data.observable;

import java.util.Collection;

/**
 * Receives the changes of the IObservableCollection it subscribed to.
 */
public interface CollectionObserver {

	/**
	 * @param sender the collection that changed
	 * @param e what changed
	 * @param initiators the objects the change came from, starting with the sender
	 */
	public void onCollectionChanged(IObservableCollection<?> sender, CollectionChangedEventArg e, Collection<Object> initiators);
}
