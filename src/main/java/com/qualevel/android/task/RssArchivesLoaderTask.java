/*
 * Loads the archive video list for a tab, replaces that tab's stored articles with it, and hands
 * the list to the main activity's pager. doInBackground registers a refresh task and fetches the
 * archives category. It marks read items with the dates the DAO returns, and on a non-empty result
 * deletes and recreates the tab's rows. onPostExecute falls back to stored articles when nothing
 * was fetched, raises the newest pubDate under the same preference key NotificationTask compares
 * against, and updates the pager. stop() unregisters the task, ends the swipe spinner and clears
 * running.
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
import com.qualevel.android.tools.JSonTools;
import com.qualevel.android.tools.Tools;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class RssArchivesLoaderTask extends AsyncTask<Void, Integer, TreeMap<Long, NewsItem>> {

	private static final String TAG = RssArchivesLoaderTask.class.getName();

	private Dao<CategoryItem, String> categoryItemDao;
	private Dao<NewsItem, Integer> newsItemDao;

	private SwipeRefreshLayout swipeRefreshLayout;
	private TabEnum tagId;
	private MainActivity activity;
	/**
	 * True until stop() runs after completion or cancellation.
	 */
	private boolean running = true;
	private String urlNewsItem;
	private String urlCategory;
	private boolean forceRefresh;
	
	public RssArchivesLoaderTask(MainActivity activity, SwipeRefreshLayout swipeRefreshLayout,
								 String urlNewsItem, TabEnum tagId, 
								 Dao<CategoryItem, String> categoryItemDao,
								 Dao<NewsItem, Integer> newsItemDao, boolean forceRefresh) {
		this.activity = activity;
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.urlNewsItem = urlNewsItem;
		this.newsItemDao = newsItemDao;
		this.categoryItemDao = categoryItemDao;
		this.tagId = tagId;
		this.forceRefresh = forceRefresh;
	}

	@Override
	protected TreeMap<Long, NewsItem> doInBackground(Void... params) {
        Thread.currentThread().setName("RssArchivesLoaderTask" + tagId);

		TreeMap<Long, NewsItem> newsItems = new TreeMap<Long, NewsItem>();

		// Balanced by removeRefreshTask on each early return and by stop() on the normal and
		// cancelled paths.
		MainActivityHelper.addRefreshTask(activity);
		
		JsonReader reader = null;		
		try {
			MessageFormat fmt = new MessageFormat(
					"http://www.cue-news.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}");
			List<Object> p = new ArrayList<Object>();
			p.add("app_mobile_archives");
			p.add(-1);
			p.add(1);
			p.add("videos");
			reader = JSonTools.getJSonReader(fmt.format(p.toArray()));
			
			// Cancellation is only checked between the network, database and parse steps.
			// AsyncTask then calls onCancelled instead of onPostExecute.
			if (isCancelled()) {
				MainActivityHelper.removeRefreshTask(activity);
				return new TreeMap<Long, NewsItem>();
			}
			
			if (reader != null) {
				Set<Long> readingArticleDate = LbeiDao.getReadingArticles(newsItemDao, tagId);
				if (isCancelled()) {
					MainActivityHelper.removeRefreshTask(activity);
					return new TreeMap<Long, NewsItem>();
				}
				newsItems.putAll(JSonTools.readNewsItem(tagId, readingArticleDate, reader));
			}

			// Old rows are deleted only when new items arrived, so a failed or empty fetch keeps
			// the stored list.
			if (newsItems.size() != 0) {
				LbeiDao.delete(newsItemDao, tagId);
				LbeiDao.createItems(newsItems, categoryItemDao, newsItemDao);
			}
		} catch (Exception e) {
			Log.e(TAG, "doInBackground", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return newsItems;
	}

	@Override
	protected void onPostExecute(TreeMap<Long, NewsItem> newsItems) {
		super.onPostExecute(newsItems);
		try {
			// An empty result is filled from the database, so the pager still shows the stored
			// list when offline.
			if (newsItems.size() == 0) {
				// Get from DB
				newsItems = LbeiDao.getSortedArticles(newsItemDao, newsItems, tagId);
			}
			List<NewsItem> allItems = new ArrayList<NewsItem>();
			long maxPubDate = 0;
			// descendingMap walks keys from largest to smallest, so allItems ends up in descending
			// key order. The maximum pubDate is tracked separately from the key.
			for(NewsItem newsItem : newsItems.descendingMap().values()) {
				if (maxPubDate <  newsItem.getPubDate()) {
					maxPubDate = newsItem.getPubDate();
				}
				allItems.add(newsItem);
			}
			SharedPreferences prefs = Tools.getSharedPreferences(activity);
			long maxStored = prefs.getLong(tagId.getPrefKey(), 0l);
			// The stored value only ever rises. Example: stored 500 and newest 800 stores 800;
			// newest 300 leaves 500.
			if (maxStored < maxPubDate) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(tagId.getPrefKey(), maxPubDate);
				editor.commit();
			}
			MainActivityHelper.updatePageViewer(activity, allItems, forceRefresh);
		} catch (SQLException e) {
			Log.e(TAG, "onPostExecute", e);
		} finally {
			// Runs even after an SQLException, so the spinner always stops and the refresh task is
			// always removed.
			stop();
		}
	}

	private void stop() {
        MainActivityHelper.removeRefreshTask(activity);
        // Clearing the spinner is posted to the UI thread, since it changes a view.
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        swipeRefreshLayout.setRefreshing(false);				
			}
		});
        running = false;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		stop();
	}
	
	public boolean isRunning() {
		return running;
	}
	
}
