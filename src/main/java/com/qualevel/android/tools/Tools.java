/*
 * Static helpers for an Android app, with a private constructor so the class is never
 * instantiated. They read streams into text, measure the screen around MainActivity's tab bar and
 * navigation bar, stamp tournaments with distance and days until start, open video links, post
 * notifications and mark news items read. computeDistancesAndDays reads the last known location
 * once through getCurrentLocation and applies it to the whole list. Both pushNotification
 * overloads consult isSilent and isSoundOn, which read the shared preferences file from
 * getSharedPreferences. The only mutable static state is the view id counter and the cached
 * typeface.
 */
package com.qualevel.android.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.WebViewPlayerActivity;
import com.qualevel.android.activity.adapter.AsyncArchivesFragmentPagerAdapter;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.dao.LbeiDao;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.model.Tournament;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Tools {

	private static final String TAG = Tools.class.getName();
	
	private static Typeface font = null;
	
	/**
	 * Counter behind generateViewId, starting at 50000 so the first id handed out is 50000.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(50000);
	
	private Tools(){}
	

	/**
	 * Decodes the whole stream as UTF-8 by copying 4096-char chunks into a StringWriter until read
	 * returns -1. Any exception, including a null stream, is logged and turns into a null result
	 * rather than a partial string.
	 */
	public static String toString(InputStream in){
	    try {
	        final StringWriter output = new StringWriter();
	        final InputStreamReader inStreamReader = new InputStreamReader(in, "UTF-8");
	        final char[] buffer = new char[0x1000]; // 4K
	        int n = 0;
	        while (-1 != (n = inStreamReader.read(buffer))) {
	            output.write(buffer, 0, n);
	        }
	        return output.toString();
	    }  catch (Exception e) {
	        Log.e(TAG, "toString", e);
	        return null;
	    }
	}
	
	/**
	 * A BitmapDrawable returns its own backing bitmap, not a copy. Any other drawable is painted
	 * onto a new ARGB_8888 bitmap at its intrinsic size. That size must be at least 1x1, because
	 * createBitmap rejects smaller sizes.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) 
	{
	    Bitmap bitmap;
	    if (drawable instanceof BitmapDrawable)
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    else
	    {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
	    }
	    
	    return bitmap;
	}
	
	
	/**
	 * Returns the shorter side of the real display size, so portrait and landscape give the same
	 * value; for example, 1080x1920 gives 1080. If getRealSize is missing at runtime, both sides
	 * fall back to 0 and the result is 0.
	 */
	@SuppressLint("NewApi") 
	public static int getXScreenSize(Activity activity){
	    // Initialize the variables.
	    int x,y;
	    
	    // measure the screen size
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
		    Point size = new Point();
		    try{
		    	// new pleasant way to get real metrics
			    activity.getWindowManager().getDefaultDisplay().getRealSize(size);
			    x = size.x;
			    y = size.y;
	
		    }
		    catch (NoSuchMethodError e){
				Log.i("error","it can't work");
			    x = 0;
			    y = 0;
		    }
	    }
	    else
	    {
		    DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    x = metrics.widthPixels;
		    y = metrics.heightPixels;

	    }

	    
	    return Math.min(x,y);
	}
	
	/**
	 * Returns the longer side of the display, minus the tab widget height when withTab is false
	 * and minus the nav bar height when withNavBar is false. For example, 1080x1920 with a 150 px
	 * tab bar, a 100 px nav bar and both flags false gives 1920-150-100=1670. Those heights come
	 * from View.getHeight, which is 0 until the views have been laid out.
	 */
	@SuppressLint("NewApi") 
	public static int getYScreenSize(MainActivity activity, boolean withTab, boolean withNavBar){
	    // Initialize the variables.
	    int x,y;
	    int tab = 0;
	    int navbar = 0;
	    
	    if (!withTab)
	    	tab = activity.tabHost.getTabWidget().getHeight();
	    
	    if (!withNavBar)
	    	navbar = activity.navBar.getHeight();
	    
	    // measure the screen size
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
		    Point size = new Point();
		    try{
		    	// new pleasant way to get real metrics
			    activity.getWindowManager().getDefaultDisplay().getRealSize(size);
			    x = size.x;
			    y = size.y;
	
		    }
		    catch (NoSuchMethodError e){
				Log.i("error","it can't work");
			    // Unlike getXScreenSize, this path returns 0 directly, without subtracting the bar
			    // heights.
			    return 0;
		    }
	    }
	    else
	    {
		    DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    x = metrics.widthPixels;
		    y = metrics.heightPixels;

	    }

	    
	    return Math.max(x,y) - tab - navbar;
	}

	/**
	 * Lock-free id allocation: it reads the counter, computes the successor and retries if another
	 * thread changed the counter in between. It returns the value read, not the successor. When
	 * the counter holds 0x00FFFFFF, that value is returned and the counter wraps to 1.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) { newValue = 1; } // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}	
	
	/**
	 * Wraps the single tournament in a list so it goes through the same location lookup and date
	 * math as the list version.
	 */
	public static void computeDistancesAndDays(Context context, Tournament t){
		List<Tournament> list = new ArrayList<Tournament>();
		list.add(t);
		computeDistancesAndDays(context, list);		
	}
	
	/**
	 * The location is fetched once before the loop, and every tournament is measured against that
	 * same point. When no location is available, each tournament keeps its previous distance, but
	 * days are still computed.
	 */
	public static void computeDistancesAndDays(Context context, List<Tournament> list){
		if (list == null) return;
		
		float[] results = {0};
		
		double[] gpsPos = getCurrentLocation(context);

		for (Tournament t : list) {
			
			if (gpsPos != null) {
				Location.distanceBetween(gpsPos[0], gpsPos[1], t.getLatitude(),t.getLongitude(), results);
				// The cast binds before the division, so meters are truncated to whole kilometers;
				// 12345.6 m becomes 12 km. A first coordinate of exactly -1 sets the distance to
				// 0.
				int kms = (gpsPos[0] == -1) ? 0 : (int)results[0]/1000;
				t.setDistanceBetween(kms);
			}
			
			
			long date = t.getWhenStart();
			// A start time of 0 leaves daysBetween untouched. Otherwise the count is in whole
			// calendar days from today and is negative for past dates, so a start two days ago
			// gives -2.
			if (date != 0){
				int days = Days.daysBetween(new LocalDate(), new LocalDate(date)).getDays();
				t.setDaysBetween(days);
			}
		}
		
	}
	
	
	/**
	 * A null url throws before any check. A url containing neither "youtu" nor "dailymotion"
	 * starts nothing.
	 */
	public static void startDailymotionOrYoutubeActivity(Activity context, String urlMedia){
		if (urlMedia.contains("youtu")){
			try{
				String videoId = StringUtils.substringAfterLast(urlMedia, "/");
				if (videoId.startsWith("watch?v=")){
					videoId = videoId.substring(8);
				}
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("vnd.youtube://" + videoId));
				context.startActivity(i);
			} catch (Exception e) {
				// Reached when the vnd.youtube intent cannot be started, for instance when nothing
				// handles that scheme. The original url is then opened with whatever handles it.
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(urlMedia));
				context.startActivity(i);
			}
		} else if (urlMedia.contains("dailymotion")){
			// Tries two activity classes of the Dailymotion app in turn, and falls back to the
			// in-app WebView player when both throw or the app is absent.
			if (appIsInstalled(context, "com.dailymotion.dailymotion")){
				// Dailymotion app is installed
				try{
					Intent dailymotionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMedia));
					dailymotionIntent.setClassName("com.dailymotion.dailymotion","com.dailymotion.dailymotion.activity.ListVideoActivity");
					context.startActivity(dailymotionIntent);
				} catch (Exception e){
					try{
						Intent dailymotionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMedia));
						dailymotionIntent.setClassName("com.dailymotion.dailymotion","com.dailymotion.dailymotion.ui.activity.DeepLinkRoutingActivity");
						context.startActivity(dailymotionIntent);
					} catch (Exception f){
						WebViewPlayerActivity.launch(context, urlMedia);
					}
				}
			} else {
				// Dailymotion app isn't installed
				WebViewPlayerActivity.launch(context, urlMedia);
			}
		}
	}
	
	/**
	 * inSampleSize 2 makes the decoder keep one pixel per 2x2 block, so each side is halved and
	 * the bitmap holds about a quarter of the pixels of a full decode.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
		int reqWidth, int reqHeight) {

	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 2;
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/**
	 * Returns the first date strictly after d that falls on dayNumber, using Joda numbering from 1
	 * (Monday) to 7 (Sunday). For a Wednesday d and Monday (1), 3>=1 jumps a week and then snaps
	 * back to that week's Monday, 5 days later. For a Monday d and Wednesday (3), it gives the
	 * same week's Wednesday. For the same weekday, it gives 7 days later.
	 */
	public static LocalDate findNextDayInWeek(LocalDate d, int dayNumber){
		LocalDate result = d;
		if (d.getDayOfWeek() >= dayNumber){
			result = d.plusWeeks(1);
		} 
		result = result.withDayOfWeek(dayNumber);
		
		return result;
	}
	
	
	/**
	 * Uses only cached last-known fixes and never requests a new one. The network provider is
	 * asked first, then GPS. The result is {latitude, longitude}, or null when both providers are
	 * disabled, neither has a fix, or any exception is thrown.
	 */
	public static double[] getCurrentLocation(Context context) {
		try {
			double gps[] = new double[2];

			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			     
			// getting GPS status
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 
			// getting network status
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 
			if (!isGPSEnabled && !isNetworkEnabled) {
				// no network provider is enabled
			} else {
				Location location = null;

				// First get location from Network Provider
				if (isNetworkEnabled) {
					Log.d("Network", "Network Enabled");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if (location != null) {
							gps[0] = location.getLatitude();
							gps[1] = location.getLongitude();
							return gps;
						}

					}
				}
				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// The network branch returns as soon as it has a fix, so here location is
					// always still null and this check always passes.
					if (location == null) {
						Log.d("GPS", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								gps[0] = location.getLatitude();
								gps[1] = location.getLongitude();
								return gps;
							}
						}
					}
				}

			}
		} catch(Exception e) {
			Log.e(TAG, ExceptionUtils.getStackTrace(e));
		}
		
		return null;
	}
	
	public static int fromPxToDp(Context context, int px){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest integer for non-negative input; 100
		// px at density 3.0 gives 33.83, which becomes 33 dp.
		return (int) (px / scale + 0.5f);
	}
	
	public static int fromDpToPx(Context context, int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction; 11 dp at density 1.5 gives 16.5+0.5, which becomes
		// 17 px.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Caches Typeface.DEFAULT in the static field on first call and returns that same instance
	 * afterwards.
	 */
	public static Typeface getDefaultFont(Context context){
		if (font == null) {
			font = Typeface.DEFAULT;
		}
		
		return font;
	}
	
	public static SharedPreferences getSharedPreferences(Context context) {
	    // Every preference in this class shares this one file.
	    return context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}
	
	/**
	 * Any package the PackageManager can resolve counts as installed. Only NameNotFoundException
	 * maps to false; other exceptions propagate.
	 */
	public static boolean appIsInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
	
	/**
	 * Posts nothing during quiet hours. The title's hashCode is both the PendingIntent request
	 * code and the notification id, so a later item with the same title replaces the earlier
	 * notification. FLAG_CANCEL_CURRENT also discards the earlier intent and its extras.
	 */
	@SuppressLint("NewApi") 
	public static void pushNotification(Context context, NewsItem newsItem, String tag){

		if (!isSilent(context)){
			
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("tag", tag);
			notificationIntent.putExtra("title", newsItem.getTitle());
			notificationIntent.putExtra("description", newsItem.getHtmlDescription());
			notificationIntent.putExtra("pubDate", newsItem.getPubDate());
			notificationIntent.putExtra("urlMedia", newsItem.getUrlMedia());
			notificationIntent.putExtra("urlThumb", newsItem.getUrlImage());
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			PendingIntent contentIntent = PendingIntent.getActivity(context, newsItem.getTitle().hashCode(), 
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
	
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			
			
			builder.setContentIntent(contentIntent)
	                .setSmallIcon(R.drawable.ic_bb)
	                .setLargeIcon(icon)
	                .setTicker(newsItem.getTitle())
	                .setWhen(System.currentTimeMillis())
	                .setAutoCancel(true)
	                .setContentTitle(newsItem.getTitle())
	                .setContentText(newsItem.getDescription());
			
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
			File soundFile = new File(uri.toString());
			soundFile.exists();
			// The pattern alternates off and on times in milliseconds: wait 500, vibrate 500, wait
			// 500, vibrate 500.
			builder.setVibrate(new long[] { 500, 500, 500, 500 });
			if (isSoundOn(context)){
				builder.setSound(uri);
			}
			
			NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.notify(newsItem.getTitle().hashCode(), builder.build());
		}

	}
	
	/**
	 * The id must parse as a long, or Long.valueOf throws NumberFormatException before anything is
	 * posted. The description is used both as the "tournament" extra and as the notification text.
	 * As in the news overload, the id's hashCode keys both the intent and the notification.
	 */
	@SuppressLint("NewApi") 
	public static void pushNotification(Context context, String id, String title, String description, String tag){

		if (!isSilent(context)){
			
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("tag", tag);
			notificationIntent.putExtra("tournament", description);
			notificationIntent.putExtra("id", Long.valueOf(id));
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), 
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			
			
			builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_bb)
			.setLargeIcon(icon)
			.setTicker(title)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(description)
			.setVibrate(new long[] { 500, 500, 500, 500 });
			
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
			File soundFile = new File(uri.toString());
			soundFile.exists();
			builder.setVibrate(new long[] { 500, 500, 500, 500 });
			if (isSoundOn(context)){
				builder.setSound(uri);
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id.hashCode(), builder.build());
		}
		
	}

	/**
	 * availMem is in bytes, and dividing by 1048576 gives whole mebibytes, truncated; 1.5 GiB free
	 * gives 1536.
	 */
	public static long getFreeMem(Context context){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);		
		return (mi.availMem / 1048576L);
	}
	
	/**
	 * Silent only when the quiet-hours option is on and the current hour lies outside the
	 * inclusive range min..max. With the defaults 8 and 20, 20:59 still notifies and 21:00 is
	 * silent.
	 */
	public static boolean isSilent(Context context){
		SharedPreferences prefs = Tools.getSharedPreferences(context);
		boolean isSilent = false;
		Calendar cal = Calendar.getInstance();
		
		if (prefs.getBoolean("set_notif_hour", false)){
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int prefMinHour = prefs.getInt("set_notif_hour_min", 8);
			int prefMaxHour = prefs.getInt("set_notif_hour_max", 20);
			if (hour < prefMinHour || hour > prefMaxHour){
				isSilent = true;
			}
		}
		return isSilent;
	}
	
	public static boolean isSoundOn(Context context){
		SharedPreferences prefs = Tools.getSharedPreferences(context);
		// Sound is off unless the preference has been set to true.
		return prefs.getBoolean("set_notif_sound", false);
	}
	
	/**
	 * On API 19 and above, makes the navigation bar translucent. Passing the same value as the
	 * mask changes only that one flag.
	 */
	public static void addKitkatWindowFeature(Activity activity){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = activity.getWindow(); // in Activity's onCreate() for instance
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	
	/**
	 * TAB1 and TAB2 search the views of their own layout. TAB4 goes through every archive adapter,
	 * and any other tab returns null.
	 */
	public static NewsItem markAsRead(MainActivity mainActivity, TabEnum tag, long pubDate){
		NewsItem readItem = null;
		if (tag == TabEnum.TAB1){
			readItem = markAsRead(mainActivity, mainActivity.layoutTournament, pubDate);
		}
		else if (tag == TabEnum.TAB2){
			readItem = markAsRead(mainActivity, mainActivity.layoutExtras, pubDate);
		}
		else if (tag == TabEnum.TAB4){
			if (mainActivity.adapterArchives != null){
				for (AsyncArchivesFragmentPagerAdapter adapter : mainActivity.adapterArchives) {
					// Every archive adapter that holds the item marks it read; the first found is returned.
					NewsItem found = adapter.markAsRead(pubDate);
					if (readItem == null){
						readItem = found;
					}
				}
			}
		}
				
		return readItem;
	}
	
	/**
	 * The in-memory item is marked read before the database update. If the update throws
	 * SQLException, the view's item stays marked while null is returned. The returned object is
	 * the database row, not the view's tag.
	 */
	private static NewsItem markAsRead(MainActivity mainActivity, ViewGroup layout, long pubDate) {
		View v = getView(layout, pubDate);
		NewsItem toReturn = null;
		if (v != null){
			NewsItem ni = (NewsItem) v.getTag();
			try {
				ni.setRead(true);
				// Every stored row with this pubDate (an article stored under both news tabs) is
				// marked read, and the first is returned.
				List<NewsItem> items = LbeiDao.markAsRead(mainActivity.databaseHelper.getNewsItemDao(), ni.getPubDate());
				if (items.size()>0){
					toReturn = items.get(0);
				}
			} catch (SQLException e) {
				Log.e(TAG, "markAsRead", e);
			}
		}
		return toReturn;
	}


	/**
	 * Scans only the direct children of layout, in order, and returns the first whose tag is a
	 * NewsItem with the given pubDate. Every child's tag must be a NewsItem or null, since any
	 * other type makes the cast throw.
	 */
	private static View getView(ViewGroup layout, long pubDate) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			NewsItem ni = (NewsItem) v.getTag();
			if (ni != null && ni.getPubDate() == pubDate) {
				return v;
			}

		}
		return null;
	}
}
