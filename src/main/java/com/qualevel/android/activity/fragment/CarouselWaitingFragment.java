package com.qualevel.android.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevel.android.R;

/**
 * The single carousel page shown while the tab's news are loading: the carousel page layout with
 * only its progress bar and its loading text.
 */
public class CarouselWaitingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container, because the pager adds the page view itself.
		View view = inflater.inflate(R.layout.carousel_news_fragment, container, false);

		view.findViewById(R.id.progressBarWaiting).setVisibility(View.VISIBLE);
		view.findViewById(R.id.txtLoadInProgress).setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE, so the waiting page keeps the size of a loaded page.
		view.findViewById(R.id.imgNews).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.imageViewPlay).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.txtNews).setVisibility(View.INVISIBLE);

		return view;
	}
}
