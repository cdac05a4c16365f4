/*
 * Finds a thumbnail URL for a post's image or video link and loads it into an ImageView with
 * Picasso. A known thumbnail URL is loaded at once. Otherwise extractMediaDescriptor derives one
 * on an AsyncTask: image links are used as they are, YouTube thumbnails are built from the video
 * id and Dailymotion thumbnails are asked of its API. Views to hide are held through weak
 * references, so a pending load does not keep them alive.
 */
package com.qualevel.android.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.qualevel.android.R;
import com.qualevel.android.model.MediaDescriptor;
import com.qualevel.android.task.TargetCallBack;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailsDownloader {

	private static String TAG = ThumbnailsDownloader.class.getName();

	/**
	 * Returns the Picasso target when loading starts at once, or null when the thumbnail must
	 * first be looked up in the background.
	 */
	public static TargetCallBack loadAsync(final Context context, final ImageView imageView, 
			final ImageView imageViewPlay,
			List<View> makeInvisible, 
			String urlThumb,
			final String urlMedia) {
		final List<WeakReference<View>> makeInvisibleCopy = new ArrayList<WeakReference<View>>();
		if(makeInvisible != null) {
			for (View v : makeInvisible) {
				makeInvisibleCopy.add(new WeakReference<View>(v));
			}
		}

		MediaDescriptor mediaDescriptor;

		if(urlThumb == null) {
			Log.e(TAG, "null thumb:"+urlMedia);
			if(urlMedia == null) {
				mediaDescriptor = new MediaDescriptor(null, false);
			} else { 
				// The lookup may ask the video site for the thumbnail, so it runs off the calling
				// (UI) thread, and the image is loaded once it is done; no target is returned then.
				new AsyncTask<Void, Void, MediaDescriptor>() {
					@Override
					protected MediaDescriptor doInBackground(Void... nothing) {
						return extractMediaDescriptor(urlMedia);
					}

					@Override
					protected void onPostExecute(MediaDescriptor descriptor) {
						load(context, imageView, imageViewPlay, descriptor, makeInvisibleCopy);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return null;
			}
		} else {
			mediaDescriptor = new MediaDescriptor(urlThumb, urlMedia);
		}
		return load(context, imageView, imageViewPlay, mediaDescriptor, makeInvisibleCopy);
	}

	/** Loads the descriptor's thumbnail into the image view; the returned target shows it when done. */
	private static TargetCallBack load(Context context, ImageView imageView, ImageView imageViewPlay,
			MediaDescriptor mediaDescriptor, List<WeakReference<View>> makeInvisibleCopy) {
		TargetCallBack target = new TargetCallBack(context, imageView, imageViewPlay, mediaDescriptor, makeInvisibleCopy);

		// fit sizes the image to the view, which must therefore be laid out, and the error
		// drawable is shown when the load fails.
		Picasso.with(context)
		.load(mediaDescriptor.urlThumb)
		.fit()
		.centerInside()
		.error(R.drawable.image_non_dispo)
		.into(imageView, target);

		return target;
	}

	/**
	 * Unrecognized URLs give a null thumbnail and isVideo false; any exception, including a null
	 * url, gives the same result.
	 */
	public static MediaDescriptor extractMediaDescriptor(String url) {
		MediaDescriptor descriptor;
		try {
			boolean isVideo = false;
			String urlThumb = null;
			if(url.endsWith(".jpg") || url.endsWith(".png")) {
				urlThumb = url;
				isVideo = false;
			} else if(url.contains("://www.dailymotion.")) {
				// The video id is the text after the last slash, so ".../video/x7abc" gives
				// "x7abc", and the API is asked for the large thumbnail field only.
				String videoId = StringUtils.substringAfterLast(url, "/");
				String urlToLoad = "https://api.dailymotion.com/video/"+ videoId +"?fields=thumbnail_large_url";
				isVideo = true;
				try {
					JSONObject jsonObject = readJsonFromUrl(urlToLoad);
					if(jsonObject != null) {
						urlThumb = (String) jsonObject.get("thumbnail_large_url");
					}
				} catch (Exception e) {
					Log.e(TAG, "extractMediaDescriptor", e);
				}
			} else if(url.contains("://www.youtu")) {
		        // "watch?v=abc" loses its first 8 characters to give "abc", while a short link
		        // such as ".../abc" is already the id.
		        String videoId = StringUtils.substringAfterLast(url, "/");
				if(videoId.startsWith("watch?v=")) {
					videoId = videoId.substring(8);
				}
				urlThumb = "http://img.youtube.com/vi/"+videoId+"/maxresdefault.jpg";
				isVideo = true;
			}
			descriptor = new MediaDescriptor(urlThumb, isVideo);
		} catch (Exception e) {
			descriptor = new MediaDescriptor(null, false);
		}
		return descriptor;

	}
	/**
	 * Matching is a plain substring check on the host fragments.
	 */
	public static boolean isVideo(String url) {
		return (url.contains("youtu.") || url.contains("youtube.") || url.contains("dailymotion."));
	}


	/**
	 * Returns null for any status other than 200; the request runs on the calling thread.
	 */
	private static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
		HttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(url);

		HttpResponse httpResponse = client.execute(method);
		JSONObject object = null;
		if(httpResponse.getStatusLine().getStatusCode() == 200) {
			String jsonText = EntityUtils.toString(httpResponse.getEntity());
			object = new JSONObject(jsonText);
		}
		return object;
	}
}
