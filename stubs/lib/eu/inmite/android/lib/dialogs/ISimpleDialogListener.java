// Stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs): the callback of
// SimpleDialogFragment's buttons, with the request code given to its builder.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
