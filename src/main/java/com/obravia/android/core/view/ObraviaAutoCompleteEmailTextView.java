/*
 * An email input that suggests the account email addresses from AccountHelper in its dropdown and
 * checks its trimmed text on demand. Each constructor passes its attributes to construct, which
 * sets font and HTML text and stores the validation flags and message ids, then fills the adapter
 * through loadData. validate reads those stored flags, tests emptiness before email format, and
 * shows a message only when a message resource was given.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.helper2.account.AccountHelper;

import java.util.HashSet;

public class ObraviaAutoCompleteEmailTextView extends AutoCompleteTextView {
	private boolean mIsEmailField = false;
	private boolean mIsNullable = true;
	private Integer mEmailErrorResourceId;
	private Integer mNullableErrorResourceId;
	private Integer mLayoutDropDownId = -1;

	public ObraviaAutoCompleteEmailTextView(Context context) {
		super(context);

		construct(context, null);
	}

	public ObraviaAutoCompleteEmailTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		construct(context, attrs);
	}

	public ObraviaAutoCompleteEmailTextView(
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		construct(context, attrs);
	}

	/**
	 * Reads the shared ObraviaTextView attributes: font index, HTML text, nullable and its
	 * message, email and its message, dropdown layout.
	 */
	private void construct(Context context, AttributeSet attrs) {
		// The TypedArray must be recycled after use, so reading happens inside try and recycle
		// sits in finally.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView,
				0, 0);
		try {
			// -1 is the default for an absent fontIndex, so only an explicit index reaches
			// FontsHelper.
			int typefaceIndex = a.getInteger(R.styleable.ObraviaTextView_fontIndex, -1);
			if (typefaceIndex != -1) {
				this.setTypeface(FontsHelper.get().getTypeface(typefaceIndex));
			}

			String text = a.getString(R.styleable.ObraviaTextView_htmlText);
			if (text != null) {
				setHtml(text);
			}

			mIsNullable = a.getBoolean(R.styleable.ObraviaTextView_nullable, true);
			// getResourceId returns -1 when the attribute is unset; validate shows a message only
			// for ids above 0, so without one a failure just returns false.
			mNullableErrorResourceId = a.getResourceId(R.styleable.ObraviaTextView_nullableError, -1);

			mIsEmailField = a.getBoolean(R.styleable.ObraviaTextView_emailField, false);
			mEmailErrorResourceId = a.getResourceId(R.styleable.ObraviaTextView_emailError, -1);

			mLayoutDropDownId = a.getResourceId(R.styleable.ObraviaTextView_dropDownLayout, -1);
		} finally {
			a.recycle();
		}

		// isInEditMode is true in the layout preview, where AccountHelper is not queried.
		if (!isInEditMode()) {
			loadData();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setHtml(String html) {
		super.setText(Html.fromHtml(html));
	}

	public boolean validate() {
		boolean isValid = false;

		// get the text value from the TextView
		String value = this.getText().toString().trim();

		clearError();

		// Emptiness is tested first, so an empty required email field gets only the nullable
		// message, never the email one.
		if ((mIsNullable == false) && "".equals(value)) {
			if (mNullableErrorResourceId > 0) {
				this.setError(this.getContext().getString(mNullableErrorResourceId));
				this.requestFocus();
			}
		} else if ((mIsEmailField == true) && ("".equals(value) || !Patterns.EMAIL_ADDRESS.matcher(value).matches())) {
			if (mEmailErrorResourceId > 0) {
				this.setError(this.getContext().getString(mEmailErrorResourceId));
				this.requestFocus();
			}
		} else {
			isValid = true;
		}

		return isValid;
	}

	public void clearError() {
		this.setError(null);
	}

	private void loadData() {
		HashSet<String> uniqueEmails = AccountHelper.get().getEmailAddresses();
		// HashSet has no defined order, so the suggestion order is not fixed.
		String[] emails = uniqueEmails.toArray(new String[uniqueEmails.size()]);

		int dropDownLayoutId = mLayoutDropDownId;
		// Both -1 (unset) and 0 fall back to the platform's simple_list_item_1 row layout.
		if (dropDownLayoutId <= 0) {
			dropDownLayoutId = android.R.layout.simple_list_item_1;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), dropDownLayoutId,
				emails);

		this.setAdapter(adapter);
	}
}
