package com.obravia.android.core.data.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

public abstract class ObraviaFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private Boolean mIsCacheEnabled = false;
    private SparseArray<Fragment> mFragmentCache;

    public ObraviaFragmentStatePagerAdapter(FragmentManager fm){
        super(fm);

        // getCount() is not called here: the subclass constructor has not yet run, so its state
        // is not set; the cache grows as fragments are stored.
        mFragmentCache = new SparseArray<Fragment>();
    }

    public void setCachingEnabled(Boolean toCacheOrNotToCache){
        mIsCacheEnabled = toCacheOrNotToCache;
        // Turning caching off drops every cached fragment, so later getItem calls create fresh
        // ones.
        if(!toCacheOrNotToCache) {
            mFragmentCache.clear();
        }
    }

    public Boolean isCachingEnabled(){
        return mIsCacheEnabled;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment item = null;
        // Positions at or past getCount() yield null instead of a fragment.
        if (position < this.getCount()){
            // page numeration starts with 0
            item = mFragmentCache.get(position);
            // A cached fragment is reused; a new one is stored only while caching is enabled.
            if (item == null) {
                // create the item
                item = getItemNotCached(position);
                if(isCachingEnabled())
                    mFragmentCache.put(position, item);
            }
        }

        return item;
    }

    /**
     * Creates the fragment for the given position; getItem caches the result when caching is enabled.
     */
    public abstract Fragment getItemNotCached(int position);
}
