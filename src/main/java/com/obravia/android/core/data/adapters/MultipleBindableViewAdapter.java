/*
 * Backs a list whose rows can use different layouts. Each item's view type is looked up in a map
 * from view type to layout resource to choose its layout. getView inflates a row only when no view
 * is handed back, then binds it the same way the single-layout adapter does. getItemViewType and
 * getViewTypeCount derive the list's recycling types from the same map, so the list hands back
 * only views inflated from the same layout.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obravia.android.core.data.observable.IObservableCollection;
import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.core.view.IBindableListViewItem;
import com.obravia.android.core.view.IBindableView;

import java.util.ArrayList;
import java.util.HashMap;

public class MultipleBindableViewAdapter<T extends IBindable> extends BaseAdapter {
    private static final String TAG = "obravia_multiple_bindable_view_adapter";

    protected Context context;
    protected IObservableCollection<T> collection;
    /**
     * Keys are the values items return from getViewType, and values are layout resource ids; the
     * key order also numbers the view types.
     */
    protected HashMap<Integer, Integer> mTypeLayouts;

    protected LayoutInflater layoutInflater;

    public MultipleBindableViewAdapter(Context context, HashMap<Integer,Integer> typeLayouts) {
        this(context, typeLayouts, null);
    }

    public MultipleBindableViewAdapter(Context context, HashMap<Integer,Integer> typeLayouts, IObservableCollection<T> collection) {
        this.context = context;
        this.collection = collection;
        this.mTypeLayouts = typeLayouts;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (collection != null) ? collection.size() : 0;

    }

    @Override
    public T getItem(int position) {
        // Unlike the single-layout adapter there is no range check, so out-of-range positions go
        // straight to the collection's getItem.
        return (collection != null) ? collection.getItem(position)  : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public IObservableCollection<T> getCollection() {
        return collection;
    }

    public void setCollection(IObservableCollection<T> collection, boolean notifyChanged) {
        this.collection = collection;
        if(notifyChanged) { notifyDataSetChanged(); }
    }

    public void setCollection(IObservableCollection<T> collection) {
        this.collection = collection;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T bindableModel = getItem(position);

        if(convertView == null) {
            // only generate a view if we don't already have one
            convertView = generateViewForType(bindableModel, parent);
        }

        bind(convertView, position);

        return convertView;
    }

    private View generateViewForType(IBindable bindableModel, ViewGroup parent) {
        // inflate the mapped layout if it's available, else return null
        View newView = null;
        int layoutResourceId = getLayoutResourceIdForBindableModel(bindableModel);
        // A negative id means not found: the lookup returns -1 when the model is null or its type
        // has no key.
        if(layoutResourceId >= 0) {
            newView = layoutInflater.inflate(layoutResourceId, parent, false);
        }
        else {
            LogcatHelper.get().d(TAG, "Returning null view ! we don't have a layout for thhis !");
        }
        return newView;
    }

    private int getLayoutResourceIdForBindableModel(IBindable model) {
        if(model != null && mTypeLayouts.containsKey(model.getViewType())) {
            return mTypeLayouts.get(model.getViewType());
        }
        else {
            LogcatHelper.get().d(TAG, "Layout wasn't found for bindable model !!! This model will have no view ! Fix this !");
            return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Gives one type per mapped layout, which matches the 0-based indexes that getItemViewType
        // returns.
        return mTypeLayouts.size();
    }


    /**
     * Return the position of implemented IBindable's getViewType among the typeLayouts keys if
     * there's an object at that position, otherwise return -1
     */
    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        // The list needs types 0..getViewTypeCount()-1, so a view type is given as the position of
        // its key among the typeLayouts keys. A missing item yields IGNORE_ITEM_VIEW_TYPE, so its
        // view is not recycled.
        return (item != null) ? new ArrayList<Integer>(mTypeLayouts.keySet()).indexOf(item.getViewType()) : IGNORE_ITEM_VIEW_TYPE;
    }

    protected void bind(View view, int position) {
        if(view instanceof IBindableView) {
            IBindableView<T> bindableView = (IBindableView<T>)view;
            // bind reads the collection directly, so it expects a non-null collection with an item
            // at this position.
            bindableView.bind(collection.getItem(position));
        }
        else if(view instanceof IBindableListViewItem) {
            IBindableListViewItem<T> bindableView = (IBindableListViewItem<T>)view;
            bindableView.bind(collection.getItem(position), position);
        }

    }
}
