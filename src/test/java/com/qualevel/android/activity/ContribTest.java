/*
 * Robolectric tests of MainActivity's options menu and logo and of the links on ContribActivity,
 * with StubServer started and reset before each test. Each link button is clicked, and the
 * ACTION_VIEW intent it starts is read back through the shadow's queue of started activities.
 * appFor registers a stand-alone activity for a URI scheme in the shadow package manager. Once it
 * has, the same buttons are expected to switch from the web address to the app's address.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.tools.Constants;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.StubServer;

/** The options menu and the logo; the Contrib screen's links. */
@RunWith(AppTestRunner.class)
public class ContribTest {

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void menuOpensSettingsAndContribAndLogoOpensContrib() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the window's options panel, as the menu key shows it
		Window window = activity.getWindow();

		// performPanelIdentifierAction runs the menu item as if it were picked from the options
		// panel, and returns true when the item was handled.
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.Settings, 0));
		// Each call takes the next intent off the shadow's queue, so each check sees only the
		// intent started by the action just before it.
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.Contrib, 0));
		assertEquals(ContribActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		assertTrue(activity.findViewById(R.id.imageViewLbei).performClick());
		assertEquals(ContribActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void eachLinkOpensTheAppWhenOneTakesItElseTheWebAddress() {
		ContribActivity contrib = Robolectric.buildActivity(ContribActivity.class).setup().get();
		assertEquals(Constants.YOUTUBE_URL, click(contrib, R.id.buttonContribYoutube));
		assertEquals(Constants.FACEBOOK_URL, click(contrib, R.id.buttonContribFacebook));
		assertEquals(Constants.TWITTER_URL, click(contrib, R.id.buttonContribTwitter));
		assertEquals(Constants.GOOGLEPLUS_URL, click(contrib, R.id.buttonContribGooglePlus));
		assertEquals(Constants.TUMBLR_URL, click(contrib, R.id.buttonContribTumblr));
		assertEquals(Constants.FLICKR_URL, click(contrib, R.id.buttonContribFlickr));
		assertEquals(Constants.DAILYMOTION_URL, click(contrib, R.id.buttonContribDailymotion));

		// The schemes are registered only after the web checks; until then no activity matches
		// them, so the buttons use the web addresses.
		appFor("fb");
		appFor("twitter");
		assertEquals(Constants.FACEBOOK_APP, click(contrib, R.id.buttonContribFacebook));
		assertEquals(Constants.TWITTER_APP, click(contrib, R.id.buttonContribTwitter));

		// the logo closes the screen
		ArrayList<View> logo = new ArrayList<View>();
		contrib.getWindow().getDecorView().findViewsWithText(logo,
				contrib.getString(R.string.contrib_logo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The logo is found by its content description rather than by id; get(0) needs at least
		// one view to match.
		assertTrue(logo.get(0).performClick());
		assertTrue(contrib.isFinishing());
	}

	private static Intent nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String click(ContribActivity contrib, int buttonId) {
		assertTrue(contrib.findViewById(buttonId).performClick());
		Intent intent = nextStarted(contrib);
		// Every link must be an ACTION_VIEW intent, and its data string is what the caller
		// compares.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static void appFor(String scheme) {
		ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The package and class names are made up; only the intent filter added below decides
		// whether the intent resolves to this activity.
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit intents passed to startActivity only resolve to filters that include
		// CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}
}
