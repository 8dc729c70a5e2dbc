package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;

import com.obravia.android.core.R;

/**
 * Needed to change the scroll border color
 */
public class ObraviaGridView extends GridView {

    /**
     * White means no custom colour, so a colour explicitly set to white is never applied.
     */
    private int mEdgeColor = Color.WHITE;

    public ObraviaGridView(Context context, AttributeSet attrs) {
        // Views are given the wrapping context so that setEdgeEffectColor can cast getContext back
        // to ContextWrapperEdgeEffect.
        super(new ContextWrapperEdgeEffect(context), attrs);
        init(context, attrs);
    }

    public ObraviaGridView(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextWrapperEdgeEffect(context), attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Read attribute based (R.styleable.ObraviaListView) AttributeSet and set the corresponding properties
     *
     * @param context The context
     * @param attrs   The attribute set, provided by the xml resource
     */
    private void init(Context context, AttributeSet attrs) {
        // Views built with no attribute set keep the white default.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObraviaListView, 0, 0);

            mEdgeColor = a.getColor(R.styleable.ObraviaListView_edgeEffectColor, Color.WHITE);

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
}
