/*
 * Shows a single item passed in by launch: title, formatted date, HTML description and a thumbnail
 * loaded asynchronously. When the media URL is a video, tapping the thumbnail logs a Flurry event
 * and hands the URL to Tools.startDailymotionOrYoutubeActivity. On finish, the item's pubDate and
 * tag are written back into the starting intent and returned as an OK result. The caller therefore
 * gets them in its result handler under request code 3. Flurry sessions open in onStart and close
 * in onStop.
 */
package com.qualevel.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualevel.android.R;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.tools.CustomWebViewClient;
import com.qualevel.android.tools.ThumbnailsDownloader;
import com.qualevel.android.tools.Tools;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataActivity extends Activity {
	
	private Target target;
	private ImageView imageView;
	private ImageView imageViewPlay;
	private ProgressBar progressBar;
	/**
	 * Both values are read in onCreate and echoed back to the caller in finish.
	 */
	private Long pubDate;
	private String tag;
	/**
	 * Pattern gives a two-digit day, a two-digit month and a four-digit year, separated by
	 * slashes.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private TextView txtTitle;
	private TextView txtDate;
	private WebView txtDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);

		// Get intent
		Intent intent = getIntent();
		// Set title
		txtTitle = ((TextView) findViewById(R.id.textViewTitle));
		// Assumes the activity was started with extras, as launch always provides; getExtras would
		// otherwise return nothing to read.
		txtTitle.setText(intent.getExtras().getString("title"));
		// Set description
		txtDescription = ((WebView) findViewById(R.id.TextViewDescription));
		// The client is installed before the HTML is loaded, so it is already in place for that
		// first load.
		txtDescription
				.setWebViewClient(new CustomWebViewClient(DataActivity.this));
		// Set pub date
		txtDate = ((TextView) findViewById(R.id.TextViewDate));
		txtDate.setText(sdf.format(new Date(intent.getExtras().getLong(
				"pubDate"))));
		
		// The description is treated as HTML text encoded in UTF-8, with no base URL for resolving
		// relative links.
		txtDescription.loadDataWithBaseURL(null, intent.getExtras().getString("description"), "text/html", "UTF-8", null);

		// Image
		imageView = (ImageView) findViewById(R.id.imageViewThumb);

		imageViewPlay = (ImageView) findViewById(R.id.imageViewTinPlay);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The progress bar goes to loadAsync in this list, separate from the two image views.
		List<View> views = new ArrayList<View>();
		views.add(progressBar);

		String urlMedia = intent.getExtras().getString("urlMedia");
		String urlThumb = intent.getExtras().getString("urlThumb");
		// getLong yields 0 when the extra is missing, so finish returns 0 rather than null.
		pubDate = intent.getExtras().getLong("pubDate");
		tag = intent.getExtras().getString("tag");
		
		boolean loadVideo = false;
		// isVideo is only consulted when a media URL exists; with no URL the item counts as not a
		// video.
		if (urlMedia != null) {
			loadVideo = ThumbnailsDownloader.isVideo(urlMedia);
		}

		ThumbnailsDownloader.loadAsync(getApplicationContext(), imageView,
				imageViewPlay, views, urlThumb, urlMedia);

		final String finalUrlMedia = urlMedia;
		final boolean finalLoadVideo = loadVideo;
		// For non-video media no listener is attached, so tapping the thumbnail does nothing.
		if (finalUrlMedia != null && finalLoadVideo) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("urlmedia", finalUrlMedia);
					FlurryAgent.logEvent("DataActivity.openvideo", parameters);
					Tools.startDailymotionOrYoutubeActivity(DataActivity.this,
							finalUrlMedia);
				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.Contrib:
			ContribActivity.launch(this);
			return true;
		case R.id.Settings:
			SettingsActivity.launch(DataActivity.this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Goes through the overridden finish, so the pubDate and tag result is still delivered.
	 */
	public void clickLogo(View v) {
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (target != null) {
			Picasso.with(getApplicationContext()).cancelRequest(target);
		}
	}

	@Override
	public void finish() {
		Intent intent = getIntent();
		intent.putExtra("pubDate", pubDate);
		// The tag is returned only when launch was given a tab.
		if (tag != null) {
			intent.putExtra("tag", tag);
		}
		// Delivered to the caller's onActivityResult together with request code 3 from launch.
		setResult(RESULT_OK, intent);
		super.finish();
		// Called after super.finish so the closing transition slides right, mirroring the left
		// slide used in launch.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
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

	/**
	 * A null tab leaves out the tag extra, which in turn keeps tag null in this activity and out
	 * of the returned intent.
	 */
	public static void launch(Activity fromActivity, TabEnum tab, String title,
			String description, long pubDate, String urlMedia, String urlThumb) {
		Intent intent = new Intent(fromActivity, DataActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("pubDate", pubDate);
		intent.putExtra("description", description);
		intent.putExtra("urlMedia", urlMedia);
		intent.putExtra("urlThumb", urlThumb);
		if (tab != null) {
			intent.putExtra("tag", tab.toString());
		}
		fromActivity.startActivityForResult(intent, 3);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

}
