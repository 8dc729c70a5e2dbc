/*
 * Narrows the base adapter to an array-backed observable list, creating an empty one when none is
 * given, so items can be appended directly.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;

import com.obravia.android.core.data.observable.ArrayListObservable;

public class BindableViewArrayAdapter<T> extends BindableViewAdapter<T> {
    public BindableViewArrayAdapter(Context context, int viewId) {
        this(context, viewId, new ArrayListObservable<T>());
    }

    public BindableViewArrayAdapter(Context context, int viewId, ArrayListObservable<T> collection) {
        super(context, viewId, collection);
    }

    @Override
    public ArrayListObservable<T> getCollection() {
        // The cast relies on the collection having been set through this class's typed
        // constructors and setters.
        return (ArrayListObservable<T>)collection;
    }

    public void setCollection(ArrayListObservable<T> collection, boolean notifyChanged) {
        super.setCollection(collection, notifyChanged);
    }

    public void setCollection(ArrayListObservable<T> collection) {
        super.setCollection(collection);
    }

    /**
     * Appends to the backing list; the adapter itself calls no notifyDataSetChanged here.
     */
    public void add(T item) {
        ((ArrayListObservable<T>)collection).add(item);
    }
}
