// Stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs): a plain AlertDialog with
// title, message and buttons; the buttons call ISimpleDialogListener with the request code.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class SimpleDialogFragment extends DialogFragment {

	private static final String ARG_POSITIVE = "positive_button";
	private static final String ARG_NEGATIVE = "negative_button";
	private static final String ARG_CLOSE_BUTTON = "close_button";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// A platform AlertDialog is built here, whereas the library's SimpleDialogFragment lays
		// out its own styled dialog views.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getCharSequence(BaseDialogBuilder.ARG_TITLE))
				.setMessage(args.getCharSequence(BaseDialogBuilder.ARG_MESSAGE));
		CharSequence positive = args.getCharSequence(ARG_POSITIVE);
		CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
		if (positive != null) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onPositiveButtonClicked(getRequestCode());
					}
				}
			});
		}
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onNegativeButtonClicked(getRequestCode());
					}
				}
			});
		}
		// Without other buttons a close button only dismisses the dialog, unless it was hidden.
		if (positive == null && negative == null && args.getBoolean(ARG_CLOSE_BUTTON, true)) {
			builder.setNeutralButton(android.R.string.ok, null);
		}
		return builder.create();
	}

	private int getRequestCode() {
		return getArguments().getInt(BaseDialogBuilder.ARG_REQUEST_CODE);
	}

	/** The target fragment when it listens, else the activity when it does. */
	private ISimpleDialogListener getDialogListener() {
		Fragment target = getTargetFragment();
		if (target instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) target;
		}
		if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager);
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResId) {
			mArgs.putCharSequence(ARG_POSITIVE, mContext.getText(textResId));
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResId) {
			mArgs.putCharSequence(ARG_NEGATIVE, mContext.getText(textResId));
			return this;
		}

		public SimpleDialogBuilder setCloseButtonVisibility(boolean visible) {
			mArgs.putBoolean(ARG_CLOSE_BUTTON, visible);
			return this;
		}

		@Override
		protected DialogFragment createFragment() {
			return new SimpleDialogFragment();
		}
	}
}
