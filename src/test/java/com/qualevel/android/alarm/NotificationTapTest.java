/*
 * Checks where a tap on a notification lands. AppServiceTest's runAlarm posts the notifications,
 * tap picks one by tag and by an extra's value and returns its saved intent, and MainActivity
 * started with that intent either forwards an article to DataActivity or opens tab 3 on a
 * tournament's description.
 */
package com.qualevel.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.qualevel.android.activity.DataActivity;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Tapping a notification the alarm's work posted. */
@RunWith(AppTestRunner.class)
public class NotificationTapTest {

	private Application app;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		// The whole-day window lets the alarm post at any hour the test runs.
		AppServiceTest.quietHours(app, false);
	}

	/** The tap: the intent of the notification's content PendingIntent. */
	private Intent tap(String tag, String extra, Object value) {
		for (Notification n : AppServiceTest.posted(app, tag)) {
			Intent intent = shadowOf(n.contentIntent).getSavedIntent();
			// equals on the extra is type-sensitive: 7L matches a long extra, but an Integer 7
			// would not.
			if (value.equals(intent.getExtras().get(extra))) {
				// Whatever the kind of notification, the matching tap intent must target
				// MainActivity.
				assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		// No match fails the test and names the tag, the extra and the value that were sought.
		throw new AssertionError("no " + tag + " notification with " + extra + " " + value);
	}

	@Test
	public void tappingANewArticleOpensItInDataActivity() throws Exception {
		AppServiceTest.runAlarm(app);
		Intent tap = tap("new_article", "title", "Open de Paris – final highlights");

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// MainActivity forwards the article as it starts; getNextStartedActivity pops that
		// DataActivity intent, which is then used to build DataActivity.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(DataActivity.class.getName(), opened.getComponent().getClassName());
		DataActivity data = Robolectric.buildActivity(DataActivity.class, opened).setup().get();
		assertEquals("Open de Paris – final highlights",
				((TextView) data.findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void tappingATournamentNotificationOpensTab3OnItsDescription() throws Exception {
		// tab 3 was seen once, so the tournaments are stored; the first start set the last check
		// to now, so only "Dimanche de Lyon" (created today) is new
		final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setCurrentTab switches without a tap, and waiting on tournamentsJABLoaded makes sure the
		// load has finished before the alarm runs.
		first.tabHost.setCurrentTab(2);
		TestSupport.idleUntil(() -> first.tournamentsJABLoaded, 30);
		Tools.getSharedPreferences(app).edit().putBoolean("set_notif_tournament", true)
				.putBoolean("set_notif_tourn_all", true).commit();
		AppServiceTest.runAlarm(app);
		// The id extra must be the long 7 to match; the assertions below show that it opens
		// Dimanche de Lyon.
		Intent tap = tap("new_tournament", "id", 7L);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Started with that tap, MainActivity lands on tab index 2 with the description panel
		// visible and filled.
		assertEquals(2, main.tabHost.getCurrentTab());
		assertEquals(View.VISIBLE, main.layoutTournamentDescription.getVisibility());
		assertEquals("Dimanche de Lyon", main.textViewJABTournamentName.getText().toString());
		assertEquals("First Sunday of the month, open to all.", main.textViewJABTournamentDesc.getText().toString());
	}
}
