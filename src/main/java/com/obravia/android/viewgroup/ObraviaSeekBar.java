package com.obravia.android.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * An extension of the OOB SeekBar, this one with an improved API and features: in particular
 * the seekbar ensure that if you move the progress bar to the left you'll stay inside the
 * range defined by a minimum and a maximum value
 */
public class ObraviaSeekBar extends SeekBar {
	// No initial values: the platform constructor may already set both through setMin and setMax,
	// and field initializers, which run after it, would reset them.
	private int mMinimum;
	private int mMaximum;

	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;

	public ObraviaSeekBar(Context context) {
		super(context);
		init();
	}

	public ObraviaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ObraviaSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The internal maximum is the user maximum minus the minimum, which the platform
		// constructor may already have set from XML.
		mMaximum = super.getMax() + mMinimum;

		// forward the events with the progress offset by the minimum
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mSeekBarChangeListener != null) {
					// The internal progress runs from 0 to max minus min; adding mMinimum gives
					// listeners the user range, e.g. min 10 and progress 5 report 15.
					mSeekBarChangeListener.onProgressChanged(seekBar, mMinimum + progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mSeekBarChangeListener != null) {
					mSeekBarChangeListener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mSeekBarChangeListener != null) {
					mSeekBarChangeListener.onStopTrackingTouch(seekBar);
				}
			}
		});
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Takes the internal value in 0..max-min; setProgressCompat takes the user value.
		super.setProgress(progress);
	}

	public synchronized void setProgressCompat(int progress) {
		// convert the value from the user range to the internal range
		setProgress(progress - mMinimum);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// only stored; the internal listener forwards the events to it
		mSeekBarChangeListener = l;
	}

	@Override
	public synchronized void setMax(int max) {
		// Computed with the current minimum; setMin recomputes it keeping the user maximum, so
		// min and max may be set in either order.
		super.setMax(max - mMinimum);

		mMaximum = max;
	}

	@Override
	public void setMin(int min) {
		// re-calculate the internal maximum for the new minimum from the current user maximum,
		// which the platform constructor has set before mMaximum
		super.setMax(super.getMax() + mMinimum - min);

		mMinimum = min;
	}

	/**
	 * Returns the offsetted progress
	 *
	 * @return the real/true progress with the additive factor
	 */
	public int getProgressCompat() {
		// Example: min 10 and internal progress 0 return 10.
		return super.getProgress() + mMinimum;
	}

	@Override
	public synchronized int getMax() {
		// the max configured by the user
		return mMaximum;
	}
}
