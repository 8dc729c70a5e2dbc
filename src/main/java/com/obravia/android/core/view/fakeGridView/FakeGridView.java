/*
 * List view that shows its items as a grid by wrapping each adapter it is given in a
 * FakeGridViewAdapter, which packs several items into each row. The column count and divider size
 * come from layout attributes, and the item click listener is held here so it reaches any later
 * wrapper.
 */
package com.obravia.android.core.view.fakeGridView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.obravia.android.core.R;
import com.obravia.android.core.view.ObraviaListView;

public class FakeGridView extends ObraviaListView{

	private int mColumnsCount = 1;
	private FakeGridViewAdapter mAdapter;
	private AdapterView.OnItemClickListener mClickListener;
	private float mDividerSize;
	private Context mContext;

	public FakeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if(!isInEditMode())
			setSelector(android.R.color.transparent);
		construct(context, attrs);
	}

	public FakeGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		if(!isInEditMode())
			setSelector(android.R.color.transparent);
		construct(context, attrs);
	}

	/**
	 * Affects only adapters set afterwards, since the count is passed to the wrapper in
	 * setAdapter.
	 */
	public void setColumnCount(int count) {
		mColumnsCount = count;
	}

	/**
	 * Initialize the FakeGridView from layout attributes
	 * @param context	Current context
	 * @param attrs		Attribute set from FakeGridView in layout
	 */
	private void construct(Context context, AttributeSet attrs) {
		TypedArray styled = context.getTheme().obtainStyledAttributes(attrs,R.styleable.FakeGridView, 0, 0);

		try {
			// Defaults: divider size 1 px, column count 1.
			mDividerSize = styled.getDimension(R.styleable.FakeGridView_dividerSize, 1);
			// Default is one column, with a divider size of one pixel.
			mColumnsCount = styled.getInteger(R.styleable.FakeGridView_columnCount, 1);
		} finally {
			styled.recycle();
		}
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		mAdapter = new FakeGridViewAdapter(mContext, adapter, mColumnsCount, mDividerSize);
		// Passing the stored listener lets setOnItemClickListener be called before or after
		// setAdapter.
		mAdapter.setItemClickListener(mClickListener);
		super.setAdapter(mAdapter);
	}

	@Override 
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mClickListener = listener;
		if(mAdapter != null) {
			mAdapter.setItemClickListener(mClickListener);
		}
	}
}
