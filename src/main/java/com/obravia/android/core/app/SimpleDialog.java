/*
 * Static helpers that build and immediately show two-button AlertDialogs, translating the
 * framework's which-button code into a call to the matching caller listener.
 */
package com.obravia.android.core.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class SimpleDialog {

	public interface SimpleClickListener {
		public void onClick(DialogInterface dialog);
	}

	public interface SimpleEditDialogClickListener {
		public void onClick(DialogInterface dialog, String result);
	}

	public static void showYesNoDialog(Context context, String message, String yes, String no,
			final SimpleClickListener onYesClick,
			final SimpleClickListener onNoClick) {

		// One listener serves both buttons and switches on which; a null callback means that
		// button just closes the dialog, since AlertDialog buttons dismiss it after the click.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	if (onYesClick != null) {
			        	onYesClick.onClick(dialog);
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	if (onNoClick != null) {
			        	onNoClick.onClick(dialog);
		        	}
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton(yes, dialogClickListener)
			    .setNegativeButton(no, dialogClickListener).show();
	}

	public static void showEditTextDialog(Context context, String defaultText, String title, String ok, String cancel,
			final SimpleEditDialogClickListener onYesClick,
			final SimpleClickListener onNoClick) {

		// The field is read only when OK is pressed, so the callback gets its contents at that
		// moment as a String.
		final EditText input = new EditText(context);
		if (defaultText != null) {
			input.setText(defaultText);
			// Places the cursor after the default text so typing appends to it.
			input.setSelection(defaultText.length());
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	if (onYesClick != null) {
			        	onYesClick.onClick(dialog, input.getText().toString());
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	if (onNoClick != null) {
			        	onNoClick.onClick(dialog);
		        	}
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// show is called right away and the dialog is not returned, so callers can only dismiss it
		// through the dialog argument passed to their listeners.
		builder.setView(input)
			.setTitle(title)
			.setPositiveButton(ok, dialogClickListener)
			.setNegativeButton(cancel, dialogClickListener)
			.show();
	}

}
