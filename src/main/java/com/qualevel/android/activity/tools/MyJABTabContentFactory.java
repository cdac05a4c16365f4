/*
 * Builds the contents of two tournament tabs, "punctual" and "regular", by inflating a layout that
 * holds a swipe-to-refresh container around a list. It stores the new views in MainActivity
 * fields, which the listeners later read. Both tabs refresh through
 * MainActivityHelper.launchAsyncTaskTabJAB. The tournament list and favourite ids are static and
 * have to be set through the static setters before a tab is created, because the list builders
 * receive whatever those fields hold at that moment.
 */
package com.qualevel.android.activity.tools;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.helper.MainActivityHelper;
import com.qualevel.android.activity.helper.TabJABHelper;
import com.qualevel.android.model.Tournament;

import java.util.List;
import java.util.Set;

public class MyJABTabContentFactory implements TabHost.TabContentFactory {
		
		private MainActivity mainActivity;
		/**
		 * Static, so every factory instance shares the latest data passed to the setters.
		 */
		private static List<Tournament> tournaments;
		private static Set<Long> favoriteIds;
		
		public MyJABTabContentFactory(MainActivity context) {
			this.mainActivity = context;
		}
		
		public static void setTournaments(List<Tournament> t) {
			tournaments = t;
		}
		
		public static void setFavoriteIds(Set<Long> f) {
			favoriteIds = f;
		}
		
		@Override		
		public View createTabContent(String tag) {
		
			View v = null;
			if (tag.equals("punctual")) {
				v = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab3_1, null);
				// Storing the list and swiper in MainActivity lets the listeners below, and other
				// code holding MainActivity, reach them.
				mainActivity.listViewTournamentPunctual = (ListView)v.findViewById(R.id.listViewTournamentPunctual);
		
				mainActivity.swipeJABPunctual = (SwipeRefreshLayout) v.findViewById(R.id.swipe_containerPunctual);
				MainActivityHelper.buildSwiper(mainActivity.swipeJABPunctual);

				mainActivity.swipeJABPunctual.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							MainActivityHelper.launchAsyncTaskTabJAB(mainActivity);
						}
				});
				
				// enable swiper if list is on the top
				mainActivity.listViewTournamentPunctual.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { }
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// The top row's offset is 0 or more only when the list is scrolled to its
						// start, and an empty list counts as the start. Pull-to-refresh is
						// therefore enabled only there and does not take over ordinary upward
						// scrolling.
						int topRowVerticalPosition = (mainActivity.listViewTournamentPunctual == null || mainActivity.listViewTournamentPunctual.getChildCount() == 0) ? 0 : mainActivity.listViewTournamentPunctual.getChildAt(0).getTop();
						mainActivity.swipeJABPunctual.setEnabled(topRowVerticalPosition >= 0);
					}
				});
				
				TabJABHelper.buildTournamentPunctualListView(this.mainActivity, tournaments, favoriteIds);	
				
			} else if (tag.equals("regular")) {
				v = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab3_2, null);
				mainActivity.swipeJABRegular = (SwipeRefreshLayout) v.findViewById(R.id.swipe_containerRegular);
				mainActivity.listViewTournamentRegular = (ListView)v.findViewById(R.id.listViewTournamentRegular);
				
				MainActivityHelper.buildSwiper(mainActivity.swipeJABRegular);
				
				mainActivity.swipeJABRegular.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						MainActivityHelper.launchAsyncTaskTabJAB(mainActivity);
					}
				});
				
				// enable swiper if list is on the top
				mainActivity.listViewTournamentRegular.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { }
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						int topRowVerticalPosition = (mainActivity.listViewTournamentRegular == null || mainActivity.listViewTournamentRegular.getChildCount() == 0) ? 0 : mainActivity.listViewTournamentRegular.getChildAt(0).getTop();
						mainActivity.swipeJABRegular.setEnabled(topRowVerticalPosition >= 0);
					}
				});
				
				// Unlike the punctual list, the regular list is built without the favourite ids.
				TabJABHelper.buildTournamentRegularListView(this.mainActivity, tournaments);

			}
			
			return v;
		}
	}
