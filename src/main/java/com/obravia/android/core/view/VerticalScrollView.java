/*
 * Scroll container that takes over a touch gesture only when it moves mostly vertically, while
 * registered inner containers can keep their own touches. A registered container asks its parent
 * not to intercept when touched, and this view's own touch listener lifts that request again.
 * Interception offers the event to the children first and then needs both the superclass and a
 * vertical-gesture check to agree. A gesture that ever has two or more pointers is never
 * intercepted until the next down. Scroll changes are passed on to any added listeners.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Vector;

public class VerticalScrollView extends ObraviaScrollView {
    
    /**
     * Calls a scroll vertical when its vertical distance wins: dx 3 and dy 10 is vertical, while
     * equal distances are not.
     */
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            
            return (Math.abs(distanceY) > Math.abs(distanceX));
        }
    }

    public interface OnScrollListener {
        
        public void onScroll(int left, int top, int oldLeft, int oldTop);
    }

    /**
     * Down time of the last gesture seen with more than one pointer; every event of one gesture
     * shares its down time, which is how later events of that gesture are recognised.
     */
    private long mCancelEventWithDownTime = 0;
    private List<OnScrollListener> mScrollListeners;
    private GestureDetector mGestureDetector;
    private Vector<View> mChildScrollViews;
    private OnTouchListener mChildListener;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        
        setFadingEdgeLength(0);
        mChildScrollViews = new Vector<View>();
        
        // Returns false so the container still handles the event itself after asking its ancestors
        // not to intercept.
        mChildListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        };
        
        // Clears the request on each registered container's parent so this view can intercept
        // again on later touches.
        setOnTouchListener(new OnTouchListener() {
           
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                for(View child : mChildScrollViews) {
                    child.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (mScrollListeners == null) {
            mScrollListeners = new Vector<OnScrollListener>();
        }

        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        if (mScrollListeners != null) {
            mScrollListeners.remove(listener);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListeners != null) {
            for (OnScrollListener listener : mScrollListeners) {
                listener.onScroll(l, t, oldl, oldt);
            }
        }
    }
    
    /**
     * Replaces any touch listener the container already had.
     */
    public void registerTouchListenerContainer(View container) {
        
        mChildScrollViews.add(container);
        container.setOnTouchListener(mChildListener);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean handled = false;
        
        if (ev.getPointerCount() != 1) {
            mCancelEventWithDownTime = ev.getDownTime();
        }
        else 
        {
            if (mCancelEventWithDownTime == ev.getDownTime()) {
                handled = false;
            }
            else
            {
                int childviews = getChildCount();
                
                // Children get the event through onTouchEvent in order; the first that returns
                // true stops the loop and makes this method return true.
                for(int vid = 0; vid < childviews && !handled; vid++)
                    handled = getChildAt(vid).onTouchEvent(ev);
                
                if (!handled)
                    handled = super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
            }
        }
        
        return handled;
    }
}
