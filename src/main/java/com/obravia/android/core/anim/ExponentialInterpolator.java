/*
 * Eases animation progress by raising the input to mExponent, which defaults to 2: an input of 0.5
 * gives 0.25, or 0.125 with an exponent of 3.
 */
package com.obravia.android.core.anim;

import android.view.animation.Interpolator;

public class ExponentialInterpolator implements Interpolator {

	private float mExponent = 2f;
	
	public ExponentialInterpolator() {}
	
	public ExponentialInterpolator(float exponent) {
		mExponent = exponent;
	}
	
	public void setExponent(float exponent) {
		mExponent = exponent;
	}
	
	@Override
	public float getInterpolation(float input) {
		return (float)Math.pow(input, mExponent);
	}

}
