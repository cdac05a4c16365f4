/*
 * Builds the content view for each top-level tab tag and hands its inner views to public fields of
 * MainActivity, where the activity can reach them later. Tags are matched against TabEnum values.
 * The third tab holds its own nested TabHost with two sub-tabs that share one
 * MyJABTabContentFactory, plus a listener that highlights the selected sub-tab label. The nested
 * host must be set up first, then its tabs added, and only then the listener attached.
 */
package com.qualevel.android.activity.tools;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;

public class MyTabContentFactory implements TabHost.TabContentFactory {

	private MainActivity mainActivity;

	public MyTabContentFactory(MainActivity context) {
		mainActivity = context;
	}

	@Override
	public View createTabContent(String tag) {
		// Stays null when the tag matches no TabEnum value, so an unknown tag yields a null view.
		View lytContainer = null;		
		// Comparison is by the enum's string value, e.g. the tag "tabs_bg1" selects the first
		// branch; a null tag throws NullPointerException.
		if (tag.equals(TabEnum.TAB1.getVal())) {
			lytContainer = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab1, null); 
			mainActivity.puceLayoutTournament = (ViewGroup) lytContainer.findViewById(R.id.imglayout1);
			mainActivity.layoutTournament = (LinearLayout) lytContainer.findViewById(R.id.listitems1);
			mainActivity.containerTournament = (LinearLayout) lytContainer.findViewById(R.id.container1);
			mainActivity.pagerTournament = (ViewPager) lytContainer.findViewById(R.id.pager1);
			mainActivity.swipeTournament = (SwipeRefreshLayout) lytContainer.findViewById(R.id.swipe_container1);		
		} else if (tag.equals(TabEnum.TAB2.getVal())) {
			lytContainer = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab2, null); 
			mainActivity.puceLayoutExtras = (ViewGroup) lytContainer.findViewById(R.id.imglayout2);
			mainActivity.layoutExtras = (LinearLayout) lytContainer.findViewById(R.id.listitems2);
			mainActivity.containerExtras = (LinearLayout) lytContainer.findViewById(R.id.container2);
			mainActivity.pagerExtras = (ViewPager) lytContainer.findViewById(R.id.pager2);
			mainActivity.swipeExtras = (SwipeRefreshLayout) lytContainer.findViewById(R.id.swipe_container2);		
		} else if (tag.equals(TabEnum.TAB3.getVal())) {
			MyJABTabContentFactory myJABTabContentFactory = new MyJABTabContentFactory(mainActivity);
			lytContainer = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab3, null); 
			mainActivity.jabTabHost = (TabHost) lytContainer.findViewById(android.R.id.tabhost);
			// A TabHost found with findViewById, outside a TabActivity, needs setup() before any
			// tab is added.
			mainActivity.jabTabHost.setup();
			mainActivity.jabTabHost.getTabWidget().setStripEnabled(false);
			// Set the divider to null to Remove the lines around the tabs.
			mainActivity.jabTabHost.getTabWidget().setDividerDrawable(null);
			// Both sub-tabs must exist before the listener is attached, since it reads both label
			// fields these builders set.
			buildTabPunctual(myJABTabContentFactory);
			buildTabRegular(myJABTabContentFactory);
			// Just add an event if user clicks on other tab.
			addTabHostClickListener(mainActivity);
		} else if (tag.equals(TabEnum.TAB4.getVal())) {
			lytContainer = LayoutInflater.from(mainActivity).inflate(R.layout.under_tab4, null); 
			mainActivity.swipeArchives = (SwipeRefreshLayout) lytContainer.findViewById(R.id.swipe_container4);		
		} else if (tag.equals(TabEnum.TAB5.getVal())) {
			// The fifth tab uses a DrawView directly as its content, with no inflated layout, and
			// keeps it in the activity.
			mainActivity.drawView = new DrawView(mainActivity);
			lytContainer = mainActivity.drawView;
		}
		return lytContainer;
	}
	
	/**
	 * Adds the first nested sub-tab, tagged "punctual"; its indicator is a layout looked up by
	 * name from TAB3's value, with its label kept in textViewTab31 for later recoloring.
	 */
	private void buildTabPunctual(MyJABTabContentFactory myJABTabContentFactory) {
		// Tab for One_Shot
		TabHost.TabSpec spec = mainActivity.jabTabHost.newTabSpec("punctual");
		// getIdentifier resolves the layout by name at run time; a name with no layout gives 0,
		// and inflating that fails.
		View underTab = LayoutInflater.from(mainActivity).inflate(mainActivity.getResources().getIdentifier(TabEnum.TAB3.getVal(), "layout", mainActivity.getPackageName()), null); 
		mainActivity.textViewTab31 =  (TextView) underTab.findViewById(R.id.tabLabel);
		mainActivity.textViewTab31.setText(mainActivity.getResources().getString(R.string.jab_addtournament_typeoneshot).toUpperCase());
		mainActivity.textViewTab31.setTextSize(mainActivity.fontSize);
		spec.setIndicator(underTab).setContent(myJABTabContentFactory);
		mainActivity.jabTabHost.addTab(spec);
	}
	
	private void buildTabRegular(TabHost.TabContentFactory myJABTabContentFactory) {
		// Tab for Recurrent Shot
		TabHost.TabSpec spec = mainActivity.jabTabHost.newTabSpec("regular");
		View underTab = LayoutInflater.from(mainActivity).inflate(mainActivity.getResources().getIdentifier(TabEnum.TAB3.getVal(), "layout", mainActivity.getPackageName()), null); 
		mainActivity.textViewTab32 =  (TextView) underTab.findViewById(R.id.tabLabel);
		mainActivity.textViewTab32.setText(mainActivity.getResources().getString(R.string.jab_addtournament_typerecurrent).toUpperCase());
		mainActivity.textViewTab32.setTextSize(mainActivity.fontSize);
		spec.setIndicator(underTab).setContent(myJABTabContentFactory);
	    mainActivity.jabTabHost.addTab(spec);
	}
	
	/**
	 * Highlights the first sub-tab now, because the change listener is attached after the tabs are
	 * added and so misses the initial selection; later changes recolor both labels.
	 */
	public void addTabHostClickListener(final MainActivity mainActivity) {
		// Set the first Tab into primary color.
 		mainActivity.textViewTab31.setTextColor(mainActivity.getResources().getColor(R.color.jab));
		mainActivity.jabTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

		   public void onTabChanged(String tabId) {     
			   // Reset both tab labels to white, then highlight the label of the newly opened tab.
			   mainActivity.textViewTab31.setTextColor(mainActivity.getResources().getColor(R.color.white));
			   mainActivity.textViewTab32.setTextColor(mainActivity.getResources().getColor(R.color.white));
			   
			   // Uses the tab index, not tabId: 0 is "punctual" and 1 is "regular" in the order
			   // they were added; index 2 leaves both labels white.
			   switch (mainActivity.jabTabHost.getCurrentTab()) {
			   case 0:
					mainActivity.textViewTab31.setTextColor(mainActivity.getResources().getColor(R.color.jab));
					break;
			   case 1:
					mainActivity.textViewTab32.setTextColor(mainActivity.getResources().getColor(R.color.jab));
					break;
			   case 2:
					break;
			   }
		   }
		 });
	}
}
