/*
 * Robolectric tests of MainActivity's archives tab, run against StubServer, which is started and
 * reset before each test. Each test first calls openTab4, which builds the activity, waits for the
 * start-up loads, clicks the tab and waits for the archive loader. Later loads come from
 * pullToRefresh or the refresh logo, and waitForLoad waits for them by waiting until
 * loaderTaskArchive is a different task instance. The row helpers treat layoutArchives as
 * alternating children: a header TextView at each even index, followed by its ViewPager.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.task.RssArchivesLoaderTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

/** Tab 4, the archive videos. */
@RunWith(AppTestRunner.class)
public class ArchivesTabTest {

	/**
	 * Set by openTab4 at the start of every test; every helper reads its views from it, so no
	 * helper may run before openTab4.
	 */
	private MainActivity activity;

	@After
	public void picassoDone() throws Exception {
		// Runs after every test, so the image loading started by one test is wound up before the
		// next test begins.
		TestSupport.picassoDone();
	}

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void rowsZtoAOpeningOneMarksItReadAndPullReloads() throws Exception {
		openTab4();

		// one header and one pager per category, names Z to A; 304 is in two categories
		assertEquals(Arrays.asList("World Cup", "Finals 2013", "European Open"), headers());
		// Page counts are read from each adapter, which holds every page, while the pager's
		// children are only the pages it has laid out.
		assertEquals(2, pager(0).getAdapter().getCount());
		assertEquals(3, pager(1).getAdapter().getCount());
		assertEquals(1, pager(2).getAdapter().getCount());
		// pageTitle throws an AssertionError when no visible title matches, so this line also
		// checks that the item is present.
		TextView title = pageTitle(pager(0), "World Cup \u2013 opening match");
		assertEquals(color(R.color.news_item_title_unread), title.getCurrentTextColor());

		// open it: DataActivity shows it; back: the title is in the read colour, and stored
		Intent started = open(title);
		assertEquals(color(R.color.news_item_title_read), title.getCurrentTextColor());
		// The item's pubDate travels in the started intent and serves as the key to look up the
		// stored row; the first matching row must be flagged read.
		long pubDate = started.getLongExtra("pubDate", 0);
		assertTrue(activity.databaseHelper.getNewsItemDao().queryForEq("pubDate", pubDate).get(0).isRead());

		// a new archive on the server; pull to refresh shows it and keeps the read state
		StubServer.addPost(Arrays.asList("app_mobile_archives", "european-open"), "videos",
				"European Open \u2013 the final", null);
		// The new archive joins the existing European Open category, so the third row grows from 1
		// page to 2.
		pullToRefresh();
		assertEquals(2, pager(2).getAdapter().getCount());
		assertNotNull(pageTitle(pager(2), "European Open \u2013 the final"));
		// The title was marked read before the reload, and it must still be in the read colour
		// afterwards.
		assertEquals(color(R.color.news_item_title_read),
				pageTitle(pager(0), "World Cup \u2013 opening match").getCurrentTextColor());
	}

	@Test
	public void noArchivesLayoutOnlyWhenNoneOnServerAndNoneStored() throws Exception {
		// The archives category is removed before the activity is built, so the very first load
		// finds none.
		StubServer.removePostsOfCategory("app_mobile_archives");
		openTab4();
		String none = activity.getString(R.string.news_no_archives);
		assertTrue(texts(activity.layoutArchives).contains(none));

		// reset restores the server's posts, so this pull brings back three header/pager pairs.
		StubServer.reset();
		pullToRefresh();
		assertEquals(3, headers().size());

		// offline: the stored archives stay
		StubServer.setOnline(false);
		// This pull fails offline; the rows stored by the previous pull must stay and the empty
		// message must not appear.
		pullToRefresh();
		assertEquals(Arrays.asList("World Cup", "Finals 2013", "European Open"), headers());
		assertFalse(texts(activity.layoutArchives).contains(none));
	}

	@Test
	public void videoInTwoCategoriesOpenedFromTheLowerRowIsReadInBoth() throws Exception {
		// one also in tab 1, so stored once for each tab; its row "mtournoi" comes first
		String semi = "European Open \u2013 the semi-final";
		StubServer.addPost(Arrays.asList("mtournoi", "app_mobile_archives", "european-open"), "videos", semi, null);
		openTab4();
		String title = "World Cup \u2013 the trophy ceremony";
		// The title is opened from pager(2) and checked in pager(1) as well, so marking an item
		// read must reach every row that shows it.
		open(pageTitle(pager(2), title));
		assertEquals(color(R.color.news_item_title_read), pageTitle(pager(1), title).getCurrentTextColor());
		assertEquals(color(R.color.news_item_title_read), pageTitle(pager(2), title).getCurrentTextColor());

		// the one of tab 1 stays read after a reload
		open(pageTitle(pager(3), semi));
		// The task is captured before the logo click, so waitForLoad waits for the reload and not
		// the earlier load.
		RssArchivesLoaderTask before = activity.loaderTaskArchive;
		activity.refreshLogo.performClick();
		waitForLoad(before);
		assertEquals(color(R.color.news_item_title_read), pageTitle(pager(3), semi).getCurrentTextColor());
	}

	/** Taps the page's image, shows that article in DataActivity and goes back; returns the intent. */
	private Intent open(TextView title) {
		((View) title.getParent()).findViewById(R.id.imgNews).performClick();
		// The tap must start DataActivity for a result; DataActivity is then built from that same
		// intent, so it shows the tapped item.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DataActivity.class.getName(), started.getComponent().getClassName());
		DataActivity data = Robolectric.buildActivity(DataActivity.class, started).setup().get();
		assertEquals(title.getText().toString(),
				((TextView) data.findViewById(R.id.textViewTitle)).getText().toString());
		data.finish();
		// receiveResult hands DataActivity's result intent back to MainActivity, as on a real
		// return, and that is what turns the title to the read colour.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(data).getResultIntent());
		return started;
	}

	private void openTab4() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until refreshInProgress is 0, so the start-up loads have ended before the tab is
		// clicked.
		TestSupport.idleUntil(() -> activity.refreshInProgress == 0, 30);
		activity.tabHost.getTabWidget().getChildTabViewAt(TabEnum.TAB4.ordinal()).performClick();
		assertEquals(3, activity.tabHost.getCurrentTab());
		// A null "before" lets any finished archive task count, including the first one.
		waitForLoad(null);
	}

	/** Plays a pull down on the tab's SwipeRefreshLayout and waits for the reload. */
	private void pullToRefresh() throws Exception {
		RssArchivesLoaderTask before = activity.loaderTaskArchive;
		TestSupport.pull(activity.swipeArchives);
		waitForLoad(before);
	}

	/** Waits for a loader task other than the given one to finish and its rows to be laid out. */
	private void waitForLoad(final RssArchivesLoaderTask before) {
		TestSupport.idleUntil(() -> {
			RssArchivesLoaderTask task = activity.loaderTaskArchive;
			// A task equal to "before" is the previous load; the new task must differ from it,
			// must have finished, and no refresh may still be in progress.
			if (task == null || task == before || task.isRunning() || activity.refreshInProgress != 0) {
				return false;
			}
			// Odd indices hold the pagers; a pager with no child views has not laid out its pages
			// yet, so pageTitle would find nothing in it.
			for (int i = 1; i < activity.layoutArchives.getChildCount(); i += 2) {
				View row = activity.layoutArchives.getChildAt(i);
				if (row instanceof ViewPager && ((ViewPager) row).getChildCount() == 0) {
					return false;
				}
			}
			return true;
		}, 30);
	}

	private List<String> headers() {
		List<String> names = new ArrayList<String>();
		// Steps two at a time over header/pager pairs; six children give three names, and the
		// assert checks that each header is followed by its pager.
		for (int i = 0; i < activity.layoutArchives.getChildCount(); i += 2) {
			assertTrue(activity.layoutArchives.getChildAt(i + 1) instanceof ViewPager);
			names.add(((TextView) activity.layoutArchives.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private ViewPager pager(int row) {
		// Row r is child 2r+1: row 0 is child 1 and row 2 is child 5.
		return (ViewPager) activity.layoutArchives.getChildAt(2 * row + 1);
	}

	private static TextView pageTitle(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView tv = (TextView) pager.getChildAt(i).findViewById(R.id.txtNews);
			// Only visible title views count, so a page whose title view is hidden never matches.
			if (tv.getVisibility() == View.VISIBLE && title.equals(tv.getText().toString())) {
				return tv;
			}
		}
		throw new AssertionError("no page " + title);
	}

	/**
	 * Collects, depth first, the text of every TextView under v; views that are neither TextViews
	 * nor groups add nothing.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private int color(int id) {
		// Resolves the colour resource to its ARGB value, which is the form getCurrentTextColor
		// returns.
		return activity.getResources().getColor(id);
	}
}
