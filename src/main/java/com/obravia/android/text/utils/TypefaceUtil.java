/*
 * Loads font assets by path through a shared cache. It applies the result to a TextView or to the
 * TextView children of a PagerTitleStrip, and both apply methods go through load.
 */
package com.obravia.android.text.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerTitleStrip;
import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypefaceUtil {
	/**
	 * Holds at most 10 typefaces and evicts the least recently used one when an eleventh path is
	 * loaded.
	 */
	private static final LruCache<String, Typeface> mTypefaceCache = new LruCache<>(10);
	private static final Object mTypefaceLock = new Object();

	@Nullable
	public static Typeface load(@NotNull final Context context, @NotNull final String typefacePath) {
		// The lock covers both lookup and insert, so two threads cannot both create the same font.
		synchronized (mTypefaceLock) {
			Typeface typeface = mTypefaceCache.get(typefacePath);
			// check also if font was already loaded before
			if (typeface == null) {
				// A failure returns null and caches nothing, so every later call for that path
				// tries the asset again.
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
					mTypefaceCache.put(typefacePath, typeface);
				} catch (Exception e) {
					// font is missing or could not be loaded
					typeface = null;
				}
			}

			return typeface;
		}
	}

	public static void apply(@NotNull final TextView textView, @NotNull final String typefacePath) {
		final Typeface typeface = load(textView.getContext(), typefacePath);

		textView.setTypeface(typeface);
	}

	public static void apply(@NotNull final PagerTitleStrip pagerTitleStrip, @NotNull final String typefacePath) {
		final Typeface typeface = load(pagerTitleStrip.getContext(), typefacePath);
		final int count = pagerTitleStrip.getChildCount();

		for (int i = 0; i < count; ++i) {
			final View child = pagerTitleStrip.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			}
		}
	}
}
