/*
 * A RadioButton that takes a font, typeface name and HTML text from the shared attributes. It can
 * also be set so that user clicks do not change its checked state while the click listeners still
 * run. performClick raises a flag for the length of the click, and the toggle override reads it.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.text.utils.TypefaceUtil;

public class ObraviaRadioButton extends RadioButton {
	private boolean mCheckableOnClick = true;
	private boolean mBlockToggle = false;

    public ObraviaRadioButton(Context context) {
        super(context);

        construct(context, null, 0);
    }

    public ObraviaRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        construct(context, attrs, defStyle);
    }

    public ObraviaRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct(context, attrs, 0);
    }

	private void construct(Context context, AttributeSet attrs, int defStyle) {
		// Same attributes as ObraviaButton: font index, typeface name (applied last, so it wins),
		// HTML text.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ObraviaTextView, 0, defStyle);
		try {
			int typefaceIndex = a.getInteger(R.styleable.ObraviaTextView_fontIndex, -1);
			if(typefaceIndex != -1) {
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
		} finally {
			a.recycle();
		}
	}

    public void setHtml(String text) {
        super.setText(Html.fromHtml(text));
    }

    /**
     * False stops user clicks from checking the button; setChecked and direct toggle calls still
     * work.
     */
    public void setCheckableOnClick(boolean checkableOnClick) {
		mCheckableOnClick = checkableOnClick;
    }

	@Override
	public boolean performClick() {
		// CompoundButton.performClick calls toggle, so this flag decides whether the click changes
		// the state.
		mBlockToggle = !mCheckableOnClick;

		boolean res = super.performClick();

		// Reset right away, so only toggles inside this click are blocked.
		mBlockToggle = false;

		return res;
	}

	@Override
	public void toggle() {
		// RadioButton's own toggle only checks an unchecked button, so blocking it means a click
		// leaves an unchecked button unchecked.
		if(!mBlockToggle) {
			super.toggle();
		}
	}
}
