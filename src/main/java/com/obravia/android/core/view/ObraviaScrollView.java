/*
 * A ScrollView whose edge glow colour can be set in XML or in code. Every constructor wraps the
 * given context in ContextWrapperEdgeEffect before passing it to super, and keeps the unwrapped
 * context for callers. The colour is read from the ObraviaListView styleable's edgeEffectColor
 * attribute and applied through that wrapper.
 */
package com.obravia.android.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.obravia.android.core.R;

import org.jetbrains.annotations.NotNull;

/**
 * ObraviaScrollView for customizing the EdgeEffectColor through XML.
 */
public class ObraviaScrollView extends ScrollView {

    /**
     * getContext() returns the wrapper, so the context passed in is kept here.
     */
    @NotNull private Context mOriginalContext;
    private int mEdgeColor = Color.WHITE;

    @SuppressLint("NewApi")
    public ObraviaScrollView(Context context) {

        // The wrapper must be the context given to super, because setEdgeEffectColor later casts
        // getContext() to it.
        super(new ContextWrapperEdgeEffect(context));
        init(context, null, 0);
    }


    public ObraviaScrollView(Context context, AttributeSet attrs) {
        super(new ContextWrapperEdgeEffect(context), attrs);
        init(context, attrs, 0);
    }

    public ObraviaScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextWrapperEdgeEffect(context), attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.mOriginalContext = context;

        // The code-only constructor passes null attrs, so the colour stays white there.
        if (attrs != null) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(
                    attrs, R.styleable.ObraviaListView, 0, defStyle);
            mEdgeColor = styledAttributes.getColor(R.styleable.ObraviaListView_edgeEffectColor, Color.WHITE);
            styledAttributes.recycle();
        }

        // White is also the default, so an explicit white in XML is never applied; the wrapper
        // then keeps its own default.
        if (mEdgeColor != Color.WHITE) {
            setEdgeEffectColor(mEdgeColor);
        }
    }

    /***********************************************************************************************
     * Override
     */


    @Override
    @SuppressLint("NewApi")
    public void setEdgeEffectColor(int color) {
        // Skipped in layout preview mode; at runtime getContext() is always the wrapper made in
        // the constructors.
        if (!isInEditMode()) {
            ((ContextWrapperEdgeEffect)getContext()).setEdgeEffectColor(color);

        }
    }


    /***********************************************************************************************
     * own methods
     */

    public Context getOriginalContext() {
        // Returns the unwrapped context that was passed to the constructor.
        return mOriginalContext;
    }

}
