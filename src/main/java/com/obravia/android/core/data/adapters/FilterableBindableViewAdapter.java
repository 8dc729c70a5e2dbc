/*
 * Shows only those items of a source collection whose contains check passes for a fixed filter
 * string. The four-argument constructor builds the filtered list once and subscribes to the
 * source. Every later change to the source rebuilds the filtered list from scratch and makes it
 * the adapter's collection. The filtered list is a fresh copy each time, not a view onto the
 * source.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;

import com.obravia.android.autocomplete.IFilterable;
import com.obravia.android.core.data.observable.ArrayListObservable;
import com.obravia.android.core.data.observable.CollectionChangedEventArg;
import com.obravia.android.core.data.observable.CollectionObserver;
import com.obravia.android.core.data.observable.IObservableCollection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterableBindableViewAdapter<T extends IFilterable> extends BindableViewAdapter {

    private IObservableCollection<T> originalCollection;
    private ArrayListObservable<T> filteredCollection;
    private String filterString;

    public FilterableBindableViewAdapter(@NotNull Context context, @NotNull int viewId) {
        super(context, viewId);
    }

    public FilterableBindableViewAdapter(@NotNull Context context, @NotNull int viewId, @Nullable IObservableCollection collection, String filterString) {
        super(context, viewId);
        this.originalCollection = collection;
        this.filterString = filterString;
        this.setCollection(getFilteredCollection());
        this.originalCollection.subscribe(new CollectionObserver() {
            @Override
            public void onCollectionChanged(IObservableCollection<?> sender, CollectionChangedEventArg e, Collection<Object> initiators) {
                // Each change builds a new filtered list and swaps it in, notifying the adapter so
                // a showing list redraws; the event is then forwarded to that new list's own observers.
                FilterableBindableViewAdapter.this.setCollection(FilterableBindableViewAdapter.this.getFilteredCollection(), true);
                filteredCollection.notifyCollectionChanged(e);
            }
        });
    }

    public IObservableCollection<T> getFilteredCollection() {
        // Replaces the field on every call, so the observer's forwarding step reaches the list
        // just built; a list handed out earlier stops being updated.
        filteredCollection = new ArrayListObservable<T>();
        for(int i = 0; i < originalCollection.size(); i++)
        {
            T item = originalCollection.getItem(i);
            // Source order is kept: with source [a, b, c] and only b matching, the result is [b].
            if(item.contains(filterString)){
                filteredCollection.add(item);
            }
        }
        return filteredCollection;
    }
}
