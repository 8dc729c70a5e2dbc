// Stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs): the builder setters
// shared by SimpleDialogFragment and ProgressDialogFragment; the values travel as the fragment's
// arguments.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

	static final String ARG_TITLE = "title";
	static final String ARG_MESSAGE = "message";
	static final String ARG_REQUEST_CODE = "request_code";

	private static final String TAG = "simple_dialog";

	protected final Context mContext;
	protected final Bundle mArgs = new Bundle();
	private final FragmentManager mFragmentManager;
	private boolean mCancelable = true;

	BaseDialogBuilder(Context context, FragmentManager fragmentManager) {
		mContext = context;
		mFragmentManager = fragmentManager;
	}

	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	protected abstract DialogFragment createFragment();

	public T setTitle(int titleResId) {
		return setTitle(mContext.getText(titleResId));
	}

	public T setTitle(CharSequence title) {
		mArgs.putCharSequence(ARG_TITLE, title);
		return self();
	}

	public T setMessage(int messageResId) {
		return setMessage(mContext.getText(messageResId));
	}

	public T setMessage(CharSequence message) {
		mArgs.putCharSequence(ARG_MESSAGE, message);
		return self();
	}

	public T setRequestCode(int requestCode) {
		mArgs.putInt(ARG_REQUEST_CODE, requestCode);
		return self();
	}

	public T setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		return self();
	}

	public DialogFragment show() {
		DialogFragment fragment = createFragment();
		fragment.setArguments(mArgs);
		fragment.setCancelable(mCancelable);
		fragment.show(mFragmentManager, TAG);
		return fragment;
	}
}
