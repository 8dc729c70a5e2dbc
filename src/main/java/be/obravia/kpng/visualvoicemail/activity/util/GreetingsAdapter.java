/*
 * Pages through greeting records whose Deleted column is "0", one GreetingsFragment per cursor
 * row, built from that row's _id. The constructor opens a cursor from the repository with that
 * filter; getCount and getItem read it, and updateCursor swaps in a fresh query and tells the
 * pager to rebuild. Page titles come from a separate short-lived query with the same filter.
 * instantiateItem and destroyItem keep a position-to-fragment map, so getGreetingsFragment can
 * reach the fragment currently alive at a position.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import be.obravia.kpng.visualvoicemail.activity.fragment.GreetingsFragment;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

public class GreetingsAdapter extends FragmentStatePagerAdapter {
	private SherlockFragmentActivity mAct;
	private SparseArray<Fragment> mFragments;
	private GreetingsRepo mGreetingsRepo;
	private Cursor c;
	private HashMap<String,String> filter;

	public GreetingsAdapter(SherlockFragmentActivity act, FragmentManager fm) {
		super(fm);
		mFragments = new SparseArray<Fragment>();
		filter = new HashMap<String, String>();
		mAct = act;
		mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
		// The filter must be filled before the first query, because getNewCursor passes this map
		// to the repository.
		filter.put("Deleted", "0");
		c = getNewCursor();
	}

	@Override
	public Fragment getItem(int position) {
		GreetingsFragment fragment = null;
		// A position past the last row leaves the cursor unmoved, and the method returns null.
		if (c.moveToPosition(position)) {
			String id = c.getString(c.getColumnIndex("_id"));
			fragment = GreetingsFragment.newInstance(id);
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		return c.getCount();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Cursor newC = getNewCursor();
		newC.moveToPosition(position);
		String output = newC.getString(newC.getColumnIndex("Name"));
		newC.close();
		return output;
	}

	private Cursor getNewCursor() {
		return mGreetingsRepo.cursorFindBy(filter);
	}
	
	public Cursor getCursor() {
		return c;
	}

	public void updateCursor() {
		// The new query is opened before the old cursor is closed. notifyDataSetChanged runs last
		// so that getCount already sees the new row count.
		Cursor newC = getNewCursor();
		c.close();
		c = newC;
		notifyDataSetChanged();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getGreetingsFragment(int position) {
		return mFragments.get(position);
	}
	
	
}
