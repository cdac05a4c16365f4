/*
 * Starts MainActivity through Robolectric's full setup against a reset StubServer and checks the
 * first-launch state in one pass: five tabs with "News" first, a font size in range, the repeating
 * alarm, the default preferences the start writes, and a tournament layout that fills once the
 * server answers.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.TestSupport;
import com.qualevel.android.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StubServer;

/** Start-up. */
@RunWith(AppTestRunner.class)
public class StartupTest {

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void startShowsFiveTabsSchedulesAlarmWritesDefaultsAndLoadsTab1() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(5, activity.tabHost.getTabWidget().getTabCount());
		assertEquals("News", activity.textViewTab1.getText().toString());
		// Only a range is checked here: the font size must be above 0 and at most 30.
		assertTrue(activity.fontSize > 0 && activity.fontSize <= 30);

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 2 × 3,600,000 ms gives 7,200,000 ms, a two-hour repeat.
		assertEquals(2 * 3600000L, alarm.getIntervalMs());

		// Each fallback differs from the expected value, so a key the start did not write fails
		// the assertion instead of passing by default.
		SharedPreferences sp = Tools.getSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(sp.getBoolean("set_notif", false));
		assertEquals(8, sp.getInt("set_notif_hour_min", 0));
		assertEquals(20, sp.getInt("set_notif_hour_max", 0));
		assertEquals(1, sp.getInt("set_replay_billiard", 0));
		assertEquals(50, sp.getInt("set_notif_tourn_dist", 0));
		// the logo shook once: two shakes were granted
		assertEquals(1, sp.getInt("set_shake_lbei_icon_count", 0));

		// The layout only gets children after the server's data has arrived, so the test idles
		// until it has at least one.
		TestSupport.idleUntil(() -> activity.layoutTournament.getChildCount() > 0, 30);
	}
}
