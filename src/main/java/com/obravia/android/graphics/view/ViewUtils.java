package com.obravia.android.graphics.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.jetbrains.annotations.NotNull;

public class ViewUtils {
	
	/***
	 * Hide keyboard with reference to view or activity's root layout
	 * @param context the context (activity) to use
	 * @param focussedView the focussed view (usually an EditText)
	 */
	public static void hideKeyboard(@NotNull Context context, @NotNull View focussedView) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard with no extra conditions; a view that is not attached has no
		// window token, so the call does nothing.
		inputManager.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
	}

}
