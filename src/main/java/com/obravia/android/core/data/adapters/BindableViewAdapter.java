/*
 * Backs a list with an observable collection and one layout resource. Each row is inflated from
 * that layout once, reused when the list hands a view back, and then filled by bind. A null
 * collection counts as empty. Binding happens only when the row view itself implements one of the
 * two bindable view interfaces; other views are returned just as inflated.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obravia.android.core.data.observable.IObservableCollection;
import com.obravia.android.core.view.IBindableListViewItem;
import com.obravia.android.core.view.IBindableView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BindableViewAdapter<T> extends BaseAdapter {
	protected Context context;
	protected IObservableCollection<T> collection;
	protected int viewId;
	
	protected LayoutInflater layoutInflater;
	
	public BindableViewAdapter(@NotNull Context context, @NotNull int viewId) {
		this(context, viewId, null);
	}
	
	public BindableViewAdapter(@NotNull Context context, @NotNull int viewId, @Nullable IObservableCollection<T> collection) {
		this.context = context;
		this.collection = collection;
		this.viewId = viewId;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return collection != null ? collection.size() : 0;

	}

	@Override
	public T getItem(int position) {
		// Positions outside 0..size-1 and a null collection give null rather than an exception;
		// for a collection of 3 items, position 3 returns null.
		return (collection != null && position >= 0 && position < collection.size()) ? collection.getItem(position) : null;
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
	
	/**
	 * Unlike the two-argument form, this does not call notifyDataSetChanged, so a list already on
	 * screen keeps its old rows until notified.
	 */
	public void setCollection(IObservableCollection<T> collection) {
		this.collection = collection;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = layoutInflater.inflate(viewId, parent, false);
		}
		
		// This runs for reused views too, so a bind implementation must overwrite every field that
		// a previous item set.
		bind(convertView, position);
		
		return convertView;
	}
	
	protected void bind(View view, int position) {
		if(view instanceof IBindableView) {
			IBindableView<T> bindableView = (IBindableView<T>)view;
			bindableView.bind(collection.getItem(position));
		}
		else if(view instanceof IBindableListViewItem) {
			IBindableListViewItem<T> bindableView = (IBindableListViewItem<T>)view;
			bindableView.bind(collection.getItem(position), position);
		}
		
	}
}
