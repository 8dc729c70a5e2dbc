/*
 * Wraps one SpannableString, built from given text or a string resource, and adds formatting spans
 * to it through chained calls that each return the same builder. Every styling method ends in
 * setSpan, which adds the span in place to the shared mInput with SPAN_INCLUSIVE_INCLUSIVE. An end
 * of -1 stands for the text length. build hands back that same SpannableString, so spans added
 * after build still show up in the object it returned.
 */
package com.obravia.android.text.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an easy way to set specific properties to text input.
 * Internally it will create its own spans. Therefore you might not be able to directly compare with your spans provided
 */
public class SpannableStringBuilder {
	@NotNull
	private Context mContext;

	@NotNull
	private SpannableString mInput;

	public SpannableStringBuilder(@NotNull Context context, @NotNull CharSequence input) {
		mContext = context;
		mInput = new SpannableString(input);
	}

	public SpannableStringBuilder(@NotNull Context context, int stringRes) {
		mContext = context;
		mInput = new SpannableString(context.getString(stringRes));
	}

	public SpannableStringBuilder setSpan(@NotNull Object what, int start, int end, int flags) {
		// -1 is the marker for the end of the text; for "Hello", setSpan(span, 2, -1, f) covers 2
		// to 5.
		if (end == -1) {
			end = mInput.length();
		}
		mInput.setSpan(what, start, end, flags);
		return this;
	}

	public SpannableStringBuilder color(int color, int start, int end) {
		if (end == -1) {
			end = mInput.length();
		}
		return setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder colorFromResource(int colorRes, int start, int end) {
		if (end == -1) {
			end = mInput.length();
		}
		return setSpan(new ForegroundColorSpan(mContext.getResources().getColor(colorRes)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder textSize(int sizeRes, int start, int end) {
		// getDimension already returns pixels, so COMPLEX_UNIT_PX makes applyDimension return the
		// value unchanged.
		return textSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(sizeRes), start, end);
	}

	public SpannableStringBuilder textSize(int unit, float value, int start, int end) {
		if (end == -1) {
			end = mInput.length();
		}
		float size = TypedValue.applyDimension(unit, value, mContext.getResources().getDisplayMetrics());
		// The size is truncated, not rounded, so 14.7 px becomes a 14 px span.
		return setSpan(new AbsoluteSizeSpan((int) size), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder underline(int start, int end) {
		if (end == -1) {
			end = mInput.length();
		}

		return setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder setTypeface(@NotNull String typefacePath, int start, int end) {
		Typeface typeface = TypefaceUtil.load(mContext, typefacePath);
		// If the font asset cannot be loaded, no span is added and the builder is returned
		// unchanged.
		if (typeface != null) {
			return setTypeface(typeface, start, end);
		}

		return this;
	}

	public SpannableStringBuilder setTypeface(@NotNull final int typefacePathResourceId, int start, int end) {
		return setTypeface(mContext.getString(typefacePathResourceId), start, end);
	}

	public SpannableStringBuilder setTypeface(@NotNull final int typefacePathResourceId) {
		// Covers the whole text as it is at the time of the call.
		return setTypeface(mContext.getString(typefacePathResourceId), 0, mInput.length());
	}

	public SpannableStringBuilder setTypeface(@NotNull Typeface typeface, int start, int end) {
		if (end == -1) {
			end = mInput.length();
		}
		return setSpan(new TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder setTypeface(@NotNull Typeface typeface) {
		return setSpan(new TypefaceSpan(typeface), 0, mInput.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableStringBuilder setTextColor(int color) {
		return setSpan(new ForegroundColorSpan(color), 0, mInput.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public SpannableString build() {
		// Returns the internal instance, not a copy.
		return mInput;
	}
}
