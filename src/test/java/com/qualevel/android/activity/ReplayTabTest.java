/*
 * Checks the replay tab's pool table by drawing its view into a bitmap and finding pixels of exact
 * colours. The table must be centred horizontally, and the balls must sit beside it. A dragged
 * ball must move, and a double tap or the refresh logo must bring it back. The table colour must
 * follow the billiard choice in settings. Each test starts from openTab5, which waits for the
 * start-up refresh and for layout. Touches go through touch, which sends timed MotionEvents and
 * then moves the main looper's clock forward.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/** Tab 5, the pool table to replay shots. Reads the drawn pixels (colours of the art). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayTabTest {

	/**
	 * These are exact ARGB values; box counts only pixels equal to one of them, so a pixel blended
	 * with a neighbouring colour is not counted, and any change to the drawn colours breaks these
	 * tests.
	 */
	private static final int TABLE1 = 0xFF3FAE5A, TABLE3 = 0xFFB98A50, WHITE = 0xFFFFFFFF,
			BLACK = 0xFF000000, RED = 0xFFC8101A, YELLOW = 0xFFFFD600;

	private MainActivity activity;

	@Before
	public void openTab5() {
		StubServer.start();
		StubServer.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until refreshInProgress is zero, so the refresh started by setup has finished
		// before the tab is switched.
		TestSupport.idleUntil(() -> activity.refreshInProgress == 0, 30);
		// Child index 4 is the fifth tab.
		activity.tabHost.getTabWidget().getChildTabViewAt(4).performClick();
		// draw() needs a laid-out view, because Bitmap.createBitmap throws on a zero width or
		// height.
		TestSupport.idleUntil(() -> activity.drawView != null && activity.drawView.getWidth() > 0, 10);
	}

	@Test
	public void tableCentredBallsBesideItDragAndDoubleTapPutsBack() {
		Bitmap b = draw();
		int w = b.getWidth();
		int[] table = box(b, TABLE1), white = box(b, WHITE), black = box(b, BLACK);
		int[] red = box(b, RED), yellow = box(b, YELLOW);
		// The left margin table[0] must equal the right margin w-1-table[2] within one pixel; for
		// w=1080 and a table spanning x 40..1039, both margins are 40.
		assertTrue(Math.abs(table[0] - (w - 1 - table[2])) <= 1);
		// same ball shape each: seven red under the white on the left, seven yellow under the black on the right
		assertEquals(white[4], black[4]);
		assertEquals(7 * white[4], red[4]);
		assertEquals(7 * white[4], yellow[4]);
		// The right edges of white and red lie left of the table's left edge, and the left edges
		// of black and yellow lie right of its right edge.
		assertTrue(white[2] < table[0] && red[2] < table[0] && black[0] > table[2] && yellow[0] > table[2]);
		// White's bottom row is above red's top row, and black's bottom row is above yellow's top
		// row.
		assertTrue(white[3] < red[1] && black[3] < yellow[1]);

		int[] start = centre(white);
		// The centre of the view lies on the centred table, so the drop point is inside it.
		drag(start, w / 2, b.getHeight() / 2);
		int[] moved = centre(box(draw(), WHITE));
		assertTrue(moved[0] > table[0] && moved[0] < table[2] && moved[1] > table[1] && moved[1] < table[3]);
		// A move of more than 50 pixels rules out a ball that barely shifted; the centre is
		// printed if the check fails.
		assertTrue(Arrays.toString(moved), Math.abs(moved[0] - start[0]) > 50);

		doubleTap(moved);
		// Polls fresh draws until the white ball is back at exactly its starting centre.
		TestSupport.idleUntil(() -> Arrays.equals(start, centre(box(draw(), WHITE))), 10);
	}

	@Test
	public void refreshPutsAllBallsBackAndADragStaysInside() {
		Bitmap b = draw();
		int[] white = centre(box(b, WHITE)), black = centre(box(b, BLACK));
		drag(white, b.getWidth() / 2, b.getHeight() / 2);
		// dragged above the top: the ball slides along, its height stays
		drag(black, b.getWidth() / 2, 5);
		Bitmap moved = draw();
		assertTrue(Math.abs(centre(box(moved, WHITE))[0] - white[0]) > 50);
		int[] blackMoved = centre(box(moved, BLACK));
		assertEquals(black[1], blackMoved[1]);
		// Horizontally the ball follows the finger to the view's centre, within one pixel.
		assertTrue(Math.abs(blackMoved[0] - b.getWidth() / 2) <= 1);

		activity.refreshLogo.performClick();
		// Both balls must return to their exact first centres, not just somewhere on the side.
		TestSupport.idleUntil(() -> {
			Bitmap now = draw();
			return Arrays.equals(white, centre(box(now, WHITE))) && Arrays.equals(black, centre(box(now, BLACK)));
		}, 10);
	}

	@Test
	public void tableChosenInSettingsIsDrawn() {
		// The default table colour is present before the choice is changed.
		assertTrue(box(draw(), TABLE1)[4] > 0);
		shadowOf(activity).clickMenuItem(R.id.Settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		settings.findViewById(R.id.toggleBilliard3).performClick();
		// The tab is not reopened, so the next draw must already show the new table.
		settings.finish();

		Bitmap b = draw();
		int[] table = box(b, TABLE3);
		// No pixel of the first table's colour may remain.
		assertEquals(0, box(b, TABLE1)[4]);
		assertTrue(table[4] > 0 && Math.abs(table[0] - (b.getWidth() - 1 - table[2])) <= 1);
		assertTrue(box(b, WHITE)[4] > 0);
	}

	/**
	 * Draws the view's current state into a fresh ARGB_8888 bitmap, so each call shows the latest
	 * touches or settings.
	 */
	private Bitmap draw() {
		View v = activity.drawView;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** minX, minY, maxX, maxY and count of the pixels of exactly this colour. */
	private static int[] box(Bitmap b, int color) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		// These start values are replaced by any matching pixel; with no match the result stays
		// {w, h, -1, -1, 0}, a count of 0 with each min above its max.
		int[] r = { w, h, -1, -1, 0 };
		for (int i = 0; i < px.length; i++) {
			if (px[i] == color) {
				// Pixels are row-major: for w=100, index 250 is x=50, y=2.
				int x = i % w, y = i / w;
				r[0] = Math.min(r[0], x);
				r[1] = Math.min(r[1], y);
				r[2] = Math.max(r[2], x);
				r[3] = Math.max(r[3], y);
				r[4]++;
			}
		}
		return r;
	}

	private static int[] centre(int[] box) {
		// This is an integer midpoint: box {10, 20, 31, 41} gives {20, 30}.
		return new int[] { (box[0] + box[2]) / 2, (box[1] + box[3]) / 2 };
	}

	private void drag(int[] from, int toX, int toY) {
		// Down at from, one move to the target 50 ms later, then up there at 100 ms.
		touch(new int[][] { { MotionEvent.ACTION_DOWN, from[0], from[1], 0 },
				{ MotionEvent.ACTION_MOVE, toX, toY, 50 }, { MotionEvent.ACTION_UP, toX, toY, 100 } });
	}

	/** Two quick taps (the second 100 ms after the first lift, within the double-tap timeout). */
	private void doubleTap(int[] at) {
		touch(new int[][] { { MotionEvent.ACTION_DOWN, at[0], at[1], 0 }, { MotionEvent.ACTION_UP, at[0], at[1], 50 },
				{ MotionEvent.ACTION_DOWN, at[0], at[1], 150 }, { MotionEvent.ACTION_UP, at[0], at[1], 200 } });
	}

	/** Dispatches {action, x, y, ms after start} events, then lets the time of the gesture pass. */
	private void touch(int[][] events) {
		long t = SystemClock.uptimeMillis();
		long down = t;
		for (int[] e : events) {
			if (e[0] == MotionEvent.ACTION_DOWN) {
				// Each ACTION_DOWN starts a new gesture, so the later events of that tap carry its
				// down time; in doubleTap the second tap gets down time t+150.
				down = t + e[3];
			}
			MotionEvent ev = MotionEvent.obtain(down, t + e[3], e[0], e[1], e[2], 0);
			activity.drawView.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// Moving the main looper's clock forward by 500 ms runs any callbacks posted for that span
		// before the caller draws again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
