/*
 * Static query helpers over ORMLite DAOs for two tables: tournament favorites and news items. The
 * three alarm queries share one shape: each returns favorites whose when column is at or before
 * now and whose named alarm flag is still false. The news helpers filter by the tab tag. They
 * gather pubDate values into sets or into a caller's TreeMap, mark rows read, delete a tab's rows,
 * and insert items together with their categories. Methods that return a set or a count catch
 * SQLException, log it, and return what was gathered so far (an empty set or 0); the rest throw it
 * to the caller.
 */
package com.qualevel.android.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.model.CategoryItem;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.model.TournamentFavorite;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LbeiDao {

	public static String TAG = LbeiDao.class.getName();

	public static List<TournamentFavorite> getTournamentFavoriteWithNoAlarmMonthDone(Dao<TournamentFavorite, Long> dao, long now) throws SQLException {
		QueryBuilder<TournamentFavorite, Long> qb = dao.queryBuilder();
		// le makes the bound inclusive, so a favorite whose when equals now is already due; rows
		// whose monthAlarmDone is stored as true are left out.
		qb.where().le("when", now).and().eq("monthAlarmDone", false);
		return qb.query();
	}

	public static List<TournamentFavorite> getTournamentFavoriteWithNoAlarmWeekDone(Dao<TournamentFavorite, Long> dao, long now) throws SQLException {
		QueryBuilder<TournamentFavorite, Long> qb = dao.queryBuilder();
		qb.where().le("when", now).and().eq("weekAlarmDone", false);
		return qb.query();
	}

	public static List<TournamentFavorite> getTournamentFavoriteWithNoAlarm3daysDone(Dao<TournamentFavorite, Long> dao, long now) throws SQLException {
		QueryBuilder<TournamentFavorite, Long> qb = dao.queryBuilder();
		qb.where().le("when", now).and().eq("threeDayAlarmDone", false);
		return qb.query();
	}

	/**
	 * Fills and returns the same map the caller passed in, keyed by pubDate, so iteration runs
	 * oldest first whatever order the query used; two items with the same pubDate keep only the
	 * one put last.
	 */
	public static TreeMap<Long, NewsItem> getSortedArticles(Dao<NewsItem, Integer> dao, TreeMap<Long, NewsItem> newsItems, TabEnum tagId) throws SQLException {
		List<NewsItem> results = getArticles(dao, tagId);
		for (NewsItem item : results) {
			newsItems.put(item.getPubDate(), item);
		}
		return newsItems;
	}

	/**
	 * Marks every stored row of the item read (one row per tab that holds it) and returns them.
	 */
	public static List<NewsItem> markAsRead(Dao<NewsItem, Integer> dao, long pubDate) throws SQLException {
		List<NewsItem> items = dao.queryForEq("pubDate", pubDate);
		for (NewsItem item : items) {
			item.setRead(true);
			dao.update(item);
		}
		return items;
	}

	/**
	 * Returns the tab's items newest first, because orderBy with false sorts pubDate descending.
	 */
	public static List<NewsItem> getArticles(Dao<NewsItem, Integer> dao, TabEnum tagId) throws SQLException {
		QueryBuilder<NewsItem, Integer> queryBuilder = dao.queryBuilder();
		queryBuilder.where().eq("tag", tagId);
		queryBuilder.orderBy("pubDate", false);
		return queryBuilder.query();
	}

	public static Set<Long> getPubDate(Dao<NewsItem, Integer> dao, TabEnum tagId) {
		Set<Long> pubDates = new HashSet<Long>();

		try {
			QueryBuilder<NewsItem, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder = queryBuilder.selectColumns("pubDate");
			queryBuilder.where().eq("tag", tagId);

			// Raw results arrive as string arrays with one element per selected column, so ss[0]
			// is the pubDate text parsed below.
			GenericRawResults<String[]> results = queryBuilder.queryRaw();

			for (String[] ss : results.getResults()) {
				pubDates.add(Long.valueOf(ss[0]));

			}

			return pubDates;
		} catch (SQLException e) {
			Log.e(TAG, "getReadingArticles", e);
		}
		return pubDates;
	}

	public static Set<Long> getReadingArticles(Dao<NewsItem, Integer> dao, TabEnum tagId) {
		Set<Long> readingArticleDate = new HashSet<Long>();

		try {
			QueryBuilder<NewsItem, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder = queryBuilder.selectColumns("pubDate", "id");
			// where.and(a, b) joins the two clauses built on this same Where, matching rows of
			// this tab that are marked read; of the two selected columns only the first, pubDate,
			// is kept.
			Where<NewsItem, Integer> where = queryBuilder.where();
			where.and(where.eq("tag", tagId), where.eq("read", true));
			GenericRawResults<String[]> results = queryBuilder.queryRaw();

			for (String[] ss : results.getResults()) {
				readingArticleDate.add(Long.valueOf(ss[0]));

			}

			return readingArticleDate;
		} catch (SQLException e) {
			Log.e(TAG, "getReadingArticles", e);
		}
		return readingArticleDate;
	}

	public static int delete(Dao<NewsItem, Integer> dao, TabEnum tagId) {
		int delete = 0;

		try {
			DeleteBuilder<NewsItem, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("tag", tagId);
			// Returns the number of rows removed; the count stays 0 if the delete throws.
			delete = deleteBuilder.delete();

		} catch (SQLException e) {
			Log.e(TAG, "delete", e);
		}
		return delete;
	}

	public static void createItems(TreeMap<Long, NewsItem> newsItems, Dao<CategoryItem, String> categoryItemDao, Dao<NewsItem, Integer> newsItemDao) {
		int size = newsItems.size();

		try {
			if (size > 0) {
				for (Map.Entry<Long, NewsItem> item : newsItems.entrySet()) {
					// The item is created before its categories so each category row can point at
					// a stored item; an exception ends the loop and leaves earlier inserts in
					// place.
					newsItemDao.create(item.getValue());

					for (CategoryItem categoryItem : item.getValue().getCategories()) {
						categoryItem.setNewsItem(item.getValue());
						categoryItemDao.create(categoryItem);
					}

				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "doInBackground", e);
		}
	}

}
