/*
 * Supplies the two tutorial pages to a pager: terms at position 0 and registration at position 1.
 * Each fragment is created on its first request and cached in a field, so repeated getItem calls
 * for the same position return the same instance.
 */
package be.obravia.kpng.visualvoicemail.tutorial.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialRegisterFragment;
import be.obravia.kpng.visualvoicemail.tutorial.fragments.TutorialTermsFragment;

public class TutorialPageAdapter extends FragmentStatePagerAdapter {
	private Fragment mTermsFragment;
	private Fragment mRegisterFragment;

	public TutorialPageAdapter(FragmentManager supportFragmentManager) {
		super(supportFragmentManager);
	}

	/**
	 * Returns the fragment at a certain position
	 */
	@Override
	public Fragment getItem(int pos) {
		Fragment fragment = null;
		switch (pos) {
		case 0:
			if (mTermsFragment == null) { 
				mTermsFragment = new TutorialTermsFragment();
			}
			fragment = mTermsFragment;
			break;

		case 1:
			if (mRegisterFragment == null) {
				mRegisterFragment = new TutorialRegisterFragment();
			}
			fragment = mRegisterFragment;
			break;
		}
		// Any position other than 0 or 1 yields null; getCount keeps the pager within these two.
		return fragment;
	}

	/**
	 * Returns the amount of pages shown in the viewpager
	 */
	@Override
	public int getCount() {
		// amount of views
		return 2;
	}
}
