/*
 * A horizontally scrolling picker that shows adapter views side by side, each half the component's
 * width, between two quarter-width spacer views, so the item at the current scroll position sits
 * centred. onLayout sizes the children and retries every 500 ms until their measured widths match.
 * A selection requested before then is stored and applied once they do. Touches are handled here
 * rather than by the scroll view: drags move the content at two thirds of the finger's distance,
 * release snaps to the nearest slot in a direction-dependent way, and taps on the outer
 * three-eighths step one item. onSelection clamps the index and notifies the listener only when it
 * changes.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal Selector
 */
public class HorizontalSelector extends HorizontalScrollView implements OnGestureListener, OnTouchListener {

    /**
     * Adapter for fill the HorizontalSelector with data
     */
    public interface HorizontalSelectorAdapter {
        public View getView(int position, ViewGroup itemParent);
        public int getCount();
    }

    /**
     * Interface for receiving HorizontalSelector events
     */
    public interface HorizontalSelectorListener {
        public void onSelectionChanged(int index);
    }

    /**
     * The scroll view's single child; once sized it holds the left spacer, the adapter views in
     * order, then the right spacer.
     */
    private LinearLayout mElementWrapper;

    /**
     * Half of mComponentWidth, set in onLayout; it is also the scroll distance between
     * neighbouring items. Both stay 0 until a layout with non-zero width.
     */
    private int mElementWidth = 0;
    private int mComponentWidth = 0;

    /**
     * Last x seen during a drag; -1 means no drag, and move events are ignored until the next down
     * sets it.
     */
    private float mTouchHistoryX = -1;
    /**
     * x at the down event, compared with the last drag x on release to tell the drag direction.
     */
    private float mTouchFirstX = -1;

    private GestureDetector mGestureDetector;

    /**
     * Becomes true only when every adapter view's laid-out width equals mElementWidth; until then
     * selections are deferred and layout is retried.
     */
    private boolean mChildViewsHaveCorrectWidth = false;
    /**
     * Index to scroll to after the next successful sizing pass; onSelection also updates it, so a
     * later relayout keeps the current item.
     */
    private int mIndexAfterLayout = 0;

    private HorizontalSelectorAdapter mAdapter = null;
    /**
     * Cleared during a rebuild; onLayout rebuilds the views if it finds this false.
     */
    private boolean mViewsUpdated = false;

    private HorizontalSelectorListener mListener = null;
    /**
     * Last index reported to the listener; it starts at 0, so a first selection of 0 sends no
     * callback.
     */
    private int mSelectedIndex = 0;

    /** First padding view */
    private View mPaddingLeft;
    /** Right padding view */
    private View mPaddingRight;

    /** Layout retry, posted while the child view widths are not right yet */
    private final Runnable mLayoutRetry = new Runnable() {
        @Override
        public void run() {
            // Calls this class's sizing pass directly, so the width check sees whatever widths the
            // children received since the last attempt.
            HorizontalSelector.this.onLayout(true,0,0,0,0);
        }
    };
    
    public HorizontalSelector(Context context) {
        super(context);
        __construct();
    }
    
    public HorizontalSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        __construct();
    }
    
    public HorizontalSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        __construct();
    }
    
    private void __construct() {
        // Touch events go to the detector first; onTouch handles the raw event only when the
        // detector did not consume it.
        mGestureDetector = new GestureDetector(this);
        this.setOnTouchListener(this);
        
        this.setHorizontalScrollBarEnabled(false);
        
        // Fills the scroll view; its children are added from the adapter and resized in onLayout.
        mElementWrapper = new LinearLayout(this.getContext());
        mElementWrapper.setOrientation(LinearLayout.HORIZONTAL);
        mElementWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        this.addView(mElementWrapper);
    }    
    
    
    // listener functions
    
    public void setListener(HorizontalSelectorListener listener) {
        this.mListener = listener;
    }
    
    public HorizontalSelectorListener getListener() {
        return this.mListener;
    }
    
    // Adapter functions
    
    public void setAdapter(HorizontalSelectorAdapter adapter) {
        this.mAdapter = adapter;
        // Swapping the adapter rebuilds the views at once and reruns sizing, which may defer the
        // selection again.
        this.invalidateData();
    }
    
    public HorizontalSelectorAdapter getAdapter() {
        return this.mAdapter;
    }
    
    /**
     * Call after the adapter's count or views change; the rebuild drops the spacers, and the
     * sizing pass recreates them.
     */
    public void invalidateData() {
        recreateChildViews();
        
        onLayout(true,0,0,0,0);
    }



    /**
     * Before widths are confirmed, only the index is stored, and onLayout applies it later. Once
     * confirmed, with mElementWidth 400, index 3 scrolls to x = 1200 at once, without animation.
     */
    public void setSelection(int index) {
        if (!this.mChildViewsHaveCorrectWidth) {
            mIndexAfterLayout = index;
        } else {
            this.scrollTo(mElementWidth * index, 0);
            this.onSelection(index);
        }
    }

    /**
     * Discard all views in the element wrapper and create new
     * ones from the newly set views.
     */
    private void recreateChildViews() {
        // Cleared first, so if the wrapper were missing the flag stays false and onLayout would
        // try the rebuild again.
        this.mViewsUpdated = false;

        if (mElementWrapper != null) {
            mElementWrapper.removeAllViews();
            // removeAllViews already dropped the spacers, so their references are cleared and
            // onLayout adds a new pair.
            mPaddingLeft = null;
            mPaddingRight = null;

            if (mAdapter != null) {
                int numViews = mAdapter.getCount();
                for (int i=0; i<numViews; i++) {
                    // Each view is requested fresh with the wrapper as its parent; no views are
                    // reused between rebuilds.
                    mElementWrapper.addView(mAdapter.getView(i,mElementWrapper));
                }
            }

            this.mViewsUpdated = true;
        }
    }

    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        int width = this.getWidth();
        
        // no need to layout while width is invalid
        if (width != 0) {
            mComponentWidth = width;
            // Fading edges match the spacer width: for a width of 800 both are 200.
            this.setFadingEdgeLength(mComponentWidth / 4);
        
            if (this.getChildCount() != 0 && mElementWrapper != null) {

                // check if views are fresh
                if (!this.mViewsUpdated) {
                    this.recreateChildViews();
                }
            
                // For a width of 800 each item is 400 wide and scrolling 400 moves one item; with
                // width 801 integer division gives 400.
                mElementWidth = mComponentWidth / 2;

                // Starts true and is ANDed per view. getWidth reflects the last completed layout,
                // so a view whose new params are not applied yet fails the check and schedules a
                // retry. With no adapter views it stays true.
                this.mChildViewsHaveCorrectWidth = true;
                int viewcount = mElementWrapper.getChildCount();
                for(int i=0;i<viewcount;i++) {
                    View v = mElementWrapper.getChildAt(i);
                    // Spacers are skipped because they are half an item wide and are replaced
                    // below.
                    if ( v != null && !v.equals(mPaddingLeft) && !v.equals(mPaddingRight)) {
                        v.setLayoutParams(new LinearLayout.LayoutParams(mElementWidth, LinearLayout.LayoutParams.FILL_PARENT));
                        this.mChildViewsHaveCorrectWidth = this.mChildViewsHaveCorrectWidth & (mElementWidth == v.getWidth());
                    }
                }

                // Old spacers are removed before new ones are made, so the wrapper never holds
                // more than one pair.
                if (this.mPaddingLeft != null) {
                    mElementWrapper.removeView(this.mPaddingLeft);
                }

                if (this.mPaddingRight != null) {
                    mElementWrapper.removeView(this.mPaddingRight);
                }

                // Both spacers share this params object, each mElementWidth / 2 wide, which
                // centres the item at the current scroll offset.
                LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(mElementWidth / 2, LinearLayout.LayoutParams.FILL_PARENT);
                this.mPaddingLeft = new View(this.getContext());
                this.mPaddingLeft.setLayoutParams(paddingParams);
                // Inserted at index 0 so it comes before every item; the right spacer is appended
                // after the last one.
                this.mElementWrapper.addView(this.mPaddingLeft, 0, paddingParams);

                this.mPaddingRight = new View(this.getContext());
                this.mPaddingRight.setLayoutParams(paddingParams);
                this.mElementWrapper.addView(this.mPaddingRight,paddingParams);
            }
        }

        // it was not possible to determine child view layout, retry in a bit
        if (!this.mChildViewsHaveCorrectWidth) {
            // Retries layout after 500 ms on the UI thread until widths match; a retry already
            // waiting is replaced, and a detached view holds it until it is attached again.
            this.removeCallbacks(mLayoutRetry);
            this.postDelayed(mLayoutRetry, 500);
        } else {
            // Reapplies the stored index on every successful layout; onSelection notifies only if
            // the index differs from the last one reported.
            this.scrollTo(mIndexAfterLayout * mElementWidth, 0);
            this.onSelection(mIndexAfterLayout);
        }
    }
    
    
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Single taps in the outer zones are consumed by the detector, so those up events skip the
        // snapping below; a centre tap falls through and snaps.
        if (!mGestureDetector.onTouchEvent(ev)) {
                
            // Always returning true below means the scroll view's own touch scrolling and flinging
            // never receive these events.
            switch(ev.getAction()) {
                
                case MotionEvent.ACTION_DOWN:
                    mTouchHistoryX = ev.getX();
                    mTouchFirstX = mTouchHistoryX;
                    break;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: // could this happen?
                    int scrollX = this.getScrollX();
                    // Distance past the last slot boundary, where a slot is half the width. For
                    // example, width 800 and scrollX 1000 give rest 200.
                    int rest = (scrollX) % (mComponentWidth/2);

                    if (rest != 0) {
                        // Dragging right moves the content back toward earlier items.
                        boolean swipingRight = mTouchFirstX<mTouchHistoryX ? true : false;

                        if (swipingRight) {
                            // Dragging right goes back a slot only after 75% of one item;
                            // otherwise it returns forward. For example, with rest 200 < 300,
                            // index (1000 - 200 + 5) / 400 = 2 is selected and the view scrolls
                            // back to 800.
                            if (rest < (mElementWidth*0.75f)) {
                                this.onSelection((scrollX - rest + 5) / (mComponentWidth / 2));
                                this.smoothScrollBy(-rest,0);
                            } else {
                                this.onSelection((mElementWidth + scrollX - rest + 5) / (mComponentWidth / 2));
                                this.smoothScrollBy(mElementWidth-rest, 0);
                            }
                        } else {
                            // Dragging left goes on to the next slot once past 25% of an item.
                            // With rest 200 ≥ 100, index (400 + 800 + 5) / 400 = 3 is selected and
                            // the view scrolls 200 forward to 1200.
                            if (rest < (mElementWidth*0.25f)) {
                                this.onSelection((scrollX - rest + 5) / (mComponentWidth / 2));
                                this.smoothScrollBy(-rest,0);
                            } else {
                                this.onSelection((mElementWidth + scrollX - rest + 5) / (mComponentWidth / 2));
                                this.smoothScrollBy(mElementWidth-rest, 0);
                            }
                        }
                                        
                    } else {
                        // Already on a boundary, so the index is just scrollX divided by the slot
                        // width.
                        this.onSelection((scrollX + 5) / (mComponentWidth / 2));
                    }
                    
                    // Ends the drag; move events are ignored until the next down.
                    mTouchHistoryX = -1;
                    break;
                
                case MotionEvent.ACTION_MOVE:
                    if (mTouchHistoryX != -1) {
                        float distance = ev.getX() - mTouchHistoryX;
                        // A 30 px finger movement scrolls 20 px.
                        float usedDistance = distance / 1.5f;
                        
                        // Negated so the content follows the finger: moving right lowers scrollX.
                        this.scrollBy(-(int)usedDistance, 0);
                        
                        mTouchHistoryX = ev.getX();
                    }
                    break;
            }
            
            
        }

        return true;
    }
    
    // handle single tapping
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false lets the down event fall through to onTouch, which records the starting
        // x.
        return false;
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean consumed = true;
        float x = e.getX();
        // With width 800, taps at x < 300 go back one item, x > 500 go forward, and the middle
        // band is left unconsumed.
        if (x < (mComponentWidth * 3) / 8) {
            // Targets one slot before the current offset. For example, scrollX 800 and
            // mElementWidth 400 give round(405 / 400) = 1.
            this.onSelection(Math.round((this.getScrollX() - mElementWidth + 5f) / (mComponentWidth / 2f)));
            this.smoothScrollBy(-mElementWidth, 0);
        } else if (x > (mComponentWidth * 5) / 8) {
            this.onSelection(Math.round((this.getScrollX() + mElementWidth + 5f) / (mComponentWidth / 2f)));
            this.smoothScrollBy(mElementWidth,  0);
        } else {
            // Unconsumed, so onTouch handles this up event through the release snapping.
            consumed = false;
        }
        
                
        return consumed;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
        
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are not consumed, so the detector never absorbs drag motion.
        return false;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolling is done by onTouch's move branch, so this also returns false.
        return false;
    }


    private void onSelection(int index) {
        // Indices above the last item are clamped, so 7 with 5 items becomes 4. Without an adapter
        // every index becomes 0. Negative results are then dropped by the check below.
        index = Math.min(index,mAdapter == null ? 0 : mAdapter.getCount()-1 );

        // Without a listener nothing is stored either, so mSelectedIndex and mIndexAfterLayout
        // stay unchanged.
        if (this.mListener != null && index != this.mSelectedIndex && index>=0) {
            mSelectedIndex = index;
            mIndexAfterLayout = index;
            this.mListener.onSelectionChanged(index);
        }
    }

}
