package com.qualevel.android.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.fragment.CarouselNewsFragment;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.model.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Carousel Fragment pager adapter.
 * 
 * @see FragmentStatePagerAdapter 
 */
public class AsyncCarouselFragmentPagerAdapter extends FragmentStatePagerAdapter {
	
	private final static String TAG = AsyncCarouselFragmentPagerAdapter.class.getName();
	private boolean dataLoaded = false;
	private List<NewsItem> model = null;
	/**
	 * Typed as Fragment, so setResult casts page 0 back to CarouselNewsFragment.
	 */
	private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
	private MainActivity mainActivity;
	private TabEnum tabEnum;
	/**
	 * Kept so that clear can remove the fragments directly.
	 */
	private FragmentManager fm;
	private Drawable bulletOff;	
	private Drawable bulletOn;
	private List<ImageView> imagesView = new ArrayList<ImageView>();
	private int currentPos = 0;
	private Context context;

	public AsyncCarouselFragmentPagerAdapter(FragmentManager fm, MainActivity mainActivity, TabEnum tabEnum, Context context) {
		super(fm);
		this.fm = fm;
		this.mainActivity = mainActivity;
		this.tabEnum = tabEnum;
		bulletOff = context.getResources().getDrawable(R.drawable.bullet_off);
		bulletOn = context.getResources().getDrawable(R.drawable.bullet_on);
		this.context = context;
	}

    /**
     * Checks if data are loaded.
     * @return If data are loaded.
     */
	public boolean isLoaded() {
		return dataLoaded;
	}

	/**
	 * Get the elements count.
     * @return Elements count
	 */
	@Override
	public int getCount() {
		// One placeholder page is shown until data arrive.
		return (dataLoaded ? model.size() : 1);
	}

	/**
	 * Loaded Fragment CarouselNewsFragment is returned.
     * @param i Page position
	 * @return Loaded Fragment CarouselNewsFragment
	 */
	@Override
	public Fragment getItem(int i) {
		Fragment loaded;
		if(dataLoaded) {
			CarouselNewsFragment carouselFragment = new CarouselNewsFragment();
			// creates the bundle.
			Bundle args = new Bundle();
			args.putString("title", model.get(i).getTitle());
			args.putString("description", model.get(i).getHtmlDescription());
			args.putString("mediaurl", model.get(i).getUrlMedia());
			args.putLong("pubDate",model.get(i).getPubDate());
			args.putString("thumburl", model.get(i).getUrlImage());
			// The "read" flag is not passed here, but setResult does pass it for page 0.
			args.putInt("position", i);
			args.putString("tag", this.tabEnum.toString());
			
			carouselFragment.setArguments(args);
			fragments.put(i, carouselFragment);
			loaded = carouselFragment;
		} else {
			CarouselNewsFragment loadingFragment = new CarouselNewsFragment();
			fragments.put(i, loadingFragment);		
			loaded = loadingFragment;
		}
		return loaded;
	}
	
	/** 
	 * ${@inheritDoc}
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		
		fragments.remove(position);
	}

	/**
	 * Update the puce (bullet).
	 */
	public void updatePuce() {
		ViewGroup tabLayout = null;
		// Only TAB1 and TAB2 have a bullet row; for other tabs no bullets are drawn.
		switch (this.tabEnum) {
		case TAB1:
			tabLayout = this.mainActivity.puceLayoutTournament;
			break;
		case TAB2:
			tabLayout = this.mainActivity.puceLayoutExtras;
			break;			
		default:
			break;
		}
		if(tabLayout != null && model != null ) {
			// Rebuilds the bullets from scratch so that their number always equals model.size();
			// imagesView must stay in step for setCurrentPos.
			tabLayout.removeAllViews();
			imagesView.clear();
			for ( int i = 0; i < model.size(); i++ ) {
				ImageView imageView = new ImageView(this.context);
				if ( i == currentPos )
					imageView.setImageDrawable(bulletOn);
				else
					imageView.setImageDrawable(bulletOff);
				// 3 px of padding on each side, for example, gives 6 px between two bullets.
				imageView.setPadding(3, 0, 3, 0);
				tabLayout.addView(imageView);
				imagesView.add(imageView);
			}					
		}
	}
	
	/**
	 * Update internal values and Views.
	 * @param news Content.
	 */
	public synchronized void setResult(List<NewsItem> news) {
		model = news;	
		// Runs before the null check, so with a null list the bullets are left unchanged, and with
		// an empty list the bullet row is emptied.
		updatePuce();
		if(news != null && news.size() > 0) {
			dataLoaded = true;
			// Only page 0 can exist before data load, so it is the only page refreshed in place.
			CarouselNewsFragment fragment = (CarouselNewsFragment) fragments.get(0);
			if(fragment != null) {
				Bundle args = new Bundle();
				args.putString("title", model.get(0).getTitle());
				args.putString("description", model.get(0).getHtmlDescription());
				args.putString("mediaurl", model.get(0).getUrlMedia());
				args.putLong("pubDate",model.get(0).getPubDate());
				args.putString("thumburl", model.get(0).getUrlImage());
				args.putBoolean("read", model.get(0).isRead());
				args.putString("tag", this.tabEnum.toString());
				fragment.updateContent(args);
			}		
		} else {
			dataLoaded = false;
			CarouselNewsFragment fragment = (CarouselNewsFragment) fragments.get(0);
			if(fragment != null) {
				fragment.updateContent(null);
			}
		}
	}

	/**
	 * Sets the current position.
	 * @param position Current position.
	 */
	public void setCurrentPos(int position) {
		// Repeated calls with the same position do nothing; only the bullet images are swapped,
		// not rebuilt.
		if ( currentPos != position ) {
			currentPos = position;
			for ( int i = 0; i < imagesView.size(); i++ ) {
				ImageView imageView = imagesView.get(i);
				if ( i == currentPos )
					imageView.setImageDrawable(bulletOn);
				else
					imageView.setImageDrawable(bulletOff);
			}			
		}
	}

	/**
	 * Clear the content of the pager adapter.
	 */
	public void clear() {
	    for(Map.Entry<Integer, Fragment> entry : fragments.entrySet()){
	    	// Allows state loss so that clearing still works after the activity has saved its
	    	// state.
	    	fm.beginTransaction().remove(entry.getValue()).commitAllowingStateLoss();
	    }
	    fragments.clear();
	}

	/**
	 * Identify if the adapter contains the same data as the given list (using timestamps of the articles).
	 *  
	 * @param carrouselItems Carrousel Item to compare.
	 * @return if the contents are equals
	 */
	public boolean isEquals(List<NewsItem> carrouselItems) {
		boolean equal = false;
		
		// Same size plus every given pubDate found in the model counts as equal; duplicates are
		// not counted, so [a,a] matches [a,b]. Before data is loaded, getCount counts the
		// placeholder page, so nothing is equal then.
		if ( dataLoaded && carrouselItems.size() == getCount() ) {
			// Creates set of pubDates
			Set<Long> pubDates = new HashSet<Long>();
			for(NewsItem newsItem : this.model)
				pubDates.add(newsItem.getPubDate());
			
			for(NewsItem newsItem : carrouselItems) {
				if (!pubDates.contains(newsItem.getPubDate()))
					return false;
			}
			equal = true;
		} 
		
		return equal;
	}	
}
