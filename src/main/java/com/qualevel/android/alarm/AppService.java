package com.qualevel.android.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.qualevel.android.R;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.dao.LbeiDao;
import com.qualevel.android.model.DatabaseHelper;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.model.TournamentFavorite;
import com.qualevel.android.task.NotificationTask;
import com.qualevel.android.tools.JSonTools;
import com.qualevel.android.tools.Tools;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Runs every two hours from AppListener; does all its work only when the app is not in silent
 * mode.
 */
public class AppService extends WakefulIntentService {

	private static final String TAG = AppService.class.getName();

	public AppService() {
		super("AppService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {

		Log.d(TAG, "Starting doWakeful");

		// In silent mode nothing is synced or notified, and the stored check date is not moved
		// forward.
		if (!Tools.isSilent(getApplicationContext())) {
		
			// New articles are notified only while news notifications are on
			if (Tools.getSharedPreferences(getApplicationContext()).getBoolean("set_notif", true)) {
				NotificationTask ntTournament = new NotificationTask(getApplicationContext(), TabEnum.TAB1);
				ntTournament.requestSync();
		
				NotificationTask ntTournamentExtra = new NotificationTask(getApplicationContext(), TabEnum.TAB2);
				ntTournamentExtra.requestSync();
			}
		
			// Launch notifications
			requeryNotifOneShot(getApplicationContext());
		
			// Request the web service to notify and display only new tournaments (1st tab)
			requestNotifNewTournament(getApplicationContext());
		}
	}
	
	/**
	 * Notifies the user about tournaments added since the last check.
	 * @param context the context used for preferences, resources and notifications
	 */
	private void requestNotifNewTournament(Context context) {

		//*** Request the web service to notify and display only new tournaments (1st tab) ***//
		Log.d(TAG, "requestNotifNewTournament");
		
		List<Header> headers = new ArrayList<Header>();
		List<Tournament> tournaments = null;
		
		SharedPreferences sp = Tools.getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
	
		// Retrieve last date done on notification (will be use for request in web service)
		long date = sp.getLong("set_notif_tournament_date", 0); 
		boolean notif = sp.getBoolean("set_notif_tournament", false);
		// Retrieve distance that is setting for notification
		int dist = sp.getInt("set_notif_tourn_dist", 0);
		// Notify about all tournaments, whatever their distance
		boolean notifAll = sp.getBoolean("set_notif_tourn_all", false);
			
		// With the default date of 0, the first check asks for tournaments from the epoch day,
		// 1970-01-01 in UTC.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
		String currentDate = fmt.print(date);
			
		try {
			// Web service authentication
			headers.add(new BasicHeader("Authorization", context.getString(R.string.post_authorization_header)));

			// Request only tournaments since the last check
			String url = "https://api.tournaments.example/tournaments?from=" + URLEncoder.encode(currentDate);

			// Retrieve new tournaments only
			tournaments = JSonTools.readTournaments(JSonTools.getJSonReader(url, headers));
			
			// Distances are only needed to filter; with notifAll set, getDistanceBetween may still
			// be null and is printed as "?".
			if (!notifAll) {
				// Compute current distances
				Tools.computeDistancesAndDays(getApplicationContext(), tournaments);
			}

			// A null list from the reader means the check failed: nothing is notified and the
			// check date stays, so the next run asks again from it.
			if (null != tournaments) {
							
				String sentence = context.getResources().getString(R.string.notification_tournament_new);
			
				// A tournament with no distance counts as Integer.MAX_VALUE, so it passes only
				// when notifAll is set. With dist 0, only notifAll can let a tournament through.
				for (Tournament tournament : tournaments) {
					// Keep tournaments closer than the chosen distance, or all of them if requested
					boolean filter = (dist > (null == tournament.getDistanceBetween() ? Integer.MAX_VALUE : tournament.getDistanceBetween().intValue()) || notifAll);
					
					// Notify new tournament (if setting activated)
					if (notif && filter) {

						// MessageFormat fills {0} with the name and {1} with the distance or "?".
						String title = MessageFormat.format(sentence, tournament.getName(), (null == tournament.getDistanceBetween() ? "?" : tournament.getDistanceBetween()));	

						// The tournament id is passed as the notification key, so a later
						// notification with the same id may replace an earlier one.
						Tools.pushNotification(context, String.valueOf(tournament.getId()), title, tournament.getDescription(), "new_tournament");
					}
				}
				// Store the date of this check into preferences
				editor.putLong("set_notif_tournament_date", System.currentTimeMillis());
				editor.commit();
			}
		} 
		// Trap any exception (not found, bad web address..)
		catch (Exception e) {
			Log.e(TAG, "requestNotifNewTournament", e);
		}
	}
	
	
	/**
	 * Notifies about favorite tournaments coming in a month, a week or three days.
	 * @param context the context used for resources, database and notifications
	 */
	private void requeryNotifOneShot(Context context) {
		Log.d(TAG, "requeryNotifOneShot");

		String sentence = context.getResources().getString(R.string.notification_tournament_sentence);
		
		// Notification for shots (one-shot and recurrent) which are in the subscribed/favorite list
		// - at least one month before the tournament date
		LocalDate date = (new LocalDate()).plusMonths(1);
		try {
			// Returns favorites due before a month from today whose month alarm is not yet set;
			// each one is flagged after notifying, so it is notified once.
			List<TournamentFavorite> tfs = LbeiDao.getTournamentFavoriteWithNoAlarmMonthDone(DatabaseHelper.getHelper(context).getTournamentFavoriteDao(), date.toDate().getTime());
			String endSentence = context.getResources().getString(R.string.notification_tournament_sentence_month);
			for (TournamentFavorite tournamentFavorite : tfs) {
				String toPrint = MessageFormat.format(sentence, tournamentFavorite.getName(), endSentence);
				
				Tools.pushNotification(context, String.valueOf(tournamentFavorite.getId()), tournamentFavorite.getName(), toPrint, "fav_tournament");
				
				tournamentFavorite.setMonthAlarmDone(true);
				// If this update fails, the loop stops and the remaining favorites are tried again
				// on the next run, while this one may be notified twice.
				DatabaseHelper.getHelper(context).getTournamentFavoriteDao().update(tournamentFavorite);
			}
		} catch (SQLException e) {
			Log.e(TAG, "requeryNotifOneShot", e);
		}
		
		// Notification for shots (one-shot and recurrent) which are in the subscribed/favorite list
		// - at least one week before the tournament date
		date = (new LocalDate()).plusWeeks(1);
		try {
			// Same pattern as the month check, with a one-week limit and its own flag.
			List<TournamentFavorite> tfs = LbeiDao.getTournamentFavoriteWithNoAlarmWeekDone(DatabaseHelper.getHelper(context).getTournamentFavoriteDao(), date.toDate().getTime());
			String endSentence = context.getResources().getString(R.string.notification_tournament_sentence_week);
			for (TournamentFavorite tournamentFavorite : tfs) {
				String toPrint = MessageFormat.format(sentence, tournamentFavorite.getName(), endSentence);
				
				Tools.pushNotification(context, String.valueOf(tournamentFavorite.getId()), tournamentFavorite.getName(), toPrint, "fav_tournament");

				tournamentFavorite.setWeekAlarmDone(true);
				DatabaseHelper.getHelper(context).getTournamentFavoriteDao().update(tournamentFavorite);
			}
		} catch (SQLException e) {
			Log.e(TAG, "requeryNotifOneShot", e);
		}
		
		// Notification for shots (one-shot and recurrent) which are in the subscribed/favorite list
		// - at least three days before the tournament date
		date = (new LocalDate()).plusDays(3);
		try {
			// Same pattern again, with a three-day limit; a favorite due in two days can get all
			// three notifications in one run if none was sent before.
			List<TournamentFavorite> tfs = LbeiDao.getTournamentFavoriteWithNoAlarm3daysDone(DatabaseHelper.getHelper(context).getTournamentFavoriteDao(), date.toDate().getTime());
			String endSentence = context.getResources().getString(R.string.notification_tournament_sentence_day);
			for (TournamentFavorite tournamentFavorite : tfs) {
				String toPrint = MessageFormat.format(sentence, tournamentFavorite.getName(), endSentence);
				
				Tools.pushNotification(context, String.valueOf(tournamentFavorite.getId()), tournamentFavorite.getName(), toPrint, "fav_tournament");

				tournamentFavorite.setThreeDayAlarmDone(true);
				DatabaseHelper.getHelper(context).getTournamentFavoriteDao().update(tournamentFavorite);
			}
		} catch (SQLException e) {
			Log.e(TAG, "requeryNotifOneShot", e);
		}
	}

}
