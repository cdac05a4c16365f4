package com.qualevel.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.qualevel.android.tools.Constants;

import java.sql.SQLException;

/**
 * The app's database: tournaments, favourite tournaments, news items and their categories. One
 * helper is shared by the activities and the background service; once it has been closed (as
 * MainActivity.onDestroy does), getHelper opens a new one.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getName();

	/**
	 * Changing this name opens a new, empty database file.
	 */
	private static final String DATABASE_NAME = "lbei.db";

	/**
	 * The one shared helper, replaced only inside the synchronized getHelper.
	 */
	private static DatabaseHelper helper = null;

	private final Context context;

	private DatabaseHelper(Context context) {
		// Raising Constants.DATABASE_VERSION runs onUpgrade, which drops every stored row.
		super(context, DATABASE_NAME, null, Constants.DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Returns the shared helper, or a new one when there is none yet, when the last one was closed
	 * or when it was opened for another application context. ORMLite caches its DAOs per
	 * connection source, so a new helper also gets new DAOs.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		// The application context, so the helper never holds on to an activity.
		Context appContext = context.getApplicationContext();
		if (helper == null || !helper.isOpen() || helper.context != appContext) {
			helper = new DatabaseHelper(appContext);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Tournament.class);
			TableUtils.createTable(connectionSource, TournamentFavorite.class);
			TableUtils.createTable(connectionSource, NewsItem.class);
			TableUtils.createTable(connectionSource, CategoryItem.class);
		} catch (SQLException e) {
			Log.e(TAG, "onCreate", e);
			// onCreate cannot throw SQLException, so the failure is rethrown unchecked and opening
			// the database fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stored rows are only a cache of the servers' data and of the favourites, so an upgrade
	 * drops every table and creates them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			// The true flag ignores errors, so a table missing from the old version does not stop
			// the upgrade.
			TableUtils.dropTable(connectionSource, Tournament.class, true);
			TableUtils.dropTable(connectionSource, TournamentFavorite.class, true);
			TableUtils.dropTable(connectionSource, NewsItem.class, true);
			TableUtils.dropTable(connectionSource, CategoryItem.class, true);
		} catch (SQLException e) {
			Log.e(TAG, "onUpgrade", e);
			throw new RuntimeException(e);
		}
		// Rebuilds the tables empty after dropping them.
		onCreate(database, connectionSource);
	}

	public Dao<Tournament, Long> getTournamentDao() throws SQLException {
		return getDao(Tournament.class);
	}

	public Dao<TournamentFavorite, Long> getTournamentFavoriteDao() throws SQLException {
		return getDao(TournamentFavorite.class);
	}

	/**
	 * The id type parameter matches the entity's id field: int for NewsItem, String for
	 * CategoryItem.
	 */
	public Dao<NewsItem, Integer> getNewsItemDao() throws SQLException {
		return getDao(NewsItem.class);
	}

	public Dao<CategoryItem, String> getCategoryItemDao() throws SQLException {
		return getDao(CategoryItem.class);
	}
}
