package com.obravia.android.autocomplete;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The Obravia AutoCompleteTextView extends the Android AutoCompleteTextView
 * class.<br />
 * Via XML properties it can easily be customized.<br />
 * In code one can use the built-in validate function to show the configured
 * error when the text to be validated is null or empty.
 * 
 */
public abstract class ObraviaAutoCompleteTextView extends AutoCompleteTextView {

	/**
	 * Fields are empty by default; only XML-constructed views can make the field required.
	 */
	private boolean mIsNullable = true;
	private Integer mNullableErrorResourceId;


	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ObraviaAutoCompleteTextView(Context context) {
		// This constructor skips construct, so no XML settings are read and no adapter is set.
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ObraviaAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ObraviaAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs);
	}

	/**
	 * Method used by the constructors with attributes to load its XML properties
	 */
	private void construct(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ObraviaTextView, 0, 0);

		try {
			// An index of -1 means no typeface attribute was set, and the default font is kept.
			int typefaceIndex = typedArray.getInteger(R.styleable.ObraviaTextView_fontIndex, -1);
			if (typefaceIndex != -1) {
				setTypeface(FontsHelper.get().getTypeface(typefaceIndex));
			}

			String text = typedArray.getString(R.styleable.ObraviaTextView_htmlText);
			if (text != null) {
				setHtml(text);
			}

			mIsNullable = typedArray.getBoolean(R.styleable.ObraviaTextView_nullable, true);
			// -1 marks a missing error message; validate then fails silently.
			mNullableErrorResourceId = typedArray.getResourceId(R.styleable.ObraviaTextView_nullableError, -1);
			
			// Suggestions start after the first typed character.
			setThreshold(1);
		} finally {
			// The typed array is recycled even if reading an attribute throws.
			typedArray.recycle();
		}

		// Skip loading data in edit mode
		if(!this.isInEditMode()) {
			loadData();
		}
	}

	/**
	 * Helper method to correctly set HTML-formatted text
	 */
	public void setHtml(String html) {
		super.setText(Html.fromHtml(html));
	}

	/**
	 * Validates the text
	 */
	public boolean validate() {
		String text = this.getText().toString().trim();
		boolean succeeded = true;

		clearError();

		// Fails only for a non-nullable field whose text is empty after trimming.
		if((this.mIsNullable) ? false : ("".equals(text))) {
			succeeded = false;
			
			// The id is null when the view was built without attributes; this field is not
			// nullable there only via XML, so construct has set it.
			if(mNullableErrorResourceId.intValue() > 0) {
				setError(getContext().getString(mNullableErrorResourceId));
				requestFocus();
			}
		}

		return succeeded;
	}

	/**
	 * Clears the current error on the form field.
	 */
	public void clearError() {
		setError(null);
	}


	/*
	 * Loading events
	 */
	private void loadData() {
		setAdapter(getAutoCompleteAdapter());
	}
	
	
	/*
	 * Must be implemented
	 */
	@NotNull
	public abstract BindableViewAutoCompleteAdapter getAutoCompleteAdapter();
}
