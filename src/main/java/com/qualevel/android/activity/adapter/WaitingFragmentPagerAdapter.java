package com.qualevel.android.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.qualevel.android.activity.fragment.CarouselWaitingFragment;

/**
 * Waiting Fragment pager adapter.
 * 
 * @see FragmentPagerAdapter 
 */
public class WaitingFragmentPagerAdapter extends FragmentPagerAdapter {
	private Fragment fragment;
	private FragmentManager fm;

	public WaitingFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fm = fm;
	}

	/**
	 * A new CarouselWaitingFragment is returned.
     * @param i Page position
	 * @return Waiting Fragment CarouselWaitingFragment
	 */
	@Override
	public Fragment getItem(int i) {
			// Only the latest fragment is kept, which is enough because getCount is always 1.
			fragment = new CarouselWaitingFragment();
	
		return (fragment);
	}	

	/**
	 * Remembers the page's fragment also when the fragment manager hands back one it restored,
	 * without a call to getItem.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragment = (Fragment) super.instantiateItem(container, position);
		return fragment;
	}

	/**
	 * Clear the content of the pager adapter.
	 */
	public void clear() {
		if ( fragment != null ) {
			// Allows state loss so that clearing still works after the activity has saved its
			// state.
			fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		fragment = null;
	}

	@Override
	public int getCount() {
		return 1;
	}
}
