/*
 * Exercises the settings screen through its views and the shared preferences it writes. Each test
 * starts MainActivity, whose start writes the defaults, taps its Settings menu item to get the
 * launch intent, and builds SettingsActivity from that intent. Helpers read which image a toggle
 * shows, whether a label has the selected colour, a label's text, and the RangeSeekBar inside a
 * container; drag moves a bar's thumb with touch events. Assertions pair each preference key with
 * the view state that must follow it, including how the master notification switch governs the
 * others.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.tools.RangeSeekBar;
import com.qualevel.android.tools.Tools;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

/** The settings screen, opened from MainActivity's options menu. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	/**
	 * Rebuilt by open, so a second open replaces the first instance.
	 */
	private SettingsActivity settings;
	/**
	 * Set by settingsIntent, so that method must run before any read of a preference.
	 */
	private SharedPreferences sp;

	@Before
	public void server() {
		// Each test starts the stub server and clears its state before any activity is built.
		StubServer.start();
		StubServer.reset();
	}

	/** Starts the app (which writes the default settings) and taps Settings in its menu. */
	private Intent settingsIntent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.Settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails early if the menu item launches another screen.
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		sp = Tools.getSharedPreferences(main);
		return intent;
	}

	private void open(Intent intent) {
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Runs work posted during setup, so the views show the stored state before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return settings.findViewById(id);
	}

	private int image(int id) {
		// Compares the resource id the drawable was created from, so a toggle's state is checked
		// by which image it shows.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean selected(int id) {
		// A selected label uses R.color.selected as its text colour; any other colour counts as
		// not selected.
		return ((TextView) view(id)).getCurrentTextColor() == settings.getResources().getColor(R.color.selected);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private RangeSeekBar<?> bar(int containerId) {
		// The bar is the first child of its container layout.
		return (RangeSeekBar<?>) ((LinearLayout) view(containerId)).getChildAt(0);
	}

	/** Drags a thumb of the bar from one value to another with real touch events. */
	private static void drag(RangeSeekBar<?> bar, int from, int to, int max) {
		// Maps values to x the way the bar is assumed to: 13 density-independent pixels of padding
		// at each end and a linear scale between them.
		float pad = 13 * bar.getResources().getDisplayMetrics().density;
		float len = bar.getWidth() - 2 * pad;
		assertTrue(len > 0);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// For len=230 and max=23, value 18 sits at pad+180 and value 22 at pad+220.
		float x0 = pad + from * len / max;
		float x1 = pad + to * len / max;
		// All four events share down time t, and the move to the midpoint lets the thumb travel in
		// two steps.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void settingsShowStoredStateAndStoreEachChoice() {
		Intent intent = settingsIntent();
		// These are written after MainActivity stored its defaults and before the screen opens, so
		// the screen must read them at start.
		sp.edit().putInt("set_replay_billiard", 3).putInt("set_notif_hour_min", 9).putInt("set_notif_hour_max", 18)
				.putInt("set_notif_tourn_dist", 120).commit();
		open(intent);

		// the stored state (start-up defaults plus the preset)
		assertEquals(R.drawable.notifon, image(R.id.toggleNotificationNews));
		assertTrue(selected(R.id.textViewNotificationNews));
		assertEquals(R.drawable.notifsoundoff, image(R.id.toggleNotificationSound));
		assertFalse(selected(R.id.textViewNotificationSound));
		assertEquals(R.drawable.houron, image(R.id.toggleNotificationHour));
		// The maximum hour 18 is shown as its last minute, 18:59.
		assertEquals("From 9:00 to 18:59", text(R.id.textViewNotificationTitle));
		assertEquals(R.drawable.notifon, image(R.id.toogleNotificationVideo));
		assertEquals(R.drawable.notifon, image(R.id.toggleNotificationTournament));
		assertEquals("Within 120 km", text(R.id.textViewDistance));
		assertEquals(R.drawable.locationoff, image(R.id.toggleAllTournament));
		// A stored table of 3 checks its toggle and leaves table 1 unchecked.
		assertTrue(((ToggleButton) view(R.id.toggleBilliard3)).isChecked());
		assertFalse(((ToggleButton) view(R.id.toggleBilliard1)).isChecked());
		assertEquals("Version 1.0", text(R.id.textViewVersion));

		// toggles flip their key and their look
		view(R.id.toggleNotificationSound).performClick();
		assertTrue(sp.getBoolean("set_notif_sound", false));
		assertEquals(R.drawable.notifsoundon, image(R.id.toggleNotificationSound));
		assertTrue(selected(R.id.textViewNotificationSound));
		// The labels flip the same preference as their toggles.
		view(R.id.textViewNotificationVideo).performClick();
		assertFalse(sp.getBoolean("set_notif_video", true));
		assertEquals(R.drawable.notifoff, image(R.id.toogleNotificationVideo));
		view(R.id.toggleNotificationHour).performClick();
		assertFalse(sp.getBoolean("set_notif_hour", true));
		assertEquals(R.drawable.houroff, image(R.id.toggleNotificationHour));
		view(R.id.textViewNotificationHour).performClick();
		assertTrue(sp.getBoolean("set_notif_hour", false));
		view(R.id.toggleNotificationTournament).performClick();
		assertFalse(sp.getBoolean("set_notif_tournament", true));
		assertEquals(R.drawable.notifoff, image(R.id.toggleNotificationTournament));
		// Turning tournaments off resets the stored distance from 120 to 50.
		assertEquals(50, sp.getInt("set_notif_tourn_dist", 0));
		view(R.id.textViewNotificationTournament).performClick();
		assertTrue(sp.getBoolean("set_notif_tournament", false));

		// the sliders
		RangeSeekBar<?> hours = bar(R.id.seekBarNotifHour);
		// The max thumb moves first, 18 to 22, then the min thumb, 9 to 6; each drag starts on the
		// thumb's current value so that it grabs that thumb.
		drag(hours, 18, 22, 23);
		drag(hours, 9, 6, 23);
		assertEquals(6, sp.getInt("set_notif_hour_min", 0));
		assertEquals(22, sp.getInt("set_notif_hour_max", 0));
		assertEquals("From 6:00 to 22:59", text(R.id.textViewNotificationTitle));
		// The drag starts at 50 because switching tournaments off reset the distance, and the
		// bar's range ends at 200.
		drag(bar(R.id.seekBarTournament), 50, 200, 200);
		assertEquals(200, sp.getInt("set_notif_tourn_dist", 0));
		assertEquals("Within 200 km", text(R.id.textViewDistance));

		// the tables act as one choice, a second tap keeps the choice
		view(R.id.toggleBilliard1).performClick();
		// A second tap on the chosen table leaves it chosen instead of clearing it.
		view(R.id.toggleBilliard1).performClick();
		assertEquals(1, sp.getInt("set_replay_billiard", 0));
		assertTrue(((ToggleButton) view(R.id.toggleBilliard1)).isChecked());
		assertFalse(((ToggleButton) view(R.id.toggleBilliard3)).isChecked());

		// the logo closes the screen
		ArrayList<View> logo = new ArrayList<View>();
		// The logo is found by its content description, which matches the settings_logo string.
		settings.getWindow().getDecorView().findViewsWithText(logo, settings.getString(R.string.settings_logo),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		logo.get(0).performClick();
		// Clicking the logo finishes the activity.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void reopenedWithTournamentsOffTheDistanceStaysDisabled() {
		Intent intent = settingsIntent();
		open(intent);
		// Turns tournament notifications off; the preference outlives this instance.
		view(R.id.toggleNotificationTournament).performClick();
		settings.finish();
		// The same intent opens a fresh instance, which must rebuild its state from the
		// preferences.
		open(intent);
		assertEquals(R.drawable.notifoff, image(R.id.toggleNotificationTournament));
		// With tournaments off, the distance bar is disabled and its labels are not shown in the
		// selected colour.
		assertFalse(bar(R.id.seekBarTournament).isEnabled());
		assertFalse(selected(R.id.textViewDistance));
		assertFalse(selected(R.id.textViewNotificationTournamentDescription));
	}

	@Test
	public void masterSwitchRulesTheOthersAndAllTournamentsNeedsTournaments() {
		open(settingsIntent());
		// Sound is off by default, so it is turned on here for the later check to see the master
		// switch clear it.
		view(R.id.toggleNotificationSound).performClick();
		view(R.id.toggleAllTournament).performClick();
		assertTrue(sp.getBoolean("set_notif_tourn_all", false));
		assertEquals(R.drawable.locationon, image(R.id.toggleAllTournament));
		// Choosing all tournaments disables the distance bar.
		assertFalse(bar(R.id.seekBarTournament).isEnabled());

		// the master switch off turns every sub-switch off
		view(R.id.toggleNotificationNews).performClick();
		assertFalse(sp.getBoolean("set_notif", true));
		for (String key : new String[] { "set_notif_sound", "set_notif_hour", "set_notif_video",
				"set_notif_tournament", "set_notif_tourn_all" }) {
			// The default of true makes a missing key fail as well, so each key must be stored as
			// false.
			assertFalse(key, sp.getBoolean(key, true));
		}
		assertEquals(R.drawable.notifoff, image(R.id.toggleNotificationNews));
		assertEquals(R.drawable.notifsoundoff, image(R.id.toggleNotificationSound));
		assertEquals(R.drawable.houroff, image(R.id.toggleNotificationHour));
		assertEquals(R.drawable.notifoff, image(R.id.toogleNotificationVideo));
		assertEquals(R.drawable.notifoff, image(R.id.toggleNotificationTournament));
		assertEquals(R.drawable.locationoff, image(R.id.toggleAllTournament));

		// while it is off the sub-switches and the hour slider do nothing
		view(R.id.toggleNotificationSound).performClick();
		view(R.id.toggleNotificationHour).performClick();
		view(R.id.toogleNotificationVideo).performClick();
		view(R.id.toggleNotificationTournament).performClick();
		// Drags the max hour from 20 to 23; 20 is the maximum the app wrote at start.
		drag(bar(R.id.seekBarNotifHour), 20, 23, 23);
		for (String key : new String[] { "set_notif_sound", "set_notif_hour", "set_notif_video",
				"set_notif_tournament" }) {
			assertFalse(key, sp.getBoolean(key, true));
		}
		assertEquals(R.drawable.notifsoundoff, image(R.id.toggleNotificationSound));
		// The maximum stays 20 because the hour bar ignored the drag while the master switch was
		// off.
		assertEquals(20, sp.getInt("set_notif_hour_max", 0));

		// back on, the sub-switches stay off; "all tournaments" waits for tournament notifications
		view(R.id.textViewNotificationNews).performClick();
		assertTrue(sp.getBoolean("set_notif", false));
		// Turning the master switch back on does not restore sound, which it had cleared.
		assertFalse(sp.getBoolean("set_notif_sound", true));
		view(R.id.textViewAllTournament).performClick();
		// The all-tournaments click is ignored while tournament notifications are off.
		assertFalse(sp.getBoolean("set_notif_tourn_all", true));
		assertEquals(R.drawable.locationoff, image(R.id.toggleAllTournament));
		view(R.id.toggleNotificationTournament).performClick();
		// Once tournaments are on, the same click takes effect.
		view(R.id.textViewAllTournament).performClick();
		assertTrue(sp.getBoolean("set_notif_tourn_all", false));
		view(R.id.toggleAllTournament).performClick();
		assertFalse(sp.getBoolean("set_notif_tourn_all", true));
		assertEquals(R.drawable.locationoff, image(R.id.toggleAllTournament));
		// Turning all tournaments off again re-enables the distance bar.
		assertTrue(bar(R.id.seekBarTournament).isEnabled());
	}
}
