package com.obravia.android.core.data.observable;

import java.util.List;

/**
 * Describes one change of an observable collection: the kind of change and the items involved
 * (null for Reset).
 */
public class CollectionChangedEventArg {

	public enum Action {
		Add, Remove, Reset
	}

	public final Action		action;
	public final List<?>	items;

	public CollectionChangedEventArg(Action action, List<?> items) {
		this.action = action;
		this.items = items;
	}
}
