/*
 * Runs AppService the way the two-hour alarm does and checks the notifications it posts and the
 * state it keeps. runAlarm schedules through WakefulIntentService with AppListener, fires the
 * alarm's PendingIntent, lets AlarmReceiver start the service and runs that service until it stops
 * itself. quietHours sets the allowed hour window relative to the current hour, and posted filters
 * notifications by the "tag" extra of their tap intent; NotificationTapTest reuses all three.
 * Several tests run the alarm twice with clearNotifications in between, so an empty second run
 * shows that each notification is sent once.
 */
package com.qualevel.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.qualevel.android.model.DatabaseHelper;
import com.qualevel.android.model.TournamentFavorite;
import com.qualevel.android.tools.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StubServer;

/** The two-hour alarm runs AppService, which posts the notifications. */
@RunWith(AppTestRunner.class)
public class AppServiceTest {

	private Application app;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Quiet hours are on but span the whole day (0 to 23), so posting does not depend on when
		// the test runs.
		quietHours(app, false);
	}

	/**
	 * The alarm MainActivity schedules fires: its PendingIntent is sent, AlarmReceiver starts the
	 * service, and the service runs as the platform runs it, until it stops itself.
	 */
	static void runAlarm(Application app) throws Exception {
		// With force false, a later call finds the broadcast already pending and returns, so
		// repeated runs reuse the alarm that was scheduled first.
		WakefulIntentService.scheduleAlarms(new AppListener(), app, false);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Peek leaves the alarm in place for the next runAlarm; only its PendingIntent is sent.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		alarm.operation.send();
		// Sending queues the broadcast, and idling the main looper runs AlarmReceiver, which
		// creates AppListener and asks for the service; the shadow records that start instead of
		// running the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		// The service is an IntentService, so its work runs on a worker thread; startCommand(0, 1)
		// passes flags 0 and start id 1, and the wait ends once the service stops itself after its
		// intent.
		final ServiceController<AppService> service = Robolectric.buildService(AppService.class, started)
				.create().startCommand(0, 1);
		TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60);
		// The finished service is destroyed so the next run builds a fresh one.
		service.destroy();
	}

	/** Quiet hours on, the current hour allowed (loud) or not (silent) whatever the time of day. */
	static void quietHours(Context context, boolean silent) {
		// far is twelve hours away from now; at hour 14 it is (14 + 12) % 24 = 2. Silent sets both
		// min and max to 2, a window that leaves out the current hour, while loud opens 0 to 23.
		int far = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		Tools.getSharedPreferences(context).edit().putBoolean("set_notif_hour", true)
				.putInt("set_notif_hour_min", silent ? far : 0).putInt("set_notif_hour_max", silent ? far : 23)
				.commit();
	}

	/** Posted notifications whose tap intent has the tag. */
	static List<Notification> posted(Context context, String tag) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> list = new ArrayList<Notification>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Notifications without a tag extra yield null here and are skipped, because
			// tag.equals(null) is false.
			if (tag.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tag"))) {
				list.add(n);
			}
		}
		return list;
	}

	private List<String> titles(String tag) {
		List<String> titles = new ArrayList<String>();
		for (Notification n : posted(app, tag)) {
			titles.add(shadowOf(n).getContentTitle().toString());
		}
		// Sorted so that the assertions do not depend on the order in which the service posted.
		Collections.sort(titles);
		return titles;
	}

	private String text(String tag, String title) {
		for (Notification n : posted(app, tag)) {
			if (title.equals(shadowOf(n).getContentTitle().toString())) {
				return shadowOf(n).getContentText().toString();
			}
		}
		// null when no notification with that title was posted under the tag.
		return null;
	}

	/**
	 * Cancels everything, so the next run's titles list only what that run posted.
	 */
	private void clearNotifications() {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	private TournamentFavorite favourite(long id, String name, int inDays) throws Exception {
		// as the favourite star stores a punctual tournament
		TournamentFavorite tf = new TournamentFavorite(id).setName(name)
				.setWhen(new LocalDate().plusDays(inDays).toDate().getTime());
		// The start time is midnight of the day inDays ahead, in the default zone, written
		// straight to the favourites table.
		DatabaseHelper.getHelper(app).getTournamentFavoriteDao().create(tf);
		return tf;
	}

	private TournamentFavorite stored(long id) throws Exception {
		// Reads the row back so the done flags set by the service can be checked.
		return DatabaseHelper.getHelper(app).getTournamentFavoriteDao().queryForId(id);
	}

	@Test
	public void alarmPostsOneNewArticleNotificationPerNewsTabOnce() throws Exception {
		// The first run posts one article per news tab, the second finds nothing new, and a new
		// videos post then yields exactly its own notification.
		runAlarm(app);
		assertEquals(Arrays.asList("Interview – the world champion", "Open de Paris – final highlights"),
				titles("new_article"));

		clearNotifications();
		runAlarm(app);
		assertEquals(0, titles("new_article").size());

		StubServer.addPost(Arrays.asList("mextras"), "videos", "Masterclass – the massé", null);
		runAlarm(app);
		assertEquals(Arrays.asList("Masterclass – the massé"), titles("new_article"));
	}

	@Test
	public void newsSwitchOffNotifiesNoArticleVideoSwitchOffNoVideo() throws Exception {
		runAlarm(app);
		clearNotifications();
		// With set_notif off nothing is posted, yet the post added meanwhile is still reported
		// once notifications are back on, while the video post stays silent with set_notif_video
		// off.
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif", false).commit();
		StubServer.addPost(Arrays.asList("mtournoi"), "post", "Club news", null);
		runAlarm(app);
		assertEquals(0, titles("new_article").size());

		Tools.getSharedPreferences(app).edit().putBoolean("set_notif", true).putBoolean("set_notif_video", false)
				.commit();
		StubServer.addPost(Arrays.asList("mextras"), "videos", "Masterclass – the massé", null);
		runAlarm(app);
		assertEquals(Arrays.asList("Club news"), titles("new_article"));
	}

	@Test
	public void favouriteRemindersMonthWeekThreeDaysAreSentOnceEach() throws Exception {
		// At 8 days ahead only the month reminder applies; at 2 days the month, week and three-day
		// reminders all apply.
		favourite(41, "Eight-day open", 8);
		favourite(42, "Two-day cup", 2);
		runAlarm(app);

		assertEquals(Arrays.asList("Eight-day open", "Two-day cup"), titles("fav_tournament"));
		assertEquals("Eight-day open starts within a month.", text("fav_tournament", "Eight-day open"));
		assertTrue(stored(41).isMonthAlarmDone());
		assertFalse(stored(41).isWeekAlarmDone());
		// all three reminders in one run, the last one shown
		assertEquals("Two-day cup starts within three days.", text("fav_tournament", "Two-day cup"));
		assertTrue(stored(42).isMonthAlarmDone() && stored(42).isWeekAlarmDone() && stored(42).isThreeDayAlarmDone());

		clearNotifications();
		runAlarm(app);
		// The stored done flags keep every reminder from repeating on the second run.
		assertEquals(0, titles("fav_tournament").size());
	}

	@Test
	public void newTournamentsWithinTheDistanceOrAll() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location paris = new Location(LocationManager.NETWORK_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, paris);
		// last checked now: only tournaments created today are new ("Dimanche de Lyon", 390 km)
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_tournament", true)
				.putInt("set_notif_tourn_dist", 50).putLong("set_notif_tournament_date", System.currentTimeMillis())
				.commit();
		// Montmartre is 3 km from the Paris location and inside the 50 km limit, while Nice and
		// the Lyon entry lie beyond it, so only Montmartre is posted on the first run.
		StubServer.addTournament("{\"name\":\"Club de Montmartre\",\"type\":\"PUNCTUAL\",\"whenStartInDays\":20,"
				+ "\"latitude\":48.8867,\"longitude\":2.3431}");
		StubServer.addTournament("{\"name\":\"Open de Nice\",\"type\":\"PUNCTUAL\",\"whenStartInDays\":20,"
				+ "\"latitude\":43.7102,\"longitude\":7.262}");

		runAlarm(app);
		assertEquals(Arrays.asList("New tournament: Club de Montmartre (3 km away)"), titles("new_tournament"));

		clearNotifications();
		// With set_notif_tourn_all the distance limit no longer filters: all three new tournaments
		// are posted, and the distance reads "? km".
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_tourn_all", true).commit();
		runAlarm(app);
		assertEquals(Arrays.asList("New tournament: Club de Montmartre (? km away)",
				"New tournament: Dimanche de Lyon (? km away)", "New tournament: Open de Nice (? km away)"),
				titles("new_tournament"));
	}

	@Test
	public void aFailedCheckKeepsItsDateSoTheNextOneFindsWhatWasAddedMeanwhile() throws Exception {
		long threeDaysAgo = new LocalDate().minusDays(3).toDate().getTime();
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_tournament", true)
				.putBoolean("set_notif_tourn_all", true).putLong("set_notif_tournament_date", threeDaysAgo).commit();
		StubServer.addTournament("{\"name\":\"Late entry\",\"type\":\"PUNCTUAL\",\"whenStartInDays\":20,"
				+ "\"createdInDays\":-2,\"latitude\":48.85,\"longitude\":2.35}");
		// Offline the check fails: nothing is posted and the stored date stays at three days ago.
		StubServer.setOnline(false);
		runAlarm(app);
		assertEquals(0, titles("new_tournament").size());
		assertEquals(threeDaysAgo, Tools.getSharedPreferences(app).getLong("set_notif_tournament_date", 0));

		StubServer.setOnline(true);
		// Back online, the unchanged date lets "Late entry", created two days ago, count as new.
		runAlarm(app);
		assertTrue(titles("new_tournament").contains("New tournament: Late entry (? km away)"));
	}

	@Test
	public void nothingIsPostedOrUsedUpInQuietHours() throws Exception {
		favourite(42, "Two-day cup", 2);
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_tournament", true)
				.putBoolean("set_notif_tourn_all", true).commit();
		// In silent hours nothing is posted and the favourite's month reminder is not marked done,
		// so the loud run below still sends it.
		quietHours(app, true);
		runAlarm(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertFalse(stored(42).isMonthAlarmDone());

		quietHours(app, false);
		runAlarm(app);
		// The loud run brings 2 articles, the one favourite reminder and 7 new tournaments.
		assertEquals(2, titles("new_article").size());
		assertEquals(Arrays.asList("Two-day cup"), titles("fav_tournament"));
		assertEquals(7, titles("new_tournament").size());
	}

	@Test
	public void soundOnlyWhenSetAndItIsTheRawResource() throws Exception {
		runAlarm(app);
		Notification silent = posted(app, "new_article").get(0);
		// Without set_notif_sound the notification carries no sound.
		assertNull(silent.sound);

		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_sound", true).commit();
		// A fresh post gives the second run a notification to inspect.
		StubServer.addPost(Arrays.asList("mtournoi"), "post", "Sound check", null);
		clearNotifications();
		runAlarm(app);
		Notification loud = posted(app, "new_article").get(0);
		assertEquals(2131165185, R.raw.notification);
		// The sound is the raw resource addressed by package and id, and its first four bytes,
		// read back through the content resolver, are the ASCII "RIFF" header.
		assertEquals(Uri.parse("android.resource://com.qualevel.android/" + R.raw.notification), loud.sound);
		InputStream in = app.getContentResolver().openInputStream(loud.sound);
		byte[] head = new byte[4];
		assertEquals(4, in.read(head));
		in.close();
		assertEquals("RIFF", new String(head, "US-ASCII"));
	}
}
