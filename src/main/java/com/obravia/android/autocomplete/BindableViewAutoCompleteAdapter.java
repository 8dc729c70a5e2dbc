package com.obravia.android.autocomplete;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.obravia.android.core.data.adapters.BindableViewAdapter;
import com.obravia.android.core.data.observable.ArrayListObservable;
import com.obravia.android.core.data.observable.IObservableCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggestion adapter for an AutoCompleteTextView: shows the items of the collection whose
 * contains() accepts the typed text, bound into the given layout.
 */
public class BindableViewAutoCompleteAdapter<T extends IFilterable> extends BindableViewAdapter<T> implements Filterable {

    @Nullable
    private final IObservableCollection<T> mOriginalCollection;

    public BindableViewAutoCompleteAdapter(@NotNull Context context, int viewId, @Nullable IObservableCollection<T> collection) {
        super(context, viewId, collection);
        mOriginalCollection = collection;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter thread; the matches go into a new list so the shown one is
                // not touched here. No text means every item.
                ArrayListObservable<T> filtered = new ArrayListObservable<T>();
                if (mOriginalCollection != null) {
                    for (int i = 0; i < mOriginalCollection.size(); i++) {
                        T item = mOriginalCollection.getItem(i);
                        if (constraint == null || item.contains(constraint)) {
                            filtered.add(item);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setCollection((ArrayListObservable<T>) results.values);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
