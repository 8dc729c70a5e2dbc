/*
 * Binds each row to a value converted from the collection item rather than to the item itself. The
 * parse proxy receives the position and the item and returns what the row view binds. Inflation
 * and recycling come from the base adapter.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;
import android.view.View;

import com.obravia.android.core.data.observable.IObservableCollection;
import com.obravia.android.core.view.IBindableListViewItem;
import com.obravia.android.core.view.IBindableView;

public class ParsableBindableViewAdapter<T, U> extends BindableViewAdapter<T> {
    protected IParseProxy<T, U> parseListener;

    public ParsableBindableViewAdapter(Context context, int viewId, IObservableCollection<T> collection, IParseProxy<T, U> parseListener) {
        super(context, viewId, collection);
        this.parseListener = parseListener;
    }

    public ParsableBindableViewAdapter(Context context, int viewId, IParseProxy<T, U> parseListener) {
        super(context, viewId);
        this.parseListener = parseListener;
    }

    @Override
    protected void bind(View view, int position) {
        // Without a proxy no binding happens at all, so reused rows keep whatever their previous
        // item set.
        if(parseListener != null) {
            if (view instanceof IBindableView) {
                IBindableView<U> bindableView = (IBindableView<U>) view;
                // onParse runs on every bind, including rows scrolled back into view, so it is
                // called again for the same position.
                bindableView.bind(this.parseListener.onParse(position, this.collection.getItem(position)));
            } else if (view instanceof IBindableListViewItem) {
                IBindableListViewItem<U> bindableView = (IBindableListViewItem<U>) view;
                bindableView.bind(this.parseListener.onParse(position, this.collection.getItem(position)), position);
            }
        }
    }
}
