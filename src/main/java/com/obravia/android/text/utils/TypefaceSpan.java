package com.obravia.android.text.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used to assign (typeface) properties to {@link SpannableString} instances.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * May be null when built from a name that failed to load; the paint then gets a null typeface.
     */
    private Typeface mTypeface;

    public TypefaceSpan(final Typeface typeface) {
        mTypeface = typeface;
    }

    public TypefaceSpan(@NotNull final Context context, @NotNull final String typefaceName) {
        this(TypefaceUtil.load(context, typefaceName));
    }

    /**
     * Applies the typeface and subpixel text positioning during measurement.
     *
     * @param p the properties to apply the typeface to
     */
    @Override
    public void updateMeasureState(final TextPaint p) {
        // Measurement and drawing must set the same typeface, or the laid-out widths would not
        // match the drawn glyphs.
        p.setTypeface(mTypeface);

        // The flag is ORed in so flags already on the paint are kept.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Applies the typeface and subpixel text positioning during drawing.
     *
     * @param tp the properties to apply the typeface to
     */
    @Override
    public void updateDrawState(final TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public static SpannableString apply(@NotNull final Typeface typeface, @NotNull final String string) {
        final TypefaceSpan span = new TypefaceSpan(typeface);
        final SpannableString output = new SpannableString(string);
        // Exclusive at the start and inclusive at the end, so text appended after the string takes
        // the typeface, but text prepended does not.
        output.setSpan(span, 0, string.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return output;
    }

    public static SpannableString apply(@NotNull final Context context, @NotNull Typeface typeface, int stringRes) {
        return apply(typeface, context.getString(stringRes));
    }

    public static SpannableString apply(@NotNull final Context context, String typefaceName, String string) {
        // load may return null, in which case the span carries a null typeface.
        final Typeface typeface = TypefaceUtil.load(context, typefaceName);

        return apply(typeface, string);
    }

    public static SpannableString apply(@NotNull final Context context, String typefaceName, int stringRes) {
        final Typeface typeface = TypefaceUtil.load(context, typefaceName);

        return apply(typeface, context.getString(stringRes));
    }
}
