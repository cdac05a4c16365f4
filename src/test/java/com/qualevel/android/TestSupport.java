package com.qualevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.animation.Animation;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Lets the main looper run while the app's background work (tasks, Picasso) completes. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public static void idleUntil(BooleanSupplier condition, int seconds) {
		// The long multiplier keeps a large seconds value from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before each idle, so one already true returns without running
		// the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + seconds + " s");
			}
			// Advances the main looper's clock by 100 ms and runs whatever has come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Waits until Picasso (one per JVM) has no load left: Robolectric empties the loopers between
	 * tests, and a load whose next step (a retry) was queued would hold every later request for
	 * the same picture and size forever.
	 */
	public static void picassoDone() throws Exception {
		Picasso picasso = Picasso.with(RuntimeEnvironment.getApplication());
		// Reads Picasso's private fields by name; renaming them in Picasso breaks this lookup.
		Map<?, ?> hunters = (Map<?, ?>) field(field(picasso, "dispatcher"), "hunterMap");
		idleUntil(hunters::isEmpty, 30);
	}

	/** Plays a pull down on a SwipeRefreshLayout, which then calls its refresh listener. */
	public static void pull(SwipeRefreshLayout swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		// Pairs of action and y in px: down at 20, then moves to 60 and 300, then up at 300.
		float[][] moves = { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
		for (int i = 0; i < moves.length; i++) {
			// Each event is 50 ms after the one before, at the horizontal centre, with no meta
			// state.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, (int) moves[i][0], x, moves[i][1], 0);
			swipe.dispatchTouchEvent(e);
			// The event is no longer needed once it has been dispatched.
			e.recycle();
		}
		if (!swipe.isRefreshing()) {
			throw new AssertionError("the pull did not start a refresh");
		}
		// the spinner then slides into place and its animation's end calls the refresh listener;
		// view animations need frames drawn by the window, which do not come here
		((Animation.AnimationListener) field(swipe, "mRefreshListener")).onAnimationEnd(null);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
