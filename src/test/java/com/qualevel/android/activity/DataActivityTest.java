/*
 * Robolectric tests of DataActivity, reached by opening rows of tab 1 in a MainActivity started
 * through NewsTabsTest.start. The tests check which intent a click on the thumbnail starts: the
 * YouTube URI for one video, and for a Dailymotion video either the in-app WebView player or, once
 * the Dailymotion package is installed, that app. They also check that links tapped in the
 * description WebView go out through ACTION_VIEW. The open helper waits until the thumbnail is
 * shown and checks the play sign before any test uses the screen.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

/** The item screen's thumbnail opens the video, links in its text leave the app's WebView. */
@RunWith(AppTestRunner.class)
public class DataActivityTest {

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@After
	public void picassoDone() throws Exception {
		TestSupport.picassoDone();
	}

	@Test
	public void videoThumbnailOpensTheYouTubeOrDailymotionAppElseTheInAppPlayer() {
		// start builds MainActivity and waits until tab 1 has loaded; every title used below is a
		// row of that tab.
		MainActivity main = NewsTabsTest.start();

		DataActivity youtube = open(main, "Open de Paris – final highlights", true);
		youtube.findViewById(R.id.imageViewThumb).performClick();
		Intent app = shadowOf(youtube).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals(Uri.parse("vnd.youtube://opParis2014"), app.getData());

		DataActivity dailymotion = open(main, "Grand Prix of Lyon – best shots", true);
		View thumb = dailymotion.findViewById(R.id.imageViewThumb);
		thumb.performClick();
		// With no Dailymotion package installed, the thumbnail falls back to
		// WebViewPlayerActivity, which must load the video's web address.
		Intent player = shadowOf(dailymotion).getNextStartedActivity();
		assertEquals(WebViewPlayerActivity.class.getName(), player.getComponent().getClassName());
		WebViewPlayerActivity web = Robolectric.buildActivity(WebViewPlayerActivity.class, player).setup().get();
		assertEquals("http://www.dailymotion.com/video/x1lyon14",
				shadowOf((WebView) web.findViewById(R.id.webViewPlayer)).getLastLoadedUrl());

		PackageInfo dm = new PackageInfo();
		dm.packageName = "com.dailymotion.dailymotion";
		// Once the package is installed, the package manager reports it, so the same click must
		// now target that app's package with the same address.
		shadowOf(dailymotion.getPackageManager()).installPackage(dm);
		thumb.performClick();
		app = shadowOf(dailymotion).getNextStartedActivity();
		assertEquals("com.dailymotion.dailymotion", app.getComponent().getPackageName());
		assertEquals(Uri.parse("http://www.dailymotion.com/video/x1lyon14"), app.getData());

		// a post's picture shows without the play sign and opens nothing
		DataActivity post = open(main, "Open de Paris – the draw is out", false);
		post.findViewById(R.id.imageViewThumb).performClick();
		// Null means the click started no activity at all.
		assertNull(shadowOf(post).getNextStartedActivity());
	}

	@Test
	public void linksInTheTextOpenOutsideTheItemScreen() {
		MainActivity main = NewsTabsTest.start();
		DataActivity d = open(main, "Open de Paris – the draw is out", false);
		WebView text = (WebView) d.findViewById(R.id.TextViewDescription);
		// what the WebView asks its client when a link of the text is tapped
		assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text,
				"http://www.cuenews.example/open-de-paris-bracket/"));
		Intent browser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.cuenews.example/open-de-paris-bracket/"), browser.getData());

		assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text,
				"https://youtu.be/trick0510"));
		// A youtu.be link is turned into a vnd.youtube URI carrying the same video id.
		assertEquals(Uri.parse("vnd.youtube://trick0510"), shadowOf(d).getNextStartedActivity().getData());
	}

	/** Opens the tab 1 row with the title; DataActivity shows its thumbnail, with the play sign for a video. */
	private static DataActivity open(MainActivity main, String title, boolean video) {
		View row = NewsTabsTest.row(main.layoutTournament, title);
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		DataActivity d = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
		ImageView thumb = (ImageView) d.findViewById(R.id.imageViewThumb);
		// The thumbnail arrives asynchronously; the wait ends once it is visible, and by then it
		// must have a drawable and the progress bar must be hidden.
		TestSupport.idleUntil(() -> thumb.getVisibility() == View.VISIBLE, 30);
		assertNotNull(thumb.getDrawable());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.progressBar).getVisibility());
		// Only videos show imageViewTinPlay; for a post it stays INVISIBLE.
		assertEquals(video ? View.VISIBLE : View.INVISIBLE,
				d.findViewById(R.id.imageViewTinPlay).getVisibility());
		return d;
	}
}
