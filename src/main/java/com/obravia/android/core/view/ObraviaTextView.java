package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.text.utils.SpannableStringUtil;
import com.obravia.android.text.utils.TypefaceUtil;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.Property;

/**
 * ObraviaTextView, simplifies custom fonts.
 *
 * A typeface can be set either by its key in the FontsHelper class or by a font name that is
 * loaded through TypefaceUtil.
 */
public class ObraviaTextView extends TextView {

    public enum BehaviorOnEmpty { IGNORE, VISIBLE, INVISIBLE, GONE };

    /** Check if text view should be in uppercase mode OR not */
    private Boolean mAllCaps = false;

    /** Decide if this text is meant to be underlined */
    private boolean mUnderline = false;

    private ObjectAnimator mColorAnimator;

	public ObraviaTextView(Context context) {
		super(context);
		construct(context,null,0);
	}

	public ObraviaTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		construct(context,attrs,0);
	}

	public ObraviaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		construct(context,attrs,defStyle);
	}

	private void construct(Context ctx, AttributeSet attrs, int style) {
		// The array is recycled in the finally block, so every read must happen inside the try.
		TypedArray defaults = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView, 0, style);

		try {
            // -1 means no FontsHelper key was given; a font name in the next attribute overrides
            // this typeface.
            int typefaceIndex = defaults.getInteger(R.styleable.ObraviaTextView_fontIndex, -1);
            if (typefaceIndex != -1) {
                Typeface type = FontsHelper.get().getTypeface(typefaceIndex);
                setTypeface(type);
            }

            String typekitOverride = defaults.getString(R.styleable.ObraviaTextView_typekitFont);
            if (typekitOverride != null) {
                Typeface type = TypefaceUtil.load(ctx, typekitOverride);
                setTypeface(type);
            }

            mUnderline = defaults.getBoolean(R.styleable.ObraviaTextView_underline, false);
            String text = defaults.getString(R.styleable.ObraviaTextView_htmlText);

            mAllCaps = defaults.getBoolean(R.styleable.ObraviaTextView_allCaps, false);

            // Re-sets the inflated text so uppercase or underline is applied to it.
            if (mUnderline || mAllCaps) {
                setTextCompat(new SpannableString(getText()));
            }

            // Text from this attribute is treated as HTML and replaces the text set just before.
            if (text != null) {
                setHtml(text);
            }
		} finally {
			defaults.recycle();
		}
	}

    public void setHtml(String html) {
        if (mAllCaps) {
            // Uppercasing happens before parsing, so tag names and entities are uppercased too.
            super.setText( Html.fromHtml(html.toUpperCase()) );
        } else {
            super.setText( Html.fromHtml(html) );
        }
    }

	public void setHtml(String html, BehaviorOnEmpty behaviorOnEmpty) {
        // Null, empty or whitespace-only input leaves the text unchanged and only applies the
        // visibility rule.
        if (html == null || html.trim().length() <= 0) {
            handleBehavior(behaviorOnEmpty);
        } else {
            this.setHtml(html);
        }
	}

	public void setText(String text, BehaviorOnEmpty behaviorOnEmpty) {
		if (text == null || text.trim().length() <= 0) {
            handleBehavior(behaviorOnEmpty);
		} else {
            // Unlike setHtml, non-empty text also forces the view visible, undoing an earlier
            // INVISIBLE or GONE.
            this.setTextInternal(text);
            setVisibility(View.VISIBLE);
		}
	}

    private void setTextInternal(String text) {
        if (mAllCaps) {
            setText(text.toUpperCase());
        } else {
            setText(text);
        }
    }

    private void setTextInternal(Spannable text) {
        if (mAllCaps) {
            // All-caps turns the spannable into a plain string, so spans and underline are
            // dropped.
            setText(text.toString().toUpperCase());
        } else {
            Spannable output = text;
            if (mUnderline) {
                output = SpannableStringUtil.applyUnderline(text);
            }
            setText(output);
        }
    }

    public void setTextCompat(String text) {
        setTextInternal(text);
    }

    public void setTextCompat(Spannable text) {
        setTextInternal(text);
    }

    private void handleBehavior(BehaviorOnEmpty behaviorOnEmpty) {
        switch (behaviorOnEmpty) {
            case VISIBLE:
                setVisibility(View.VISIBLE);
                break;
            case INVISIBLE:
                setVisibility(View.INVISIBLE);
                break;
            case GONE:
                setVisibility(View.GONE);
                break;
            case IGNORE:
                // NO-OP
                break;
        }
    }

    /***********************************************************************************************
     * Colorchanges
     */

    /**
     * Sets the TextView color by fading smoothly in and out of the old and new color with a
     * DecelerateInterpolator
     *
     * It animates it by using ObjectAnimation with ArgbEvaluator. Uses decelerate interpolator as
     * default
     *
     * @param color             The new color for the text
     * @param durationInMillis  The duration in millis for the crossfade animation between the
     *                          two colors
     */
    public void setTextColor(int color, long durationInMillis) {
        setTextColor(color, durationInMillis, new DecelerateInterpolator());
    }

    /**
     * Sets the TextView color by fading smoothly in and out of the old and new color with a
     * given {@link Interpolator}
     *
     * It animates it by using ObjectAnimation with ArgbEvaluator
     *
     * @param color             The new color for the text
     * @param durationInMillis  The duration in millis for the crossfade animation between the
     *                          two colors
     * @param interpolator      The interpolator to use for the color animator
     */
    public void setTextColor(int color, long durationInMillis, Interpolator interpolator) {
        Property<TextView, Integer> textColor = new Property<TextView, Integer>(Integer.TYPE, "textColor") {
            @Override
            public Integer get(TextView textView) {
                return textView.getCurrentTextColor();
            }

            @Override
            public void set(TextView textView, Integer value) {
                textView.setTextColor(value);
            }
        };

        // Ending a running fade jumps it to its target color before the new fade reads the current
        // color as its start.
        if (mColorAnimator != null && mColorAnimator.isRunning()) {
            mColorAnimator.end();
        }

        // Only the end value is given, so the animation starts from the current text color via the
        // property's get.
        mColorAnimator = ObjectAnimator.ofInt(this, textColor, color);
        mColorAnimator.setDuration(durationInMillis);
        // ArgbEvaluator blends each color channel separately; without it integer interpolation
        // gives unrelated colors in between.
        mColorAnimator.setEvaluator(new ArgbEvaluator());
        mColorAnimator.setInterpolator(interpolator);
        mColorAnimator.start();
    }
}
