package com.qualevel.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualevel.android.R;

/**
 * Plays a Dailymotion video in a full-screen WebView when the Dailymotion app is not installed.
 */
public class WebViewPlayerActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the window refuses it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview_player);

		webView = (WebView) findViewById(R.id.webViewPlayer);
		webView.getSettings().setJavaScriptEnabled(true);
		// The video page and its redirections stay in this WebView; the chrome client lets the
		// page play its video.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// The address comes from the "url" extra set by launch.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		// Destroying the WebView stops the video's sound.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Slides out to the right, the reverse of the left push used in launch.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Opens the player for the given video address; finish plays the reverse slide.
	 */
	public static void launch(Activity fromActivity, String url) {
		Intent intent = new Intent(fromActivity, WebViewPlayerActivity.class);
		intent.putExtra("url", url);
		fromActivity.startActivity(intent);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
