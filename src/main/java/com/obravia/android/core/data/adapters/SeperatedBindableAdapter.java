/*
 * Joins several bindable adapters into one sectioned list, with a header row before each section.
 * Header data is kept twice: as keys of an insertion-ordered map to the section adapters, and as
 * items of a header adapter that inflates header rows. Both must change together, as addSection
 * and removeSection do. getItem, getItemViewType and getView all walk the sections in order,
 * subtracting each section's size (its items plus its header) until the position falls inside one.
 */
package com.obravia.android.core.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeperatedBindableAdapter<T, U> extends BaseAdapter {
	public static int TYPE_SECTION_HEADER = 0;
	
	protected Map<T, BindableViewAdapter<U>> sections = new LinkedHashMap<T, BindableViewAdapter<U>>();
	/**
	 * The header at index n must belong to the n-th map key, because getView passes the running
	 * section count to this adapter.
	 */
	protected BindableViewArrayAdapter<T> headers;

    private int headerResource;

    public SeperatedBindableAdapter(Context context, int headerResource) {
        headers = new BindableViewArrayAdapter<T>(context, headerResource);
    }

    public void addSection(T headerData, BindableViewAdapter<U> adapter) {
        headers.add(headerData);
        sections.put(headerData, adapter);
    }

    public void removeSection(T headerData) {
        headers.getCollection().remove(headerData);
        sections.remove(headerData);
    }

    public BindableViewArrayAdapter getHeaders() {
        return headers;
    }

    public BindableViewAdapter<U> getSection(T key) {
        return sections.get(key);
    }

    public boolean hasSection(T headerData) {
        return headers.getCollection().contains(headerData);
    }
	
	@Override
	public Object getItem(int position) {
		for(T section : sections.keySet()) {
			BindableViewAdapter adapter = sections.get(section);
			int size = adapter.getCount()+1;
			
			// check if position inside this section
			if(position == 0) return section;
			// Example: sections of 2 and 3 items give position 0 for header A, 1-2 for A's items,
			// 3 for header B and 4-6 for B's items; position 4 becomes 1 after A and maps to B's
			// item 0.
			if(position < size) return adapter.getItem(position-1);
			
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}
	
	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : sections.values()) {
			total += adapter.getCount()+1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for(T section : sections.keySet()) {
			BindableViewAdapter adapter = sections.get(section);
			int size = adapter.getCount()+1;
			
			// check if position inside this section
			if(position == 0) return TYPE_SECTION_HEADER;
			// Section types are offset past the header type and past every earlier section's
			// types, so no two sections share a type number.
			if(position < size) return type + adapter.getItemViewType(position-1);
			
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers report type 0 and so are disabled; positions past the end report -1 and stay
		// enabled.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(T section : sections.keySet()) {
			BindableViewAdapter<U> adapter = sections.get(section);
			int size = adapter.getCount()+1;
			
			// check if position inside this section
			if(position == 0) return headers.getView(sectionnum, convertView, parent);
			if(position < size) return adapter.getView(position-1, convertView, parent);
			
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
