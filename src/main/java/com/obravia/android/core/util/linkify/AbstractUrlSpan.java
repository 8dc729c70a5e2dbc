package com.obravia.android.core.util.linkify;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Base for clickable link spans; subclasses receive the click together with a URL.
 */
public abstract class AbstractUrlSpan extends URLSpan implements
ParcelableSpan {

	public AbstractUrlSpan() {
		// Starts with an empty URL for subclasses that supply one another way.
		super("");
	}

	public AbstractUrlSpan(Parcel src) {
		super(src);
	}

	public AbstractUrlSpan(String url) {
		super(url);
	}

	/**
	 *
	 * @param widget Widget for which the click event occurred
	 * @param url URL which should be used to create the intent
	 */
	public abstract void onClick(View widget, String url);
}
