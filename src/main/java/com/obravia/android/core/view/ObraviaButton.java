package com.obravia.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.Button;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.text.utils.TypefaceUtil;

public class ObraviaButton extends Button {
    public ObraviaButton(Context context) {
        super(context);

        construct(context, null, 0);
    }

    public ObraviaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        construct(context, attrs, defStyle);
    }

    public ObraviaButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct(context, attrs, 0);
    }

	private void construct(Context context, AttributeSet attrs, int defStyle) {
		// fontIndex picks a FontsHelper font and typekitFont a typeface name. When both are set,
		// the name wins because it is applied last.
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

			// htmlText is parsed as HTML, so markup in it shows as styled text.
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
}
