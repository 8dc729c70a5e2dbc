package com.obravia.android.core.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Context for scrolling views whose overscroll glow should take a colour. Platforms that draw the
 * glow from the drawables "overscroll_edge" and "overscroll_glow" load them through
 * getResources(), and this wrapper tints them with the colour set. Platforms without those
 * drawables (API 21 and up paint the glow in the theme's colorEdgeEffect) get the base resources
 * unchanged, so the wrapper is then a plain ContextWrapper.
 */
public class ContextWrapperEdgeEffect extends ContextWrapper {

    private final int mEdgeDrawableId;
    private final int mGlowDrawableId;
    private Resources mResources;

    private int mColor;
    private Drawable mEdgeDrawable;
    private Drawable mGlowDrawable;

    public ContextWrapperEdgeEffect(Context context) {
        super(context);
        Resources resources = context.getResources();
        mEdgeDrawableId = resources.getIdentifier("overscroll_edge", "drawable", "android");
        mGlowDrawableId = resources.getIdentifier("overscroll_glow", "drawable", "android");
    }

    public void setEdgeEffectColor(int color) {
        mColor = color;
        tint(mEdgeDrawable);
        tint(mGlowDrawable);
    }

    @Override
    public Resources getResources() {
        if (mEdgeDrawableId == 0 && mGlowDrawableId == 0) {
            return super.getResources();
        }
        if (mResources == null) {
            Resources base = super.getResources();
            mResources = new EdgeEffectResources(base);
        }
        return mResources;
    }

    private void tint(Drawable drawable) {
        // Colour 0 means none was set, so the platform glow is left as it is.
        if (drawable != null && mColor != 0) {
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands out the base resources, keeping and tinting the two glow drawables when asked for them.
     */
    private class EdgeEffectResources extends Resources {

        @SuppressWarnings("deprecation")
        EdgeEffectResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @SuppressWarnings("deprecation")
        @Override
        public Drawable getDrawable(int id) throws NotFoundException {
            Drawable drawable = super.getDrawable(id);
            if (id == mEdgeDrawableId) {
                mEdgeDrawable = drawable;
                tint(drawable);
            } else if (id == mGlowDrawableId) {
                mGlowDrawable = drawable;
                tint(drawable);
            }
            return drawable;
        }
    }
}
