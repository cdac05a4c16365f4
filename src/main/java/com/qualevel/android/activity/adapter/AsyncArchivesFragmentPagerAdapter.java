package com.qualevel.android.activity.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.fragment.ArchiveNewsFragment;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.dao.LbeiDao;
import com.qualevel.android.model.NewsItem;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Archives Fragment pager adapter.
 * 
 * @see FragmentStatePagerAdapter 
 */
public class AsyncArchivesFragmentPagerAdapter extends FragmentStatePagerAdapter {
	
	private final static String TAG = AsyncArchivesFragmentPagerAdapter.class.getName();
	/**
	 * Set by setResult: true with a non-empty list, false with an empty or null one, so getCount
	 * falls back to the placeholder page.
	 */
	private boolean dataLoaded = false;
	private List<NewsItem> model = null;
	/**
	 * Live fragments by page position, filled in getItem and emptied in destroyItem; setResult and
	 * markAsRead reach only pages in this map.
	 */
	private Map<Integer, ArchiveNewsFragment> fragments = new HashMap<Integer, ArchiveNewsFragment>();
	private MainActivity mainActivity;
	private TabEnum tabEnum;

	public AsyncArchivesFragmentPagerAdapter(FragmentManager fm, MainActivity mainActivity, TabEnum tabEnum) {
		super(fm);
		this.tabEnum = tabEnum;
		this.mainActivity = mainActivity;
	}

    /**
     * Checks if data are loaded.
     * @return If data are loaded.
     */
	public boolean isLoaded() {
		return dataLoaded;
	}

	/**
	 * Width of a page.
	 * @param position Position of the page.
	 * @return % of the screen.
	 */
	@Override
	public float getPageWidth(int position) {
		// Each page takes 60% of the pager width, so parts of neighbouring pages show beside the
		// current one.
		return (0.6f);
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
	 * Loaded Fragment ArchivesNewsFragment is returned.
     * @param position Page position
	 * @return Loaded Fragment ArchivesNewsFragment
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment loaded;
		if(dataLoaded) {
			ArchiveNewsFragment archiveFragment = new ArchiveNewsFragment();
			// creates the bundle.
			Bundle args = new Bundle();
			// Every key here is read back by ArchiveNewsFragment, so renaming one breaks that
			// fragment.
			args.putString("title", model.get(position).getTitle());
			args.putString("description", model.get(position).getHtmlDescription());
			args.putString("mediaurl", model.get(position).getUrlMedia());
			args.putLong("pubDate",model.get(position).getPubDate());
			args.putString("thumburl", model.get(position).getUrlImage());
			args.putBoolean("read", model.get(position).isRead());
			args.putInt("position", position);
			args.putString("tag", this.tabEnum.toString());
			
			archiveFragment.setArguments(args);
			fragments.put(position, archiveFragment);

			loaded = archiveFragment;
		} else {
			// The placeholder has no arguments; setResult later fills it through updateContent.
			ArchiveNewsFragment loadingFragment = new ArchiveNewsFragment();
			fragments.put(position, loadingFragment);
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
	 * Update internal values and Views.
	 * @param news Content.
	 */
	public synchronized void setResult(List<NewsItem> news) {
		model = news;
		if(news != null && news.size() > 0) {
			dataLoaded = true;
			// Only page 0 can exist before data load, so it is the only page refreshed in place;
			// the "position" key is not sent here, unlike getItem.
			ArchiveNewsFragment fragment = fragments.get(0);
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
			ArchiveNewsFragment fragment = fragments.get(0);
			if(fragment != null) {
				// A null bundle tells the placeholder that there is no content.
				fragment.updateContent(null);
			}
		}
	}

    /**
     * Mark a news as Read
     * @param pubDate News date.
     * @return The updated news, or null.
     */
	public NewsItem markAsRead(long pubDate) {
        // Pages are matched by publication date, which acts as the news key here and in the
        // database query below.
        for(Map.Entry<Integer, ArchiveNewsFragment> entry : fragments.entrySet()) {
			if(entry.getValue().getPubDate() == pubDate) {
				entry.getValue().markAsRead();
				try {
					List<NewsItem> l = LbeiDao.markAsRead(mainActivity.databaseHelper.getNewsItemDao(), pubDate);
					// Returns after the first matching page whose row exists; if no row matches,
					// the loop goes on and may end with null.
					if(l.size() > 0) {
						return (l.get(0));
					}
				} catch (SQLException e) {
					// On a database error the page still shows as read even though the stored flag
					// was not updated.
					Log.e(TAG, "markAsRead", e);
				}
			}
		}
        return null;
	}
}
