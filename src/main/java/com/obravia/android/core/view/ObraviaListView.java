/*
 * A ListView built on a ContextWrapperEdgeEffect so its overscroll edge color can be set from XML
 * or code. When ignoreHorizontalTouch is set, it takes over a touch from its children only if the
 * list would normally intercept it and a GestureDetector reports a mainly vertical scroll, leaving
 * horizontal swipes to child views. Because getContext returns the wrapper, the context passed in
 * is kept apart and exposed through getOriginalContext.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obravia.android.core.R;

import org.jetbrains.annotations.NotNull;

public class ObraviaListView extends ListView {

    private int mEdgeColor = Color.WHITE;

    private GestureDetector mGestureDetector;

    /**
     * Set only from the ignoreHorizontalTouch attribute and read on each intercept call.
     */
    private Boolean mIgnoreHorizontalTouches = false;

    /**
     * getContext returns the wrapper made in the constructor, so the caller's context is kept
     * here.
     */
    @NotNull
    private Context mOriginalContext;

    public ObraviaListView(Context context) {
        super(new ContextWrapperEdgeEffect(context));
        init(context, null, 0);
    }

    public ObraviaListView(Context context, AttributeSet attrs) {
        super(new ContextWrapperEdgeEffect(context), attrs);
        init(context, attrs, 0);
    }

    public ObraviaListView(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextWrapperEdgeEffect(context), attrs, defStyle);
        init(context, attrs, defStyle);

    }

    /**
     * Read attribute based (R.styleable.ObraviaListView) AttributeSet and set the corresponding properties
     *
     * @param context The context
     * @param attrs   The attribute set, provided by the xml resource
     */
    private void init(@NotNull Context context, AttributeSet attrs, int defStyle) {
        mOriginalContext = context;

        // Created in every constructor, even without attributes, so onInterceptTouchEvent can
        // always use it.
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObraviaListView, 0, defStyle);

            // White is both the default and the no-change value, so an edgeEffectColor of white
            // leaves the edge effect alone.
            mEdgeColor = a.getColor(R.styleable.ObraviaListView_edgeEffectColor, Color.WHITE);
            mIgnoreHorizontalTouches = a.getBoolean(R.styleable.ObraviaListView_ignoreHorizontalTouch, false);

            a.recycle();
        }

        if (mEdgeColor != Color.WHITE) {
            setEdgeEffectColor(mEdgeColor);
        }
    }

    @Override
    public void setEdgeEffectColor(int edgeEffectColor) {
        ((ContextWrapperEdgeEffect) getContext()).setEdgeEffectColor(edgeEffectColor);
    }

    /**
     * Override the method from the {@link android.widget.ListView} class.
     * {@inheritDoc}
     *
     * @param ev {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean allowScroll;

        if (mIgnoreHorizontalTouches) {
            // super runs first and the detector always gets the event, so both follow the whole
            // gesture.
            boolean res = super.onInterceptTouchEvent(ev);
            // The detector returns false on the down event, so interception starts only on a move
            // that onScroll calls vertical.
            allowScroll = mGestureDetector.onTouchEvent(ev) && res;
        } else {
            allowScroll = super.onInterceptTouchEvent(ev);
       }

        return allowScroll;
    }

    /**
     * Helper class for the gesture detector
     */
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Compares the step since the previous move: distanceX 10 and distanceY 4 gives false,
            // so the child keeps the touch.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    /**
     * Return the original context which was passed into the {@link ObraviaListView}
     * @return the original context
     */
    @NotNull
    public Context getOriginalContext() {
        return mOriginalContext;
    }
}
