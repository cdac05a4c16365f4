/*
 * Shows a screen of buttons that open the app's pages on video and social sites, each click
 * handler passing constant addresses to openUrl or openAppOrUrl. Facebook, Twitter, Google+ and
 * Flickr first try an app address and fall back to the web address when no installed activity
 * resolves it. YouTube, Tumblr and Dailymotion open the web address directly. Flurry counts each
 * launch and wraps the time the screen is visible in a session started in onStart and ended in
 * onStop. Entry plays the push-left slide pair and every finish plays the push-right pair.
 */
package com.qualevel.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.qualevel.android.R;
import com.qualevel.android.tools.Constants;

/**
 * Links to the app's pages on the social networks.
 */
public class ContribActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contrib);
	}

	public static void launch(Activity from) {
		// Same push-left entry as SettingsActivity; finish() plays the push-right exit.
		Intent intent = new Intent(from, ContribActivity.class);
		from.startActivity(intent);
		FlurryAgent.logEvent("ContribActivity");
		// The transition must follow startActivity to apply to this start.
		from.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Tapping the logo closes the screen.
	 */
	public void clickLogo(View _v) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void clickYoutube(View _v) {
		openUrl(Constants.YOUTUBE_URL);
	}

	public void clickFacebook(View _v) {
		openAppOrUrl(Constants.FACEBOOK_APP, Constants.FACEBOOK_URL);
	}

	public void clickTwitter(View _v) {
		openAppOrUrl(Constants.TWITTER_APP, Constants.TWITTER_URL);
	}

	public void clickGooglePlus(View _v) {
		openAppOrUrl(Constants.GOOGLEPLUS_APP, Constants.GOOGLEPLUS_URL);
	}

	public void clickTumblr(View _v) {
		openUrl(Constants.TUMBLR_URL);
	}

	public void clickFlickr(View _v) {
		openAppOrUrl(Constants.FLICKR_APP, Constants.FLICKR_URL);
	}

	public void clickDailymotion(View _v) {
		openUrl(Constants.DAILYMOTION_URL);
	}

	/**
	 * Opens the app address when an installed activity takes it, else the web address.
	 */
	private void openAppOrUrl(String appUrl, String webUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		// A null result means no installed activity takes the app address, where startActivity
		// would throw ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			openUrl(webUrl);
		}
	}

	private void openUrl(String webUrl) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
