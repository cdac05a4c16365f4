package com.qualevel.android.activity.tools;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all last the same time, whatever the distance and the duration asked
 * by the caller; the carousel's ViewPager uses it to slow its page changes down.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Milliseconds used for every scroll until setDuration changes it.
	 */
	private int duration = 250;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration is ignored; the fixed one is used instead.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
