/*
 * Keeps a carousel adapter's current position in step with a ViewPager by forwarding each scroll
 * event's page index to it.
 */
package com.qualevel.android.activity.tools;

import android.support.v4.view.ViewPager;

import com.qualevel.android.activity.adapter.AsyncCarouselFragmentPagerAdapter;

public class PageListener extends ViewPager.SimpleOnPageChangeListener {
	
	private static final String TAG = PageListener.class.getName();
	
	private AsyncCarouselFragmentPagerAdapter pageAdapter;
	
	public PageListener(AsyncCarouselFragmentPagerAdapter pagerAdapter) {
		pageAdapter = pagerAdapter;
	}
	
	/**
	 * Fires repeatedly while dragging; position is the leftmost visible page, so dragging from
	 * page 2 to 3 reports 2 until page 3 settles.
	 */
	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Update the puce image/View on bottom (when rolling the pagers/tabs/screens)
		pageAdapter.setCurrentPos(position);
    }
}
