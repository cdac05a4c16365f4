/*
 * Fetches a tab's posts and videos from two URLs built from one pattern, keeps the entries up to
 * the page size, and replaces that tab's stored news with them in the background. onPostExecute
 * falls back to the stored articles when nothing was read, records the largest publication date
 * under the tab's preference key, and hands the list to MainActivityHelper.updatePageList. The
 * task registers with MainActivityHelper.addRefreshTask when it starts. stop(), reached from
 * onPostExecute or onCancelled, unregisters it, ends the swipe spinner and clears the running
 * flag.
 */
package com.qualevel.android.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.helper.MainActivityHelper;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.dao.LbeiDao;
import com.qualevel.android.model.CategoryItem;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.tools.Constants;
import com.qualevel.android.tools.JSonTools;
import com.qualevel.android.tools.Tools;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Loads the posts and videos of a tab.
 *
 */
public class RssArticlesLoaderTask extends AsyncTask< Void, Integer, TreeMap<Long, NewsItem> >  {
	
	private static final String TAG = RssArticlesLoaderTask.class.getName();
	
	/**
	 * Leading arguments for urlFormat. Each request appends one more argument to a copy, so the
	 * pattern needs a placeholder at index urlParams.size(); with two params, "post" or "videos"
	 * fills {2}.
	 */
	private List<Object> urlParams;
	private MessageFormat urlFormat;
	private MainActivity activity;
	private Dao<NewsItem,Integer> newsItemDao;
	private Dao<CategoryItem,String> categoryItemDao;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TabEnum tagId;
	/**
	 * Only forwarded to updatePageList.
	 */
	private boolean forceRefresh;
	/**
	 * True from construction until stop() runs; read through isRunning().
	 */
	private boolean running = true;
	
	public RssArticlesLoaderTask(final MainActivity activity, final SwipeRefreshLayout swipeRefreshLayout,
			                     final MessageFormat urlFormat, final List<Object> urlParams, final TabEnum tagId,
								 final Dao<CategoryItem,String> categoryItemDao, final Dao<NewsItem,Integer> newsItemDao,
								 final boolean forceRefresh) {
		this.activity = activity;
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.urlFormat = urlFormat;
		this.urlParams = urlParams;
		this.newsItemDao = newsItemDao;
		this.categoryItemDao = categoryItemDao;
		this.tagId = tagId;
		this.forceRefresh = forceRefresh;
	}
	
    @Override
    protected TreeMap<Long, NewsItem> doInBackground( Void... nothing ) {
    	Thread.currentThread().setName("RssArticlesLoaderTask" + tagId);
    	// Natural ascending key order, so onPostExecute walks it largest key first through
    	// descendingMap().
    	TreeMap<Long, NewsItem> items = new TreeMap<Long, NewsItem>();
    	MainActivityHelper.addRefreshTask(activity);
        JsonReader reader = null;
        JsonReader readerVideo = null;
        try {
    		// Working on a copy leaves the shared urlParams unchanged, so the video URL gets only
    		// "videos" appended and not "post" as well.
    		List<Object> urlParamsWithTag = new ArrayList<Object>(urlParams);
    		urlParamsWithTag.add("post");
            String urlToLoad = urlFormat.format(urlParamsWithTag.toArray());
            reader = JSonTools.getJSonReader(urlToLoad);
    		List<Object> urlParamsWithVideoTag = new ArrayList<Object>(urlParams);
    		urlParamsWithVideoTag.add("videos");
        	String urlToLoadVideo = urlFormat.format(urlParamsWithVideoTag.toArray());
        	readerVideo = JSonTools.getJSonReader(urlToLoadVideo);
        	
        	// Both connections are opened before this check, so a cancel during network setup is
        	// noticed only here; finally still closes the readers. AsyncTask calls onCancelled
        	// instead of onPostExecute for a cancelled task, so the empty map is not shown.
        	if (isCancelled()) {
        		MainActivityHelper.removeRefreshTask(activity);
        		return new TreeMap<Long, NewsItem>();
        	}
        	// If either reader is null, nothing is read and the empty map is returned, so
        	// onPostExecute shows the stored articles.
        	if (reader != null && readerVideo != null) {
        		// Reading news from JSON
        		Set<Long> readingArticleDate = LbeiDao.getReadingArticles(newsItemDao, tagId);
    			if (isCancelled()) {
    				MainActivityHelper.removeRefreshTask(activity);
    				return new TreeMap<Long, NewsItem>();
    			}
        		TreeMap<Long, NewsItem> tmpItems = JSonTools.readNewsItem(tagId, readingArticleDate, reader);
        		// Video items are merged into the post map; a video with the same key as a post
        		// replaces it.
        		tmpItems.putAll(JSonTools.readNewsItem(tagId, readingArticleDate, readerVideo));
        		int count = 0;
        		// readNewsItem's map is in descending key order, so the 30 kept items are the
        		// newest; with fewer than 30 entries all of them are kept.
        		for (Map.Entry<Long, NewsItem> item : tmpItems.entrySet()) {
            			items.put(item.getKey(), item.getValue());
            			count++;
            			if (count == Constants.ITEM_PER_PAGE) {
            				// Keep only the first 30 news items
            				break;
            			}
        		}
        		// Replace the stored items of this tab, unless both feeds came back empty: the
        		// stored items are then shown instead
        		if (items.size() > 0) {
        			// Old items are deleted before the new ones are written; if either call
        			// throws, the catch logs it and the items collected so far are still returned
        			// for display.
        			LbeiDao.delete(newsItemDao, tagId);
        			LbeiDao.createItems(items, categoryItemDao, newsItemDao);
        		}
        	}
        	return items;
        } catch (Exception e) {
        	Log.e(TAG, "doInBackground", e);
        } finally {
			// Each reader is closed in its own try, so a failure closing one still lets the other
			// close; close errors are ignored.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			try {
				if (readerVideo != null) {
					readerVideo.close();
				}
			} catch (IOException e) {
			}
        }
        return items;
    }
    
    @Override
    protected void onPostExecute( TreeMap<Long, NewsItem> result ) {
        super.onPostExecute(result);
        try {
        	if (result.size() == 0) {
				// Load the stored articles if nothing was read from the web
        		result = LbeiDao.getSortedArticles(newsItemDao, result, tagId);
        	}
    		// Stays 0 for an empty result, so the stored preference is then left unchanged.
    		long max = 0;
    		List<NewsItem> items = new ArrayList<NewsItem>();
    		for (NewsItem item : result.descendingMap().values()) {
    			if (max < item.getPubDate()) {
    				max = item.getPubDate();
    			}
    			items.add(item);
    		}
    		SharedPreferences prefs = Tools.getSharedPreferences(activity);
    		long stored = prefs.getLong(tagId.getPrefKey(), 0);
    		// Only moves the stored value forward: stored 150 and max 120 keeps 150, while stored
    		// 100 and max 150 writes 150. commit() writes synchronously on the UI thread.
    		if (stored < max) {
	    		SharedPreferences.Editor edit = prefs.edit();
	    		edit.putLong(tagId.getPrefKey(), max);
	    		edit.commit();
    		}
        	MainActivityHelper.updatePageList(activity, items, tagId, forceRefresh);
        } catch (SQLException sqlE) {
        	Log.e(TAG, "onPostExecute", sqlE);
        } finally {
        	// In finally so the spinner stops and the task unregisters even when loading stored
        	// articles throws.
        	stop();
        }
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	// A cancelled task skips onPostExecute, so cleanup happens here instead.
    	stop();
    }
    
    /**
     * Common end step for both the finished and the cancelled path.
     */
    private void stop() {
    	MainActivityHelper.removeRefreshTask(activity);
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
    	});
    	running = false;
    }
    
    public boolean isRunning() {
    	return this.running;
    }
}
