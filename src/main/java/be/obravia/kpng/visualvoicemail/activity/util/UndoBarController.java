/*
 * Holds one bar view, its message and one pending token: showUndoBar sets them, fades the bar in
 * and arms a timer that fades it out, while hideUndoBar cancels the timer, drops the token and
 * hides the bar. The constructor hides the bar at once, so it starts gone and transparent. Every
 * show or hide first cancels the running animation, so an older fade cannot override the newer
 * state.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;

/**
 * Shows a message with an undo button in the given bar view; pressing the button hands the token
 * back to the listener. The bar hides itself after a few seconds.
 */
public class UndoBarController {
	/**
	 * Milliseconds the bar stays after the last showUndoBar before the timer fades it out.
	 */
	private static final long HIDE_DELAY = 5000;

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	private View mBarView;
	private TextView mMessageView;
	private UndoListener mUndoListener;
	private Parcelable mUndoToken;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the controller
	 * has to be built on a thread with one.
	 */
	private Handler mHideHandler = new Handler();

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar(false);
		}
	};

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mUndoListener = undoListener;
		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Read before hideUndoBar clears it, so the listener gets the token of the
						// message that was shown.
						Parcelable token = mUndoToken;
						hideUndoBar(false);
						mUndoListener.onUndo(token);
					}
				});

		hideUndoBar(true);
	}

	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
		mUndoToken = undoToken;
		mMessageView.setText(message);

		// Removing first makes a repeated show restart the full delay instead of keeping the
		// earlier deadline.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, HIDE_DELAY);

		// cancelled before showing, so a running fade-out cannot hide the bar again
		mBarView.animate().cancel();
		mBarView.setVisibility(View.VISIBLE);
		if (immediate) {
			mBarView.setAlpha(1);
		} else {
			// Passing null drops the fade-out's end listener, which the view's animator keeps;
			// left in place, it would set the bar GONE at the end of this fade-in.
			mBarView.animate().alpha(1).setDuration(getAnimationDuration()).setListener(null);
		}
	}

	public void hideUndoBar(boolean immediate) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mUndoToken = null;

		mBarView.animate().cancel();
		if (immediate) {
			mBarView.setVisibility(View.GONE);
			// Alpha 0 lets the next non-immediate show fade in from transparent.
			mBarView.setAlpha(0);
		} else {
			mBarView.animate().alpha(0).setDuration(getAnimationDuration())
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mBarView.setVisibility(View.GONE);
						}
					});
		}
	}

	private long getAnimationDuration() {
		return mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}
}
