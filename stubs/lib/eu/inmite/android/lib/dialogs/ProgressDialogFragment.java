// Stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs): an indeterminate
// ProgressDialog with title and message; the message can be changed while it shows.
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new ProgressDialogBuilder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setTitle(getArguments().getCharSequence(BaseDialogBuilder.ARG_TITLE));
		dialog.setMessage(getArguments().getCharSequence(BaseDialogBuilder.ARG_MESSAGE));
		return dialog;
	}

	public void setMessage(CharSequence message) {
		getArguments().putCharSequence(BaseDialogBuilder.ARG_MESSAGE, message);
		ProgressDialog dialog = (ProgressDialog) getDialog();
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	public static class ProgressDialogBuilder extends BaseDialogBuilder<ProgressDialogBuilder> {

		ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager);
		}

		@Override
		protected DialogFragment createFragment() {
			return new ProgressDialogFragment();
		}
	}
}
