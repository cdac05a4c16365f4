package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.qualevel.android.tools.Tools;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The rate dialog and the Dailymotion dialog at start. */
@RunWith(AppTestRunner.class)
public class StartupDialogsTest {

	/**
	 * Milliseconds in a day.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private Application app;
	private SharedPreferences sp;
	private MainActivity activity;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		sp = Tools.getSharedPreferences(app);
	}

	@Test
	public void rateDialogFromSecondLaunchAfterThreeDays() {
		// With the app installed, the Dailymotion dialog stays away and cannot shadow the rate
		// dialog.
		installDailymotion();
		// Makes startActivity throw when no activity resolves the intent. That is the no-store
		// case that shows the toast.
		shadowOf(app).checkActivities(true);
		// This start becomes the second launch, four days after the first, so both rate conditions
		// are met.
		sp.edit().putLong("launch_count", 1)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();

		// not now only closes: the dialog comes back on the next start
		Dialog dialog = startAndFind(RateDialog.class);
		assertEquals(app.getString(R.string.rate_lbei_title), text(dialog, R.id.textViewDialogTitle));
		dialog.findViewById(R.id.btn_not_now).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// yes without a store app: a toast, and the prompt stays
		dialog = startAndFind(RateDialog.class);
		dialog.findViewById(R.id.btn_yes).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.cant_detect_market)));
		assertFalse(sp.getBoolean("dontshowagain", false));

		// yes with a store app: its page opens, and the dialog is gone for good
		addStoreApp();
		dialog = startAndFind(RateDialog.class);
		dialog.findViewById(R.id.btn_yes).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page of this app's own package.
		assertEquals("market://details?id=com.qualevel.android", store.getDataString());
		assertFalse(dialog.isShowing());
		assertNull(startAndFind(RateDialog.class));

		// no: nothing opens, and the dialog is gone for good
		sp.edit().putBoolean("dontshowagain", false).commit();
		dialog = startAndFind(RateDialog.class);
		dialog.findViewById(R.id.btn_no).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(startAndFind(RateDialog.class));
	}

	@Test
	public void rateRuleNeedsTwoLaunchesThreeDaysAndNoRefusal() {
		installDailymotion();
		// first launch ever: the date is recorded, no dialog
		long before = System.currentTimeMillis();
		assertNull(startAndFind(RateDialog.class));
		assertEquals(1, sp.getLong("launch_count", 0));
		assertTrue(sp.getLong("date_firstlaunch", 0) >= before);

		// second launch, but within three days
		sp.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
		assertNull(startAndFind(RateDialog.class));
		assertEquals(2, sp.getLong("launch_count", 0));

		// three days passed, but this is only the first launch
		sp.edit().putLong("launch_count", 0)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 10 * DAY).commit();
		assertNull(startAndFind(RateDialog.class));

		// both met, but the user said no: nothing, not even counted
		sp.edit().putLong("launch_count", 5).putBoolean("dontshowagain", true).commit();
		assertNull(startAndFind(RateDialog.class));
		assertEquals(5, sp.getLong("launch_count", 0));
	}

	@Test
	public void dailymotionDialogWhileTheAppIsMissing() {
		// first start: the Dailymotion dialog, not the rate one
		Dialog dialog = startAndFind(DailymotionDialog.class);
		// Searching from 0 covers every dialog shown in this test.
		assertNull(find(RateDialog.class, 0));
		assertEquals(app.getString(R.string.dailymotion_title), text(dialog, R.id.textViewDialogTitle));

		// not now only closes
		dialog.findViewById(R.id.btn_not_now).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// yes opens the Dailymotion app's store page and stops the dialog
		dialog = startAndFind(DailymotionDialog.class);
		dialog.findViewById(R.id.btn_yes).performClick();
		assertEquals("market://details?id=com.dailymotion.dailymotion",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(startAndFind(DailymotionDialog.class));

		// no stops it without opening anything
		sp.edit().putBoolean("dailydontshowagain", false).commit();
		dialog = startAndFind(DailymotionDialog.class);
		dialog.findViewById(R.id.btn_no).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(startAndFind(DailymotionDialog.class));

		// the app installed: no dialog
		sp.edit().putBoolean("dailydontshowagain", false).commit();
		installDailymotion();
		assertNull(startAndFind(DailymotionDialog.class));
	}

	/** Starts MainActivity; returns the dialog of that type it showed, or null. */
	private Dialog startAndFind(Class<? extends Dialog> type) {
		// The shown-dialog list keeps earlier dialogs, so only those after this index belong to
		// this start.
		int shownBefore = ShadowDialog.getShownDialogs().size();
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity = a;
		// Waits for the start-up refreshes, so dialogs shown after them are already up.
		TestSupport.idleUntil(() -> a.refreshInProgress == 0, 30);
		return find(type, shownBefore);
	}

	private static Dialog find(Class<? extends Dialog> type, int from) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = from; i < shown.size(); i++) {
			if (type.isInstance(shown.get(i))) {
				// A found dialog must still be on screen, not only recorded.
				assertTrue(shown.get(i).isShowing());
				return shown.get(i);
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	private void installDailymotion() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dailymotion.dailymotion";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void addStoreApp() {
		// A fake store activity for market: VIEW intents, so the rate intent resolves instead of
		// throwing.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.StoreActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		pm.addIntentFilterForActivity(store, filter);
	}
}
