/*
 * Robolectric tests of MainActivity's first two tabs, each with a carousel pager and a list of
 * rows, and of opening an item in DataActivity. StubServer is started and reset before each test
 * and started again after it, since some tests stop it to act offline. The launch, tab2 and loaded
 * helpers wait until the relevant loader task exists, has finished and refreshInProgress is 0. The
 * other helpers find rows by their full title, which is the prefix text followed by the suffix
 * text, and read colours, backgrounds and bullet drawables. closeDataActivity plays the round trip
 * through DataActivity, whose result MainActivity uses to mark items read; the restart tests show
 * that this state survives a new activity.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.qualevel.android.activity.helper.MainActivityHelper;
import com.qualevel.android.task.RssArticlesLoaderTask;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** The news tabs, their refresh button and opening an item. */
@RunWith(AppTestRunner.class)
public class NewsTabsTest {

	/**
	 * Rows split a title in two: the prefix holds the text up to and including the first
	 * separator, and TITLE holds the rest.
	 */
	private static final int TITLE = R.id.item_title_suffix;
	private static final String VIDEO_201 = "Open de Paris – final highlights";
	private static final String DRAW_101 = "Open de Paris – the draw is out";
	private static final String SHARED_106 = "Interview – the world champion";

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@After
	public void serverBackAndPicassoDone() throws Exception {
		// Tests that stop the server would otherwise leave it down for the next test.
		StubServer.start();
		TestSupport.picassoDone();
	}

	@Test
	public void tabs1And2ShowCarouselAndListOfTheirCategory() {
		MainActivity a = start();

		// tab 1: the 9 mtournoi posts and videos, newest first
		assertEquals(9, a.layoutTournament.getChildCount());
		View video = a.layoutTournament.getChildAt(0);
		// "Open de Paris – final highlights" splits into "Open de Paris – " and "final
		// highlights", so the prefix keeps the separator and its trailing space.
		assertEquals("Open de Paris – ", text(video, R.id.item_title_prefix));
		assertEquals("final highlights", text(video, TITLE));
		assertEquals(color(a, R.color.news_item_title_unread), suffix(video).getCurrentTextColor());
		View plain = row(a.layoutTournament, "New club opens in Lille");
		// A title with no separator leaves the prefix empty and puts the whole title in the
		// suffix.
		assertEquals("", text(plain, R.id.item_title_prefix));
		// background compares the resource a drawable was created from, which tells the highlight
		// selector apart from the plain one.
		assertEquals(R.drawable.list_selector1_highlight,
				background(row(a.layoutTournament, "Grand Prix of Lyon – day one results")));
		assertEquals(R.drawable.list_selector1, background(plain));
		// the play sign shows on videos once the thumbnail arrived
		TestSupport.idleUntil(() -> video.findViewById(R.id.imageViewTinyPlay).getVisibility() == View.VISIBLE, 30);
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.imageViewTinyPlay).getVisibility());

		// carousel: the 4 app_mobile_carrousel items, one bullet each, the bullet follows the page
		assertEquals(4, a.puceLayoutTournament.getChildCount());
		// bulletOn returns the index of the single bullet_on image, and the carousel starts on
		// page 0.
		assertEquals(0, bulletOn(a.puceLayoutTournament));
		assertNotNull(child(a.pagerTournament, R.id.txtNews, VIDEO_201));
		a.pagerTournament.setCurrentItem(2, false);
		// Idling the main looper lets the page-change callback run before the bullets are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bulletOn(a.puceLayoutTournament));

		// tab 2: the 6 mextras items, 3 in its carousel
		tab2(a);
		assertEquals(6, a.layoutExtras.getChildCount());
		assertEquals(3, a.puceLayoutExtras.getChildCount());
		assertEquals(R.drawable.list_selector2_highlight,
				background(row(a.layoutExtras, "Behind the scenes at the Open")));
	}

	@Test
	public void pullToRefreshReloadsTab1WithoutWhatTab2Holds() throws Exception {
		MainActivity a = start();
		assertNotNull(row(a.layoutTournament, SHARED_106));
		tab2(a);
		// The pull runs on tab 1 after tab 2 has loaded, so tab 2's items are already known when
		// tab 1 reloads.
		a.tabHost.setCurrentTab(0);
		int post = StubServer.addPost(Arrays.asList("mtournoi"), "post", "Breaking – new draw – round two", null);
		// a custom field the app does not read is skipped
		StubServer.addCustomField(post, "views", "12");

		RssArticlesLoaderTask before = a.loaderTaskTournament;
		TestSupport.pull(a.swipeTournament);
		// The wait needs a new task instance, so the finished start-up task cannot satisfy it.
		TestSupport.idleUntil(() -> a.loaderTaskTournament != before && loaded(a, a.loaderTaskTournament), 30);

		// only the first separator cuts the title
		assertEquals("Breaking – ", text(a.layoutTournament.getChildAt(0), R.id.item_title_prefix));
		assertEquals("new draw – round two", text(a.layoutTournament.getChildAt(0), TITLE));
		// SHARED_106 was a tab 1 row before the pull and is gone after it, while the new post
		// keeps the count at 9.
		assertNull(row(a.layoutTournament, SHARED_106));
		assertEquals(9, a.layoutTournament.getChildCount());
		// The carousel drops from 4 bullets to 3 after the reload.
		assertEquals(3, a.puceLayoutTournament.getChildCount());
		assertFalse(a.swipeTournament.isRefreshing());
	}

	@Test
	public void refreshButtonReloadsTheCurrentTabWithSpinningLogo() {
		MainActivity a = start();
		StubServer.addPost(Arrays.asList("mtournoi"), "post", "Breaking – new draw", null);

		a.refreshLogo.performClick();
		// the logo spins from the moment the load starts (one looper task at a time) until it ends
		boolean spun = false;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One main-looper task runs per turn, so the moment the animation starts can be observed;
		// the loop ends once the logo has spun and no refresh is in progress, and it fails after
		// 30000 ms.
		for (long end = System.currentTimeMillis() + 30000; !spun || a.refreshInProgress != 0;) {
			assertTrue(System.currentTimeMillis() < end);
			// START_ON_FIRST_FRAME is the start time of an animation that has been started but not
			// yet drawn.
			spun |= a.refreshAnimation.getStartTime() == Animation.START_ON_FIRST_FRAME;
			if (!looper.isIdle()) {
				looper.runOneTask();
			}
		}
		// Animation.cancel sets the start time to Long.MIN_VALUE, so this shows the spin was
		// stopped when the load ended.
		assertEquals(Long.MIN_VALUE, a.refreshAnimation.getStartTime());
		assertEquals("new draw", text(a.layoutTournament.getChildAt(0), TITLE));

		tab2(a);
		StubServer.addPost(Arrays.asList("mextras"), "videos", "Extra – new trick", null);
		// Kept so the test can show that the tab 2 refresh started no new tab 1 task.
		RssArticlesLoaderTask tab1Task = a.loaderTaskTournament;
		a.findViewById(R.id.textViewRefresh).performClick();
		// On tab 2 the refresh reloads only that tab, which grows from 6 rows to 7.
		TestSupport.idleUntil(() -> a.layoutExtras.getChildCount() == 7 && a.refreshInProgress == 0, 30);
		assertEquals("new trick", text(a.layoutExtras.getChildAt(0), TITLE));
		assertSame(tab1Task, a.loaderTaskTournament);
	}

	/** A load whose lock another caller holds starts no task, and the refresh goes on without error. */
	@Test
	public void loadsWhoseLockIsHeldElsewhereStartNoTask() throws Exception {
		MainActivity a = start();
		RssArticlesLoaderTask before = a.loaderTaskTournament;
		// The locks are taken on a separate thread that ends without releasing them, so every load
		// below finds its lock held by another caller.
		Thread other = new Thread(() -> {
			a.lockTournament.lock();
			a.lockExtras.lock();
			a.lockJAB.lock();
			a.lockArchive.lock();
		});
		other.start();
		// join guarantees that all four locks are held before any load is tried.
		other.join();

		a.refreshLogo.performClick();
		MainActivityHelper.launchAsyncTaskTabExtras(a, false);
		MainActivityHelper.launchAsyncTaskTabJAB(a);
		MainActivityHelper.launchAsyncTaskTabArchives(a, false);
		// Tab 1 still has its start-up task, and the other three task fields stayed null, so none
		// of the four loads started.
		assertSame(before, a.loaderTaskTournament);
		assertNull(a.loaderTaskExtras);
		assertNull(a.loaderTaskJAB);
		assertNull(a.loaderTaskArchive);
	}

	@Test
	public void offlineStoredItemsShowAndWithNoneTheNoItemsLayoutUntilItemsLoad() {
		// The server is stopped before launch, so the first load fails and only stored items could
		// show.
		StubServer.stop();
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		assertEquals(View.GONE, a.pagerTournament.getVisibility());
		assertEquals(View.GONE, a.layoutTournament.getVisibility());
		// the "no items" layout, once, though the (no) stored items were shown before and after the load
		String none = a.getString(R.string.news_no_tournament);
		// shown counts direct children whose own text equals the message, so 1 means a single
		// no-items view with no duplicate.
		assertEquals(1, shown(a.containerTournament, none));

		StubServer.start();
		a.refreshLogo.performClick();
		TestSupport.idleUntil(() -> a.layoutTournament.getChildCount() == 9 && a.refreshInProgress == 0, 30);
		assertEquals(0, shown(a.containerTournament, none));
		assertEquals(View.VISIBLE, a.pagerTournament.getVisibility());
		assertEquals(View.VISIBLE, a.layoutTournament.getVisibility());
		// The activity is destroyed while the loaded items stay stored, so b can show them with
		// the server stopped.
		c.pause().stop().destroy();

		StubServer.stop();
		MainActivity b = start();
		assertEquals(9, b.layoutTournament.getChildCount());
		assertEquals(4, b.puceLayoutTournament.getChildCount());
		assertEquals(0, shown(b.containerTournament, none));
	}

	@Test
	public void openingARowOrACarouselPageShowsTheItemAndBackMarksItReadForGood() {
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		View video = row(a.layoutTournament, VIDEO_201);
		video.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DataActivity.class.getName(), opened.intent.getComponent().getClassName());
		// Rows and carousel pages both start DataActivity with this same request code.
		assertEquals(3, opened.requestCode);
		// receiveResult hands DataActivity's own result to MainActivity, which recolours the row.
		shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK,
				closeDataActivity(opened.intent, VIDEO_201, "21/05/2014", "The best racks of the final."));
		int read = color(a, R.color.news_item_title_read);
		assertEquals(read, suffix(video).getCurrentTextColor());
		// The description turns to the read colour as well, not only the title.
		assertEquals(read, ((TextView) video.findViewById(R.id.item_description)).getCurrentTextColor());

		// the second carousel page
		child(a.pagerTournament, R.id.txtNews, DRAW_101).findViewById(R.id.imgNews).performClick();
		opened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, opened.requestCode);
		shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK,
				closeDataActivity(opened.intent, DRAW_101, "20/05/2014", "The draw for the"));
		assertEquals(read, suffix(row(a.layoutTournament, DRAW_101)).getCurrentTextColor());
		c.pause().stop().destroy();

		// A fresh activity reads the read state from storage; SHARED_106 was never opened, so it
		// stays unread.
		MainActivity b = start();
		assertEquals(read, suffix(row(b.layoutTournament, VIDEO_201)).getCurrentTextColor());
		assertEquals(read, suffix(row(b.layoutTournament, DRAW_101)).getCurrentTextColor());
		assertEquals(color(b, R.color.news_item_title_unread),
				suffix(row(b.layoutTournament, SHARED_106)).getCurrentTextColor());
	}

	/** An item held by both tabs and read from tab 2 stays read there after a restart. */
	@Test
	public void itemOfBothTabsReadInTab2StaysReadAfterRestart() throws Exception {
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		tab2(a);
		View shared = row(a.layoutExtras, SHARED_106);
		shared.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK,
				closeDataActivity(opened.intent, SHARED_106, "19/05/2014", "We met the world champion"));
		int read = color(a, R.color.news_item_title_read);
		assertEquals(read, suffix(shared).getCurrentTextColor());
		c.pause().stop().destroy();

		MainActivity b = start();
		tab2(b);
		// The item was read in tab 2 even though tab 1 also holds it, and tab 2 must still show it
		// as read after the restart.
		assertEquals(read, suffix(row(b.layoutExtras, SHARED_106)).getCurrentTextColor());
	}

	// ---- helpers

	/** Starts MainActivity and lets tab 1 load. */
	static MainActivity start() {
		return launch().get();
	}

	private static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// setup alone does not wait for the load; this returns once the tab 1 task exists, has
		// finished and no refresh is counted.
		TestSupport.idleUntil(() -> loaded(c.get(), c.get().loaderTaskTournament), 30);
		return c;
	}

	private static void tab2(MainActivity a) {
		a.tabHost.setCurrentTab(1);
		// Selecting the tab starts its load, which is awaited the same way as tab 1's.
		TestSupport.idleUntil(() -> loaded(a, a.loaderTaskExtras), 30);
	}

	private static boolean loaded(MainActivity a, RssArticlesLoaderTask task) {
		// A null task means the load has not started yet, so it does not count as loaded.
		return task != null && !task.isRunning() && a.refreshInProgress == 0;
	}

	/** Shows the item DataActivity was started with, checks what it shows, closes it; returns its result. */
	private static Intent closeDataActivity(Intent intent, String title, String date, String text) {
		DataActivity d = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
		assertEquals(title, ((TextView) d.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(date, ((TextView) d.findViewById(R.id.TextViewDate)).getText().toString());
		assertTrue(shadowOf((android.webkit.WebView) d.findViewById(R.id.TextViewDescription))
				.getLastLoadDataWithBaseURL().data.contains(text));
		// the "Back" of its navigation bar (Robolectric's onBackPressed skips the overridden finish())
		d.findViewById(R.id.textViewBack).performClick();
		// Back must leave RESULT_OK and a result intent, which the caller passes to receiveResult.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		return shadowOf(d).getResultIntent();
	}

	static View row(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// A child without the title views gives the string "nullnull" here, so it never
			// matches a real title.
			if (title.equals(text(v, R.id.item_title_prefix) + text(v, TITLE))) {
				return v;
			}
		}
		return null;
	}

	/** The child of the group whose TextView of that id shows the text, or null. */
	private static View child(ViewGroup group, int id, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (text.equals(text(group.getChildAt(i), id))) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/** How many children of the container show the text. */
	private static int shown(ViewGroup container, String text) {
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			// NO_ID makes text read the child itself, so only children that are TextViews can be
			// counted.
			n += text.equals(text(container.getChildAt(i), View.NO_ID)) ? 1 : 0;
		}
		return n;
	}

	private static int bulletOn(ViewGroup bullets) {
		int on = -1;
		for (int i = 0; i < bullets.getChildCount(); i++) {
			// getCreatedFromResId tells which drawable resource the bullet image was made from.
			int res = shadowOf(((ImageView) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId();
			if (res == R.drawable.bullet_on) {
				// A second bullet_on fails the test; if none is on, the method returns -1.
				assertEquals("one bullet on", -1, on);
				on = i;
			} else {
				assertEquals(R.drawable.bullet_off, res);
			}
		}
		return on;
	}

	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.itemLayout).getBackground()).getCreatedFromResId();
	}

	private static TextView suffix(View row) {
		return (TextView) row.findViewById(R.id.item_title_suffix);
	}

	/** The text of the view's TextView child with the id (NO_ID: the view itself), or null. */
	private static String text(View v, int id) {
		// NO_ID reads v itself; any other id searches v and its descendants, and a missing or
		// non-text view gives null.
		View tv = id == View.NO_ID ? v : v.findViewById(id);
		return tv instanceof TextView ? ((TextView) tv).getText().toString() : null;
	}

	private static int color(Activity a, int id) {
		return a.getResources().getColor(id);
	}
}
