/*
 * Static helpers that either build a new SpannableString with a TypefaceSpan over the whole text,
 * or add a color or underline span in place to a caller's Spannable and return that same object.
 * The createFontString overloads pass TypefaceSpan.apply either a typeface taken from FontsHelper
 * by index or an asset path, which is then loaded through TypefaceUtil.
 */
package com.obravia.android.text.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.obravia.android.core.helper2.FontsHelper;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class SpannableStringUtil {
    @Deprecated
    public static SpannableString createFontString(final Context context, final int textResourceId, final int fontIndex) {
        return TypefaceSpan.apply(FontsHelper.get().getTypeface(fontIndex), context.getString(textResourceId));
    }

    @Deprecated
    public static Spannable createFontString(final String text, final int fontIndex) {
        return TypefaceSpan.apply(FontsHelper.get().getTypeface(fontIndex), text);
    }

    @Deprecated
    public static SpannableString createFontString(@NotNull final Context context, @NotNull final String typefacePath, final int textResourceId) {
        return TypefaceSpan.apply(context, typefacePath, textResourceId);
    }

    @Deprecated
    public static Spannable createFontString(@NotNull final Context context, @NotNull final String typefacePath, final String text) {
        return TypefaceSpan.apply(context, typefacePath, text);
    }

    @Deprecated
    public static Spannable setTextColor(@NotNull Spannable input, int startIndex, int endIndex, int color) {
        // An end index of -1 means the end of the input.
        if (endIndex == -1) {
            endIndex = input.length();
        }
        input.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return input;
    }

    @Deprecated
    public static Spannable applyUnderline(@NotNull Spannable input) {
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the span is underlined, but
        // text appended at its end is not.
        input.setSpan(new UnderlineSpan(), 0, input.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return input;
    }
}
