package com.obravia.android.core.view.fakeGridView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.obravia.android.core.R;

/**
 * This class is a ListAdapter is used in FakeGridView for providing grid like structure.  
 * Usually you must provide your own Adapter for ListView  
 */

public class FakeGridViewAdapter extends BaseAdapter{

	// Key of the MetaData tag: any id of this package will do, and the item views' own tag stays
	// free for the wrapped adapter.
	private static final int META_DATA_KEY = R.attr.columnCount;

	private ListAdapter mAdapter;
	private int mColumns = 1;
	private Context mContext;
	private AdapterView.OnItemClickListener mClickListener;
    private float mDividerSize;

	/**
	 * Constructor with parameters
	 * @param context			Current context
	 * @param parentAdapter	Actual ListAdapter for the list, similar to your adapter for ListView
	 * @param columns		Number of columns in this row
     * @param dividerSize   Size of the divider
	 */
	public FakeGridViewAdapter(Context context, ListAdapter parentAdapter, int columns, float dividerSize) {
		mAdapter = parentAdapter;
		mColumns = columns;
		mContext = context;
        mDividerSize = dividerSize;
	}

	/**
	 * Returns the number of rows
	 * @return	int	of rows in the list
	 */
	@Override
	public int getCount() {
		// Rows are rounded up: 7 items in 3 columns give 3 rows, the last holding one item.
		return mAdapter != null ? (int)Math.ceil((double)mAdapter.getCount() / (double)mColumns) : 0;
	}

	/**
	 * Returns an Object from list
	 * @return	Object	from list 
	 */
	@Override
	public Object getItem(int position) {
		// Receives a row position but looks up the wrapped adapter's item at that index.
		return mAdapter != null ? mAdapter.getItem(position) : null;
	}

	/**
	 * Returns an ItemId
	 * @return	long	ItemId
	 */
	@Override
	public long getItemId(int position) {
		return mAdapter != null ? mAdapter.getItemId(position) : 0;
	}

	/**
	 * Returns a View for list
	 * @return	View	A view for list 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View toReturn = null;
		// A row ending in empty placeholders is built anew, so no placeholder is handed to the
		// wrapped adapter as a view to reuse.
		if(convertView == null || ((LinearLayout) convertView).getChildAt(mColumns - 1).getTag(META_DATA_KEY) == null) {
			LinearLayout row = new LinearLayout(mContext);
			// The row is disabled so that only the cell views react to clicks.
			row.setEnabled(false);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			row.setBackgroundResource(android.R.color.white);
			row.setLayoutParams(params);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for(int i = 0; i < mColumns; i++) {
				// Item index runs row by row: row 2 in 3 columns starts at item 6.
				int itemIndex = position * mColumns + i;
				if(itemIndex < mAdapter.getCount()) {
					// Assumes the item view carries LinearLayout.LayoutParams; other params would
					// fail the cast.
					View item = mAdapter.getView(itemIndex, row.getChildAt(i), row);
					if(row.getChildAt(i) == null) {
						LinearLayout.LayoutParams layout  = (LinearLayout.LayoutParams)item.getLayoutParams();
						// Outer edges get the full divider and inner edges half, so two neighbours
						// together add up to one divider.
						layout.topMargin = (int)mDividerSize;
						if(i == 0)
							layout.leftMargin = (int)mDividerSize;
						else
							layout.leftMargin = (int)mDividerSize/2;
						if(i == mColumns-1)
							layout.rightMargin = (int)mDividerSize;
						else
							layout.rightMargin = (int)(mDividerSize/2);
						// Only the last row gets a bottom margin, so the grid has no double gap
						// between rows.
						if(position == getCount()-1)
							layout.bottomMargin = (int)mDividerSize;
						item.setLayoutParams(layout);
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fireOnItemClick(v);
							}
						});
						setMetaData(item, position, itemIndex);
						row.addView(item);
					}    
				} else {
					// Empty cells are invisible weighted placeholders that keep the columns of the
					// last row aligned.
					addEmptyWeightedView(row);
				}

			}
			toReturn = row;
		} else {
			toReturn = convertView;
			LinearLayout row = (LinearLayout) toReturn;
			// Recycled rows keep their cell count; surplus cells are hidden rather than removed.
			for(int i = 0; i < mColumns; i++) {
				int itemIndex = position * mColumns + i;
				if(itemIndex < mAdapter.getCount()) {
					row.getChildAt(i).setVisibility(View.VISIBLE);
					mAdapter.getView(itemIndex, row.getChildAt(i), row);
					setMetaData(row.getChildAt(i), position, itemIndex);
				} 
				else 
					row.getChildAt(i).setVisibility(View.INVISIBLE);
			}
		}

		return toReturn;
	}

	/**
	 * Sets a MetaData for a view
	 * @param view		View that will get MetaData
	 * @param row		int for row index
	 * @param index		int for actual index
	 */
	private void setMetaData(View view, int row, int index) {
		// Reuses the existing MetaData tag, kept under its own key.
		MetaData md = (MetaData) view.getTag(META_DATA_KEY);
		if(md == null)
			md = new MetaData();
		md.index = index;
		md.row = row;
		view.setTag(META_DATA_KEY, md);
	}

	/**
	 * Adds an empty weighted view to ViewGroup
	 * @param container		ViewGroup where the View will be added new
	 */
	private void addEmptyWeightedView(LinearLayout container) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		FrameLayout empty = new FrameLayout(mContext);
		empty.setVisibility(View.INVISIBLE);
		container.addView(empty, params);
	}

	/**
	 * Sets an OnItemClickListener for this list
	 * @param listener		OnItemClickLinstener
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * A Internal mathod for firing OnItemClick event
	 * @param view	Element of the list that was clicked
	 */
	public void fireOnItemClick(View view) {
		if(mClickListener != null) {
			MetaData md = (MetaData)view.getTag(META_DATA_KEY);
			int index = md.index;
			int row = md.row;
			// Passes a null parent, the item index as position and the row as id.
			mClickListener.onItemClick(null, view, index, row);
		}
	}

	/**
	 * MetaData for the View
	 * Save an index of element
	 * Save a row where element if located
	 */
	class MetaData {

		public int row;          

		public int index;
	}
}
