package com.qualevel.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of an article's text: a tapped link is not opened in the text's WebView but
 * outside it, a video in the YouTube or Dailymotion app (or the in-app player), any other link
 * in the browser.
 */
public class CustomWebViewClient extends WebViewClient {

	private Activity activity;

	public CustomWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Video links are recognized by ThumbnailsDownloader.isVideo.
		if (ThumbnailsDownloader.isVideo(url)) {
			Tools.startDailymotionOrYoutubeActivity(activity, url);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
		// Returning true tells the WebView the link was handled, so the article text stays on
		// screen.
		return true;
	}
}
