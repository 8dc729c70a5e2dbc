/*
 * An EditText that takes font and HTML text from the shared attributes and checks its trimmed
 * content on demand. construct stores the validation settings: required flag, email flag, an
 * optional regex, and a message resource for each. validate applies these in a fixed order, stops
 * at the first rule that fails, shows that rule's message and takes focus when a message id was
 * given, and returns whether the text passed.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.text.utils.TypefaceUtil;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObraviaEditText extends EditText {
    private boolean mIsEmailField = false;
    private boolean mIsNullable = true;
    /**
     * Null when the validationRegex attribute is absent, which turns the regex check off.
     */
    private String mValidationRegex = null;

    private Integer mEmailErrorResourceId;
    private Integer mNullableErrorResourceId;
    /**
     * Each message id is -1 when unset; validate only calls setError for ids above 0.
     */
    private Integer mValidationRegexErrorResourceId;

    public ObraviaEditText(Context context) {
        super(context);

        construct(context, null, 0);
    }

    public ObraviaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct(context, attrs, 0);
    }

    public ObraviaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        construct(context, attrs, defStyle);
    }

	private void construct(Context context, AttributeSet attrs, int defStyle) {
		// Font and text are set as in ObraviaButton; the other attributes configure validate,
		// including a custom regex and its message.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView, 0, defStyle);
		try {
			int typefaceIndex = a.getInteger(R.styleable.ObraviaTextView_fontIndex, -1);
			if (typefaceIndex != -1) {
				this.setTypeface(FontsHelper.get().getTypeface(typefaceIndex));
			}

			String typeface = a.getString(R.styleable.ObraviaTextView_typekitFont);
			if (typeface != null) {
				this.setTypeface(TypefaceUtil.load(context, typeface));
			}

			String text = a.getString(R.styleable.ObraviaTextView_htmlText);
			if (text != null) {
				setHtml(text);
			}

			mIsNullable = a.getBoolean(R.styleable.ObraviaTextView_nullable, true);
			mNullableErrorResourceId = a.getResourceId(R.styleable.ObraviaTextView_nullableError, -1);

			mIsEmailField = a.getBoolean(R.styleable.ObraviaTextView_emailField, false);
			mEmailErrorResourceId = a.getResourceId(R.styleable.ObraviaTextView_emailError, -1);

			// Kept as text and compiled again on each validate call.
			mValidationRegex = a.getString(R.styleable.ObraviaTextView_validationRegex);
			mValidationRegexErrorResourceId = a.getResourceId(R.styleable.ObraviaTextView_validationRegexError, -1);
		} finally {
			a.recycle();
		}

		// Try to reset the cursor drawable resource through reflection
		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.set(this, null);
		} catch (Exception ignored) {}
	}

    public void setHtml(String html) {
        super.setText(Html.fromHtml(html));
    }

    public boolean validate() {
        boolean isValid = false;

        // get the text value from the TextView
        String value = this.getText().toString().trim();
        // Cleared first, so an error from an earlier failed check disappears once the text passes.
        clearError();

        // Required check comes first, so empty text in a required field reports only the nullable
        // message, whatever the other rules say.
        if ((!mIsNullable) && "".equals(value)) {
            if (mNullableErrorResourceId > 0) {
                this.setError(this.getContext().getString(mNullableErrorResourceId));
                this.requestFocus();
            }
        } else if ((mIsEmailField) && ("".equals(value) || ! Patterns.EMAIL_ADDRESS.matcher(value).matches())) {
            if (mEmailErrorResourceId > 0) {
                this.setError(this.getContext().getString(mEmailErrorResourceId));
                this.requestFocus();
            }
        } else if (mValidationRegex != null && ! "".equals(mValidationRegex)) {
            // Create pattern and check it against the regex
            Pattern p = Pattern.compile(mValidationRegex);
            // matches needs the whole trimmed value to fit: with regex \d{4}, "1234" passes and
            // "12345" fails.
            Matcher matcher = p.matcher(value);

            // this needs to take the complete expression to validate
            if (matcher.matches() == false) {
                // Without a regex message id the failure is silent apart from the false result.
                if (mValidationRegexErrorResourceId > 0) {
                    this.setError(this.getContext().getString(mValidationRegexErrorResourceId));
                    this.requestFocus();
                }
            } else {
                isValid = true;
            }
        } else {
            // No rule applied, e.g. empty text in a nullable, non-email field without a regex.
            isValid = true;
        }

        return isValid;
    }

    public void clearError() {
        this.setError(null);
    }
}
