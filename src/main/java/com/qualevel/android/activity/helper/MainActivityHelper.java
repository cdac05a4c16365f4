/*
 * Static helpers that run the main activity's five-tab screen by reading and writing the
 * activity's public fields; the class keeps no state of its own. A tab change recolors the tab
 * labels and sets up a tab's swipe colors, pager or map the first time it is shown, then starts
 * that tab's loader task. Each launcher is guarded by a per-tab lock and an isRunning check.
 * Results come back through updatePageList and updatePageViewer, which rebuild lists, carousels
 * and archive rows from the given items or from the database. Other helpers read notification
 * intents, seed default preferences, decide on the rate and video-app prompts, and keep a shared
 * counter for the refresh animation.
 */
package com.qualevel.android.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.qualevel.android.R;
import com.qualevel.android.activity.DailymotionDialog;
import com.qualevel.android.activity.DataActivity;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.RateDialog;
import com.qualevel.android.activity.adapter.AsyncArchivesFragmentPagerAdapter;
import com.qualevel.android.activity.adapter.AsyncCarouselFragmentPagerAdapter;
import com.qualevel.android.activity.adapter.CustomInfoWindowAdapter;
import com.qualevel.android.activity.adapter.WaitingFragmentPagerAdapter;
import com.qualevel.android.activity.tools.FixedSpeedScroller;
import com.qualevel.android.activity.tools.PageListener;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.dao.LbeiDao;
import com.qualevel.android.model.CategoryItem;
import com.qualevel.android.model.DatabaseHelper;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.task.RssArchivesLoaderTask;
import com.qualevel.android.task.RssArticlesLoaderTask;
import com.qualevel.android.task.TournamentLoaderTask;
import com.qualevel.android.tools.Constants;
import com.qualevel.android.tools.ThumbnailsDownloader;
import com.qualevel.android.tools.Tools;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MainActivityHelper {

	private static final String SEPARATOR = " \u2013 ";
	/**
	 * Log lines from this helper carry the activity's class name as their tag, so they appear
	 * together with the activity's own log output.
	 */
	private static final String TAG = MainActivity.class.getName();

	/**
	 * Add a listener on all tabs
	 * 
	 * @param mainActivity
	 */
	public static void addTabHostClickListener(final MainActivity mainActivity) {
		// One listener serves the whole tab host. The tab host and the five tab label fields must
		// already be set on the activity, because the callback uses them directly.
		mainActivity.tabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						// Hides the soft keyboard on every tab change. The focus check avoids
						// calling getWindowToken on null when no view has focus.
						InputMethodManager imm = (InputMethodManager) mainActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (mainActivity.getCurrentFocus() != null)
							imm.hideSoftInputFromWindow(mainActivity.getCurrentFocus()
									.getWindowToken(), 0);

						// All five labels are reset to white first, so only the selected tab keeps
						// the accent color set in the switch below.
						mainActivity.textViewTab1.setTextColor(mainActivity.getResources()
								.getColor(R.color.white));
						mainActivity.textViewTab2.setTextColor(mainActivity.getResources()
								.getColor(R.color.white));
						mainActivity.textViewTab3.setTextColor(mainActivity.getResources()
								.getColor(R.color.white));
						mainActivity.textViewTab4.setTextColor(mainActivity.getResources()
								.getColor(R.color.white));
						mainActivity.textViewTab5.setTextColor(mainActivity.getResources()
								.getColor(R.color.white));

						// The cases follow tab indices 0 to 4. Tab 0 gets no lazy setup here, and
						// tab 4 only recolors its label.
						switch (mainActivity.tabHost.getCurrentTab()) {
						case 0:
							mainActivity.textViewTab1.setTextColor(mainActivity.getResources()
									.getColor(R.color.tournament));
							break;
						case 1:
							mainActivity.textViewTab2.setTextColor(mainActivity.getResources()
									.getColor(R.color.extra));
							// check the state of the tab
							if (!mainActivity.tabExtrasLoaded) {
								// tabExtrasLoaded is set by updatePageList only when a carousel
								// adapter was created, so until then this setup runs again on each
								// visit to the tab.
								buildSwiper(mainActivity.swipeExtras);
								
								mainActivity.swipeExtras
										.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
											@Override
											public void onRefresh() {
												launchAsyncTaskTabExtras(mainActivity, false);
											}
										});

								// The order matters. buildPager installs a waiting adapter,
								// updatePageList with null items shows what the database already
								// holds for tab 2, and the task then fetches fresh data.
								buildPager(mainActivity, mainActivity.pagerExtras, true);
								updatePageList(mainActivity, null, TabEnum.TAB2, false);
								launchAsyncTaskTabExtras(mainActivity, false);
							}
							break;
						case 2:
							mainActivity.textViewTab3.setTextColor(mainActivity.getResources()
									.getColor(R.color.jab));
							// The map field also serves as the loaded flag for this tab. If
							// prepareGoogleMap gets no map back, the setup and the load run again
							// on the next visit.
							if (mainActivity.googleMap == null) {
								prepareGoogleMap(mainActivity);
								TabJABHelper.updateTournamentLayout(mainActivity, null);
								launchAsyncTaskTabJAB(mainActivity);
							}

							break;
						case 3:
							mainActivity.textViewTab4.setTextColor(mainActivity.getResources()
									.getColor(R.color.live));
							// updatePageViewer below sets tabArchiveLoaded to true, so this block
							// runs once. The exception is a database error, where updatePageViewer
							// returns before setting the flag.
							if (!mainActivity.tabArchiveLoaded) {
								// initializing components if needed
								mainActivity.layoutArchives = (LinearLayout) mainActivity.findViewById(R.id.layoutArchives);
								// layoutArchives is looked up just above, before updatePageViewer,
								// which clears and refills that layout.
								buildSwiper(mainActivity.swipeArchives);
								mainActivity.swipeArchives
										.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
											@Override
											public void onRefresh() {
												launchAsyncTaskTabArchives(mainActivity, false);
											}
										});

								// launches the update
								updatePageViewer(mainActivity, null, false);
								launchAsyncTaskTabArchives(mainActivity, false);
							}
							break;
						case 4:
							mainActivity.textViewTab5.setTextColor(mainActivity.getResources()
									.getColor(R.color.replay));
							break;
						}
					}
				});
	}

	/**
	 * prepare map of multiple components to manage it
	 * 
	 * @param mainActivity
	 */
	static void prepareGoogleMap(final MainActivity mainActivity) {
		// Binds the detail, add-form and map views to activity fields on every call. Only the map
		// itself is fetched once, guarded by the null check below.
		mainActivity.layoutGoogleMap = (RelativeLayout) mainActivity.findViewById(R.id.layoutGoogleMap);
		mainActivity.layoutItems = (RelativeLayout) mainActivity.findViewById(R.id.layoutItems);
		mainActivity.layoutTournamentAdd = (RelativeLayout) mainActivity.findViewById(R.id.layoutTournamentAdd);
		mainActivity.layoutTournamentDescription = (RelativeLayout) mainActivity.findViewById(R.id.layoutTournamentDescription);
		mainActivity.textViewJABTournamentName = (TextView) mainActivity.findViewById(R.id.textViewTournamentName);
		mainActivity.textViewJABTournamentPhone = (TextView) mainActivity.findViewById(R.id.textViewTournamentPhone);
		mainActivity.textViewJABTournamentWhen = (TextView) mainActivity.findViewById(R.id.textViewTournamentWhen);
		mainActivity.textViewJABTournamentDesc = (TextView) mainActivity.findViewById(R.id.textViewTournamentDescription);
		mainActivity.textViewJABTournamentAdress = (TextView) mainActivity.findViewById(R.id.textViewTournamentAddress);
		mainActivity.imgJABTournamentPoster = (ImageView) mainActivity.findViewById(R.id.imgPoster);
		mainActivity.imgJABTournamentHoverPoster = (ImageView) mainActivity.findViewById(R.id.imgHoverPoster);
		mainActivity.textViewJABTournamentLabelPoster = (TextView) mainActivity.findViewById(R.id.textViewJABTournamentLabelPoster);
		mainActivity.textViewJABTournamentDistance = (TextView) mainActivity.findViewById(R.id.textViewTournamentDistance);
		mainActivity.textViewJABTournamentDate = (TextView) mainActivity.findViewById(R.id.textViewTournamentDate);
		mainActivity.textViewJABTournamentPrice = (TextView) mainActivity.findViewById(R.id.textViewTournamentPrice);
		mainActivity.textViewJABTournamentLatitude = (TextView) mainActivity.findViewById(R.id.textViewTournamentLatitude);
		mainActivity.textViewJABTournamentLongitude = (TextView) mainActivity.findViewById(R.id.textViewTournamentLongitude);
		mainActivity.textViewJABTournamentId = (TextView) mainActivity.findViewById(R.id.textViewTournamentId);
		mainActivity.buttonJABAddToFavorite = (Button) mainActivity.findViewById(R.id.buttonAddToFavorite);
		mainActivity.radioGroupJABRegular = (RadioGroup) mainActivity.findViewById(R.id.radioGroupRegular);
		mainActivity.radioEachWeek = (RadioButton) mainActivity.findViewById(R.id.radio_each_week);
		mainActivity.radioEach2Week = (RadioButton) mainActivity.findViewById(R.id.radio_each_2week);
		mainActivity.radioEachMonth = (RadioButton) mainActivity.findViewById(R.id.radio_each_month);
		mainActivity.spinnerDays= (Spinner) mainActivity.findViewById(R.id.days);
		mainActivity.addJABTournamentPhoto = (ImageView) mainActivity.findViewById(R.id.imgTournamentPhoto);
		mainActivity.addJABTournamentTvPunctual = (TextView)mainActivity.findViewById(R.id.addTournamentTvPunctual);
		mainActivity.addJABTournamentTvRegular = (TextView)mainActivity.findViewById(R.id.addTournamentTvRegular);
		mainActivity.addJABTournamentName = (TextView) mainActivity.findViewById(R.id.editTextTournamentName);
		mainActivity.addJABTournamentDesc = (TextView) mainActivity.findViewById(R.id.editTextTournamentDescription);
		mainActivity.addJABTournamentPrice = (TextView) mainActivity.findViewById(R.id.editTextTournamentPrice);
		mainActivity.addJABTournamentPhone = (TextView) mainActivity.findViewById(R.id.editTextTournamentPhone);
		mainActivity.addJABTournamentAdress = (TextView) mainActivity.findViewById(R.id.editTextTournamentAddress);
		mainActivity.addJABTournamentDate = (TextView) mainActivity.findViewById(R.id.editTextTournamentDate);
		mainActivity.addTournamentLayoutRegular = (LinearLayout) mainActivity.findViewById(R.id.addTournamentLayoutRegular);
		mainActivity.addTournamentLayoutPunctual = (LinearLayout) mainActivity.findViewById(R.id.addTournamentLayoutPunctual);
		
		if (mainActivity.googleMap == null) {
			// Listener and camera setup are skipped when getMap returns null, so googleMap stays
			// null and a later call tries again.
			mainActivity.googleMap = ((SupportMapFragment) mainActivity.getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if (mainActivity.googleMap != null) {
				// Info windows are drawn by the custom adapter, built from the activity's
				// inflater.
				mainActivity.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(mainActivity.getLayoutInflater()));
				
				GoogleMap.OnInfoWindowClickListener infoWindowClick = new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						// Markers are linked to tournaments through TabJABHelper.markers. A marker
						// with no entry in that map does nothing when its window is clicked.
						Tournament tournament = TabJABHelper.markers.get(marker);
						if (tournament != null) {
							// The push-left animation shows the description panel when it starts.
							// When it ends, it hides the map, the add form and the item layouts,
							// so the detail view takes over the screen.
							Animation pushLeftOut = AnimationUtils
							.loadAnimation(mainActivity, R.anim.push_left_out);
							pushLeftOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
					            public void onAnimationStart(Animation animation) {
									mainActivity.layoutTournamentDescription.setVisibility(View.VISIBLE);
					            }

					            @Override
					            public void onAnimationRepeat(Animation animation) {
					               
					            }

					            @Override
					            public void onAnimationEnd(Animation animation) {
					            	mainActivity.layoutGoogleMap.setVisibility(View.INVISIBLE);
					            	mainActivity.layoutTournamentAdd.setVisibility(View.INVISIBLE);
					            	mainActivity.layoutItems.setVisibility(View.INVISIBLE);
					            }
					        });
							// Set to false on this path because the detail is opened from a map
							// marker here.
							mainActivity.fromListViewTournament = false;
							TabJABHelper.openTournamentActivity(mainActivity, tournament);
							mainActivity.layoutGoogleMap.startAnimation(pushLeftOut);
						}					
					}
				};

				mainActivity.googleMap.setOnInfoWindowClickListener(infoWindowClick);
				// Index 0 is used as latitude and index 1 as longitude. When no location is
				// returned, the camera targets a fixed fallback point. Both branches use zoom 4.8.
				double[] pos = Tools.getCurrentLocation(mainActivity);

				CameraPosition cameraPosition;
				if (pos == null) {
					cameraPosition = new CameraPosition.Builder().target(
							new LatLng(48.833, 2.333)).zoom(4.8f).build();

					mainActivity.googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
				} else {
					cameraPosition = new CameraPosition.Builder().target(
							new LatLng(pos[0], pos[1])).zoom(4.8f).build();
					mainActivity.googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
				}
			}
		}
		
		// The day spinner is filled from the days_name array each time this runs. spinnerDays must
		// already be bound above, or setAdapter would be called on null.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mainActivity,R.array.days_name,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mainActivity.spinnerDays.setAdapter(adapter);
	}

	/**
	 * Open screen when tap the notification
	 * 
	 * @param activity
	 * @param intent
	 */
	public static void openScreenFromNotification(final MainActivity activity,
			Intent intent) {

		// Dispatches on the "tag" extra. An intent without it, or with any other value, changes
		// nothing.
		if (intent.getStringExtra("tag") != null) {
			if (intent.getStringExtra("tag").equals("new_article")) {

				String title = intent.getStringExtra("title");
				// pubDate reads as 0 when the extra is absent. The article screen opens at once,
				// with a null tab argument.
				long pubDate = intent.getLongExtra("pubDate", 0);
				String description = intent.getStringExtra("description");
				String urlMedia = intent.getStringExtra("urlMedia");
				String urlThumb = intent.getStringExtra("urlThumb");
				DataActivity.launch(activity, null, title, description, pubDate,
						urlMedia, urlThumb);

			} else if (intent.getStringExtra("tag").equals("fav_tournament")) {
				// The id is only stored here for later use. A missing id reads as 0, and that
				// clears any pending request to null instead of storing 0.
				long id = intent.getLongExtra("id", 0);
				if (id == 0) {
					activity.notificationTournamentIdRequest = null;
				} else {
					activity.notificationTournamentIdRequest = id;
				}
			} else if (intent.getStringExtra("tag").equals("new_tournament")) {
				// Same handling as fav_tournament: a missing id (0) clears the request, any other
				// id replaces it.
				long id = intent.getLongExtra("id", 0);
				if (id == 0) {
					activity.notificationTournamentIdRequest = null;
				} else {
					activity.notificationTournamentIdRequest = id;
				}
			}
		}
	}

	/**
	 * display the dailymotion dialog box if not disabled and the app is not installed
	 * 
	 * @param activity
	 */
	public static void checkDailymotion(final MainActivity activity) {
		// Both checks must pass. The flag defaults to false, so the dialog is offered on each call
		// until dailydontshowagain is stored as true, and only while the package is not installed.
		if (!Tools.getSharedPreferences(activity).getBoolean("dailydontshowagain", false)) {
			if (!Tools.appIsInstalled(activity, "com.dailymotion.dailymotion")) {
				showDailymotionDialog(activity);
			}
		}
	}

	/**
	 * shake the lbei icon (if needed)
	 * 
	 * @param activity
	 */
	public static void shakeIconIfNeeded(MainActivity activity) {
		SharedPreferences sp = Tools.getSharedPreferences(activity);
		// A missing key counts as 0, meaning no shake. checkNewSettings seeds it with 2, so the
		// logo shakes on the first two calls as the count goes 2 to 1 to 0.
		int numberOfShake = sp.getInt("set_shake_lbei_icon_count", 0);
		if (numberOfShake > 0) {
			ImageView lbeiLogo = (ImageView) activity.findViewById(R.id.imageViewLbei);

			Animation shakeLogoAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.shake);
			lbeiLogo.startAnimation(shakeLogoAnimation);

			Editor e = sp.edit();
			// The pre-decrement writes the already-lowered value. commit writes it synchronously
			// before the method returns.
			e.putInt("set_shake_lbei_icon_count", --numberOfShake);
			e.commit();
		}
	}
	
	/**
	 * Check if we can display or not a rate the app dialogue box
	 * It's displayed only if : 
	 *  - we need to check (don't show again is not set)
	 * & 
	 *  (launch count >= 2)
	 *  and 
	 *  (at least 3 days since first launch)
	 * @param activity
	 */
	public static void checkRate(final MainActivity activity) {
		// we check the rate only if don't show again is not set
		SharedPreferences prefs = Tools.getSharedPreferences(activity);
		// Once dontshowagain is true, nothing is counted any more. Otherwise every call adds one
		// launch, even when no dialog follows.
		if(!prefs.getBoolean("dontshowagain", false)) {
			Editor editor = prefs.edit();
		    // Increment launch counter
		    long launch_count = prefs.getLong("launch_count", 0) + 1;
		    editor.putLong("launch_count", launch_count);
		    // Get date of first launch
		    long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		    // Zero means no date was stored yet, since any stored value is a clock reading. The
		    // first call records the current time.
		    if (date_firstLaunch == 0) {
		        date_firstLaunch = System.currentTimeMillis();
		        editor.putLong("date_firstlaunch", date_firstLaunch);
		    }
		    // Wait at least n days before opening
		    editor.commit();
		    // The counters are committed before these checks, so they persist even when no dialog
		    // is shown. The delay is days converted to milliseconds; for example, 3 days is 3 × 24
		    // × 60 × 60 × 1000 = 259,200,000 ms after the first launch.
		    if (launch_count >= Constants.LAUNCHES_UNTIL_PROMPT) {
		        if (System.currentTimeMillis() >= date_firstLaunch + 
		                (Constants.DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
		        	showRateDialog(activity);
		        }
		    }
		}
	}

	/**
	 * check if there is new settings
	 * 
	 * @param activity
	 */
	public static void checkNewSettings(MainActivity activity) {
		// Each block writes its defaults only when its marker key is missing, so values already
		// stored are left as they are.
		SharedPreferences prefs = Tools.getSharedPreferences(activity);
		// getAll gives a snapshot taken once. Every key check below reads that snapshot, not the
		// live preferences.
		Map<String, ?> props = prefs.getAll();
		if (!props.containsKey("set_notif_video")) {
			Editor editor = prefs.edit();
			editor.putBoolean("set_notif_video", true);
			editor.commit();
		}
		if (!props.containsKey("set_notif_sound")) {
			Editor editor = prefs.edit();
			editor.putBoolean("set_notif_sound", false);
			editor.commit();
		}
		// This whole group is keyed on set_notif_hour. When that key is absent, set_notif is also
		// written as true, even if it was already stored, and the hour range is set to 8 to 20.
		if (!props.containsKey("set_notif_hour")) {
			Editor editor = prefs.edit();
			editor.putBoolean("set_notif", true);
			editor.putBoolean("set_notif_hour", true);
			editor.putInt("set_notif_hour_min", 8);
			editor.putInt("set_notif_hour_max", 20);
			editor.commit();
		}
		if (!props.containsKey("set_replay_billiard")) {
			Editor editor = prefs.edit();
			editor.putInt("set_replay_billiard", 1);
			editor.commit();
		}
		// One marker key seeds both shake counters to 2.
		if (!props.containsKey("set_shake_lbei_icon_count")) {
			Editor editor = prefs.edit();
			editor.putInt("set_shake_lbei_icon_count", 2);
			editor.putInt("set_shake_settings_icon_count", 2);
			editor.commit();
		}
		if (!props.containsKey("set_notif_tournament")) {
			Editor editor = prefs.edit();
			editor.putBoolean("set_notif_tournament", true);
			editor.putInt("set_notif_tourn_dist", 50);
			editor.putBoolean("set_notif_tourn_all", false);
			editor.commit();
		}
		if (!props.containsKey("set_notif_tournament_date")) {
			Editor editor = prefs.edit();
			// The current time is stored only when the key is first written. Later calls leave it
			// unchanged.
			editor.putLong("set_notif_tournament_date", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * refresh all elements
	 * 
	 * @param activity
	 * @param forced
	 */
	public static void refresh(final MainActivity activity, boolean forced) {
		// Dispatches on the current tab. The tab 2 loader takes no forced flag, tab 4 only asks
		// drawView to replace its balls, and any other index does nothing.
		if (activity.tabHost.getCurrentTab() == 0) {
			launchAsyncTaskTabTournament(activity, forced);
		} else if (activity.tabHost.getCurrentTab() == 1) {
			launchAsyncTaskTabExtras(activity, forced);
		} else if (activity.tabHost.getCurrentTab() == 2) {
			launchAsyncTaskTabJAB(activity);
		} else if (activity.tabHost.getCurrentTab() == 3) {
			launchAsyncTaskTabArchives(activity, forced);
		} else if (activity.tabHost.getCurrentTab() == 4) {
			activity.drawView.replaceBalls();
		}
	}

	/**
	 * get the database and create it if need
	 * 
	 * @param activity
	 * @return
	 */
	public static DatabaseHelper getHelper(final MainActivity activity) {
		// Lazily creates the helper and caches it on the activity. Every DAO lookup in this class
		// goes through this method.
		if (activity.databaseHelper == null) {
			activity.databaseHelper = DatabaseHelper.getHelper(activity);
		}
		return activity.databaseHelper;
	}

	/**
	 * display the refresh animation
	 * 
	 * @param activity
	 */
	public static void addRefreshTask(final MainActivity activity) {
		// The counter tracks overlapping refreshes: the animation starts only on the change from 0
		// to 1 and stops only when it falls back to 0.
		// The increment puts a new Integer in the field, so the count is guarded by the activity,
		// not by the Integer it holds.
		synchronized (activity) {
			activity.refreshInProgress++;
			if (activity.refreshInProgress == 1) {
				// The start is posted with runOnUiThread, so this method can be called from any
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.refreshAnimation.start();
					}
				});
			}
		}
	}

	/**
	 * hide the refresh animation
	 * 
	 * @param activity
	 */
	public static void removeRefreshTask(final MainActivity activity) {
		synchronized (activity) {
			// The count stops at zero, so an extra remove cannot push it below 0. A call at zero
			// still posts a cancel.
			if (activity.refreshInProgress != 0) {
				activity.refreshInProgress--;
			}
			if (activity.refreshInProgress == 0) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.refreshAnimation.cancel();
					}
				});
			}
		}
	}

	/**
	 * cancel tournaments rss
	 * 
	 * @param activity
	 */
	public static void stopAsyncTaskTabTournament(final MainActivity activity) {
		// A null field means the task was never launched. cancel(true) also allows a running task
		// to be interrupted.
		if (activity.loaderTaskTournament != null) {
			activity.loaderTaskTournament.cancel(true);
		}
	}

	/**
	 * launch tournaments rss
	 * 
	 * @param activity
	 * @param forcedRefresh
	 */
	public static void launchAsyncTaskTabTournament(final MainActivity activity,
			boolean forcedRefresh) {
		// tryLock keeps a second caller from starting a task at the same time. When it fails,
		// the method returns before the try, whose finally unlocks only a lock it holds.
		if (!activity.lockTournament.tryLock()) {
			return;
		}
		try {
			// A launch while the previous task is still running is ignored, and so is its
			// forcedRefresh flag.
			if (activity.loaderTaskTournament == null
					|| !activity.loaderTaskTournament.isRunning()) {
				MessageFormat fmt = new MessageFormat("http://www.cuenews.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}");
				List<Object> params = new ArrayList<Object>();
				// The list fills {0} with the slug, {1} with the page size and {2} with page 1. It
				// is passed to the loader together with the format.
				params.add("mtournoi");
				params.add(Constants.ITEM_PER_PAGE);
				params.add(1);

				// The tab 1 task gets the tournament swipe layout, TAB1 and both DAOs. Storing it
				// in the field lets isRunning and stopAsyncTaskTabTournament find it later.
				activity.loaderTaskTournament = new RssArticlesLoaderTask(
						activity, activity.swipeTournament, fmt, params,
						TabEnum.TAB1, getHelper(activity).getCategoryItemDao(),
						getHelper(activity).getNewsItemDao(), forcedRefresh);
				activity.loaderTaskTournament.execute();
			}
		} catch (Exception e) {
			Log.e(TAG, "launchAsyncTaskTabTournament", e);
		} finally {
			activity.lockTournament.unlock();
		}
	}

	/**
	 * stop the extras rss
	 * 
	 * @param activity
	 */
	public static void stopAsyncTaskTabExtras(final MainActivity activity) {
		if (activity.loaderTaskExtras != null) {
			activity.loaderTaskExtras.cancel(true);
		}
	}

	/**
	 * launch the extras rss
	 * 
	 * @param activity
	 * @param forcedRefresh
	 */
	public static void launchAsyncTaskTabExtras(final MainActivity activity,
			boolean forcedRefresh) {
		// Same pattern as the tournament launcher, with its own lock and task field, so each tab
		// loads independently of the others.
		if (!activity.lockExtras.tryLock()) {
			return;
		}
		try {
			if (activity.loaderTaskExtras == null
					|| !activity.loaderTaskExtras.isRunning()) {
				MessageFormat fmt = new MessageFormat("http://www.cuenews.example/api/get_category_posts/?slug={0}&count={1}&page={2}&post_type={3}");
				List<Object> params = new ArrayList<Object>();
				params.add("mextras");
				params.add(Constants.ITEM_PER_PAGE);
				params.add(1);

				// The extras task gets swipeExtras and TAB2, so its results are handled by the
				// TAB2 branch of updatePageList.
				activity.loaderTaskExtras = new RssArticlesLoaderTask(activity,
						activity.swipeExtras, fmt, params, TabEnum.TAB2, getHelper(
								activity).getCategoryItemDao(),
						getHelper(activity).getNewsItemDao(), forcedRefresh);
				activity.loaderTaskExtras.execute();
			}
		} catch (Exception e) {
			Log.e(TAG, "launchAsyncTaskTabExtras", e);
		} finally {
			activity.lockExtras.unlock();
		}
	}

	/**
	 * stop the JAB tournaments loading
	 * 
	 * @param activity
	 */
	public static void stopAsyncTaskTabJAB(final MainActivity activity) {
		if (activity.loaderTaskJAB != null) {
			activity.loaderTaskJAB.cancel(true);
		}
	}

	/**
	 * launch the JAB tournaments loading
	 * 
	 * @param activity
	 */
	public static void launchAsyncTaskTabJAB(final MainActivity activity) {
		// Uses the same lock and isRunning guard as the RSS tabs. The task gets both punctual and
		// regular swipe layouts and no forced flag.
		if (!activity.lockJAB.tryLock()) {
			return;
		}
		try {
			if (activity.loaderTaskJAB == null
					|| !activity.loaderTaskJAB.isRunning()) {
				activity.loaderTaskJAB = new TournamentLoaderTask(activity, activity.swipeJABPunctual
						, activity.swipeJABRegular, "http://api.cuenews.example/tournaments");
				activity.loaderTaskJAB.execute();
			}
		} catch (Exception e) {
			Log.e(TAG, "launchAsyncTaskTabJAB", e);
		} finally {
			activity.lockJAB.unlock();
		}
	}
	
	/**
	 * stop the Archives rss
	 * 
	 * @param activity
	 */
	public static void stopAsyncTaskTabArchives(final MainActivity activity) {
		if (activity.loaderTaskArchive != null) {
			activity.loaderTaskArchive.cancel(true);
		}
	}

	/**
	 * launch the Archives rss
	 * 
	 * @param activity
	 * @param forcedRefresh
	 */
	public static void launchAsyncTaskTabArchives(final MainActivity activity,
			boolean forcedRefresh) {
		if (!activity.lockArchive.tryLock()) {
			return;
		}
		try {
			if (activity.loaderTaskArchive == null
					|| !activity.loaderTaskArchive.isRunning()) {
				// The archives task reads the category index URL and is tagged TAB4, which matches
				// what updatePageViewer reads from the database.
				activity.loaderTaskArchive = new RssArchivesLoaderTask(activity, activity.swipeArchives
						, "http://www.cuenews.example/api/get_category_index/", TabEnum.TAB4
						, getHelper(activity).getCategoryItemDao(),
						getHelper(activity).getNewsItemDao(),
						forcedRefresh);
				activity.loaderTaskArchive.execute();
			}
		} catch (Exception e) {
			Log.e(TAG, "launchAsyncTaskTabArchives", e);
		} finally {
			activity.lockArchive.unlock();
		}
	}

	/**
	 * display the dailymotion dialog box
	 * 
	 * @param activity
	 */
	public static void showDailymotionDialog(final MainActivity activity) {
		DailymotionDialog dailymotionDialog = new DailymotionDialog(activity);
		// A new dialog instance is built and shown on every call.
		dailymotionDialog.show();
	}

	/**
	 * display the rate dialog box
	 * 
	 * @param activity
	 */
	public static void showRateDialog(final MainActivity activity) {
		RateDialog rateDialog = new RateDialog(activity);
		rateDialog.show();
	}

	/**
	 * build the pager view
	 * 
	 * @param activity
	 * @param pager
	 * @param regenerate
	 */
	public static void buildPager(final MainActivity activity, ViewPager pager,
			boolean regenerate) {
		// clear the previous adapter if needed
		if(regenerate && pager.getAdapter() != null) {
			if (pager.getAdapter() instanceof WaitingFragmentPagerAdapter) {
				((WaitingFragmentPagerAdapter)pager.getAdapter()).clear();
			} else {
				((AsyncCarouselFragmentPagerAdapter)pager.getAdapter()).clear();
			}
		}
		
		// Setting null first detaches the old adapter. The waiting adapter then stays in place
		// until updatePageList swaps in a carousel adapter.
		pager.setAdapter(null);
		PagerAdapter pagerAdapter = new WaitingFragmentPagerAdapter(
				activity.getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();

		// A listener that does nothing replaces any PageListener left from an earlier carousel.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener());

		// The pager is a quarter of the height returned by getYScreenSize; for example, 1920 gives
		// 480.
		int y = Tools.getYScreenSize(activity, true, true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, y / 4);
		pager.setLayoutParams(layoutParams);
	}

	public static void buildMap() {

	}

	/**
	 * build the content for the tab 4
	 * 
	 * @param activity
	 * @param items
	 * @param forcedRefresh
	 */
	public static int updatePageViewer(final MainActivity activity,
			List<NewsItem> items, boolean forcedRefresh) {

		try {
			// Null items means the cached tab 4 articles are read from the database. A database
			// error returns 0 without touching the layout or the loaded flag.
			if (items == null) {
				items = LbeiDao.getArticles(getHelper(activity)
						.getNewsItemDao(), TabEnum.TAB4);
			}

		} catch (SQLException e) {
			Log.e(TAG, "updatePage", e);
			return 0;
		}

		// The comparator reverses name order, so rows run from Z to A; for example, "Snooker"
		// comes before "Pool". Two categories with the same name compare as 0 and share one row.
		final Map<CategoryItem, List<NewsItem>> sortedCategories = new TreeMap<CategoryItem, List<NewsItem>>(
				new Comparator<CategoryItem>() {
					@Override
					public int compare(CategoryItem c1, CategoryItem c2) {
						return c2.getName().compareTo(c1.getName());
					}
				});

		// An item joins one row for each of its categories, so it can appear in several rows. The
		// two archive marker categories are matched ignoring case and skipped.
		for (NewsItem item : items) {
			for (CategoryItem category : item.getCategories()) {
				if (!category.getName().equalsIgnoreCase("archives")
						&& !category.getName().equalsIgnoreCase("app_mobile_archives")) {
					List<NewsItem> list = sortedCategories.get(category);
					if (list == null) {
						list = new ArrayList<NewsItem>();
						sortedCategories.put(category, list);
					}
					list.add(item);
				}
			}
		}
		
		// we build the layout to display the archives
		activity.layoutArchives.removeAllViews();

		// build all lines
		final int height = Tools.getXScreenSize(activity) / 2;
		// Each row pager is half the screen width tall; for example, 1080 gives 540. The adapters
		// are gathered here and stored on the activity only when at least one row exists.
		List<AsyncArchivesFragmentPagerAdapter> adapterArchives = new ArrayList<AsyncArchivesFragmentPagerAdapter>();
		if (sortedCategories.size() != 0) {
			for (CategoryItem category : sortedCategories.keySet()) {
				// new line with header
				List<NewsItem> newsItems = sortedCategories.get(category);

				// header
				TextView header = new TextView(activity);
				// Views created in code have no id, so each header gets a generated one.
				header.setId(Tools.generateViewId());
				header.setText(category.getName());
				header.setBackgroundColor(activity.getResources().getColor(R.color.imagebg));
				header.setTextColor(Color.BLACK);
				header.setTextSize(16);
				header.setPadding(5, 5, 5, 5);
				header.setTypeface(null, Typeface.BOLD);
				header.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				activity.layoutArchives.addView(header);

				ViewPager page = new ViewPager(activity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				page.setLayoutParams(layoutParams);
				activity.layoutArchives.addView(page);

				AsyncArchivesFragmentPagerAdapter pagerAdapter = new AsyncArchivesFragmentPagerAdapter(
						activity.getSupportFragmentManager(), activity, TabEnum.TAB4);
				// The items are set before the adapter is attached, so the pager already has them
				// when it first asks for its pages.
				pagerAdapter.setResult(newsItems);

				// Each row pager gets its own generated id before its adapter is set, so no two
				// pagers in the layout share an id.
				page.setId(Tools.generateViewId());
				page.setAdapter(pagerAdapter);
				pagerAdapter.notifyDataSetChanged();
				adapterArchives.add(pagerAdapter);
			}
			activity.adapterArchives = adapterArchives;
		} else {
			// With no categories, a spacer a third of the screen height goes above the no_archives
			// view. adapterArchives keeps its previous list in this branch.
			int h = Tools.getYScreenSize(activity, true, true) / 3;
			LinearLayout linLayout = new LinearLayout(activity);
			linLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, h);
			linLayout.setLayoutParams(linLayoutParam);
			activity.layoutArchives.addView(linLayout);
			View noArchivesView = activity.getLayoutInflater().inflate(R.layout.no_archives,
					activity.layoutArchives, false);
			activity.layoutArchives.addView(noArchivesView);
		}
		// The flag is set in both branches. The return value counts category rows, not articles.
		activity.tabArchiveLoaded = true;
		return sortedCategories.size();
	}

	/**
	 * 
	 * @param activity
	 * @param items
	 * @param tag
	 * @param forcedRefresh
	 * @return
	 */
	public static int updatePageList(final MainActivity activity,
			List<NewsItem> items, TabEnum tag, boolean forcedRefresh) {
		try {
			// collect the items to display in the carousel
			List<NewsItem> carrouselItems = new ArrayList<NewsItem>();
			// Null items means the articles for this tab are read from the database.
			if (items == null) {
				items = LbeiDao.getArticles(getHelper(activity)
						.getNewsItemDao(), tag);
			}
			if (items != null) {
				for (NewsItem item : items) {
					for (CategoryItem category : item.getCategories()) {
						// The match is exact and case-sensitive. An item listing this category
						// twice would be added twice.
						if (category.getName().equals("app_mobile_carrousel")) {
							carrouselItems.add(item);
						}
					}
				}
			}
			
			// A database error is logged and 0 is returned before any view changes.
			return updatePageList(activity, items, carrouselItems, tag, forcedRefresh);
		} catch (SQLException e) {
			Log.e(TAG, "updatePage", e);
			return 0;
		}
	}

	/**
	 * Only TAB1 and TAB2 are handled; any other tag throws IllegalStateException. The return value
	 * is the item count after the tab 1 deduplication below.
	 */
	private static int updatePageList(final MainActivity activity,
			List<NewsItem> items, List<NewsItem> carrouselItems, TabEnum tag, boolean forcedRefresh) {
		
		ViewPager page = null;
		ViewGroup container = null;
		View puces = null;
		View listView = null;
		AsyncCarouselFragmentPagerAdapter pagerAdapter = null;
		
		if (tag == TabEnum.TAB1) {
			// Tab 1 articles whose pubDate also belongs to tab 2 are removed from both given lists
			// before anything is built.
			dedupeNewsItem(activity, items, carrouselItems, TabEnum.TAB2);
			page = activity.pagerTournament;
			container = activity.containerTournament;
			puces = activity.puceLayoutTournament;
			listView = activity.layoutTournament;
			// prepareContent runs before the list is rebuilt. For an empty list it hides the pager
			// and the list and shows the no_tournament layout.
			prepareContent(activity, items, R.layout.no_tournament, container, page, puces, listView);
			buildNewsItemList(activity, R.layout.newsitem1, activity.layoutTournament, items, TabEnum.TAB1);

			// A carousel adapter is created only when the pager field is set. The block at the end
			// also depends on this.
			if (page != null) {
				pagerAdapter = new AsyncCarouselFragmentPagerAdapter(
						activity.getSupportFragmentManager(), activity, TabEnum.TAB1, activity);
			}
		} else if (tag == TabEnum.TAB2) {
			page = activity.pagerExtras;
			container = activity.containerExtras;
			puces = activity.puceLayoutExtras;
			listView = activity.layoutExtras;
			prepareContent(activity, items, R.layout.no_extras, container, page, puces, listView);
			buildNewsItemList(activity, R.layout.newsitem2, activity.layoutExtras, items, TabEnum.TAB2);

			if (page != null) {
				pagerAdapter = new AsyncCarouselFragmentPagerAdapter(
						activity.getSupportFragmentManager(), activity, TabEnum.TAB2, activity);
			}
			// Extras count as loaded only when a carousel adapter was built, which means only when
			// pagerExtras is set.
			activity.tabExtrasLoaded = pagerAdapter != null;
		} else {
			throw new IllegalStateException();
		}
		
		if (page != null) {
			boolean needRefresh = true;
			// An existing carousel adapter is compared with the new items using isEquals. Any
			// other adapter, or none at all, always leads to a refresh.
			if (page.getAdapter() instanceof AsyncCarouselFragmentPagerAdapter) {
				needRefresh = !((AsyncCarouselFragmentPagerAdapter)page.getAdapter()).isEquals(carrouselItems);
			} else {
				needRefresh = true;
			}
			
			// pagerAdapter is non-null here, because a non-null page means one of the branches
			// above created it.
			if (needRefresh || forcedRefresh) {
				pagerAdapter.setResult(carrouselItems);
				if (page.getAdapter() instanceof WaitingFragmentPagerAdapter) {
					((WaitingFragmentPagerAdapter)page.getAdapter()).clear();
				} else {
					if (page.getAdapter() != null) {
						((AsyncCarouselFragmentPagerAdapter)page.getAdapter()).clear();
					}
				}
				// The old adapter is cleared and detached before the new one is set. PageListener
				// is bound to the new adapter.
				page.setAdapter(null);
				page.setAdapter(pagerAdapter);
				pagerAdapter.notifyDataSetChanged();

				page.setOnPageChangeListener(new PageListener(pagerAdapter));
				page.setPageTransformer(true, new StackTransformer());
				
				// slow down the page scrolling by replacing the pager's scroller
				Field mScroller = null;
				try {
				    // Reflection replaces ViewPager's private scroller with one that takes 2000 ms
				    // per page change. If the field is missing or cannot be set, the errors are
				    // swallowed and the default speed stays.
				    mScroller = ViewPager.class.getDeclaredField("mScroller");
				    mScroller.setAccessible(true);
				    FixedSpeedScroller scroller = new FixedSpeedScroller(page.getContext());
				    scroller.setDuration(2000);
				    mScroller.set(page, scroller);
				} catch (NoSuchFieldException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}


		// Null items can reach here only when the database returned null, and they count as 0.
		return items==null?0:items.size();
	}

	/**
	 * remove the items already present in the given tab
	 * 
	 * @param activity
	 * @param from
	 */
	private static void dedupeNewsItem(final MainActivity activity,
			List<NewsItem> items, List<NewsItem> carrouselItems, TabEnum from) {
		// pubDate serves as the article's identity when comparing tabs. A database error leaves an
		// empty set, so nothing is removed.
		Set<Long> pubDates;

		try {
			pubDates = LbeiDao.getPubDate(getHelper(activity)
					.getNewsItemDao(), from);
		} catch (SQLException e) {
			pubDates = new HashSet<Long>();
		}

		// Removal goes through the iterator, so the list can change while it is being walked. For
		// example, if tab 2 holds dates {100, 200}, a tab 1 item dated 200 is dropped from both
		// lists.
		Iterator<NewsItem> it = items.iterator();
		while (it.hasNext()) {
			NewsItem newsitem = it.next();
			if (pubDates.contains(newsitem.getPubDate())) {
				it.remove();
			}
		}

		it = carrouselItems.iterator();
		while (it.hasNext()) {
			NewsItem newsitem = it.next();
			if (pubDates.contains(newsitem.getPubDate())) {
				it.remove();
			}
		}
	}

	/**
	 * Prepare the view to display items
	 * 
	 * @param activity
	 * @param items
	 * @param noItemsLayoutId
	 * @param container
	 * @param pager
	 * @param puces
	 * @param listItems
	 */
	private static void prepareContent(final MainActivity activity, List<NewsItem> items, int noItemsLayoutId, ViewGroup container
			, ViewPager pager, View puces, View listItems) {
		// An empty list hides the pager, the puces view and the list, then adds a spacer a third
		// of the screen height and the empty-state layout. A non-empty list removes those two
		// views and shows the three again.
		if (items.size() == 0) {
			// The placeholders are added once, not again on each empty update.
			if (container.findViewWithTag(1L) != null) return;
			pager.setVisibility(View.GONE);
			puces.setVisibility(View.GONE);
			listItems.setVisibility(View.GONE);
			int h = Tools.getYScreenSize(activity, true, true);
			h = h / 3;

			LinearLayout linLayout = new LinearLayout(activity);
			// The tags 0L and 1L are how the else branch finds these two views again. Children
			// with other tags are left in place.
			linLayout.setTag(0L);
			linLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, h);
			linLayout.setLayoutParams(linLayoutParam);
			container.addView(linLayout);

			View noItemsView = activity.getLayoutInflater().inflate(noItemsLayoutId, container, false);
			noItemsView.setTag(1L);
			container.addView(noItemsView);

		} else {
			List<View> toRemove = new ArrayList<View>();
			for (int i = 0; i < container.getChildCount(); i++) {
				View v = container.getChildAt(i);
				// Only Long tags equal to 0 or 1 are collected, so the spacer and the empty view
				// are removed. They are removed after the loop, so the child indices do not shift
				// during the scan.
				if (v.getTag() != null && v.getTag() instanceof Long) {
					Long vl = (Long)v.getTag();
					if (vl == 0L || vl == 1L) {
						toRemove.add(v);
					}
				}
			}
			for (View v : toRemove) {
				container.removeView(v);
			}
			pager.setVisibility(View.VISIBLE);
			puces.setVisibility(View.VISIBLE);
			listItems.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops at the first category whose name matches exactly, case included.
	 */
	private static boolean hasCategorie(NewsItem newsitem, String value) {
		for (CategoryItem category : newsitem.getCategories()) {
			if (category.getName().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * prepare all lines with menu and elements in the tab
	 * 
	 * @param activity
	 * @param layoutToInflate
	 * @param listRoot
	 * @param items
	 * @param tag
	 */
	private static void buildNewsItemList(final MainActivity activity,
			int layoutToInflate, ViewGroup listRoot, List<NewsItem> items, final TabEnum tag) {
		// The rows are rebuilt from scratch on each call, in the order of items.
		listRoot.removeAllViews();

		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (final NewsItem item : items) {
			View view = inflater.inflate(layoutToInflate, listRoot, false);
			// The item is kept as the row's tag. The click handler reads it back from the clicked
			// view.
			view.setTag(item);
			View layout = view.findViewById(R.id.itemLayout);

			TextView titlePrefix = (TextView) view
					.findViewById(R.id.item_title_prefix);
			TextView titleSuffix = (TextView) view
					.findViewById(R.id.item_title_suffix);
			TextView description = (TextView) view
					.findViewById(R.id.item_description);
			ImageView picto = (ImageView) view.findViewById(R.id.item_image);
			ImageView play = (ImageView) view.findViewById(R.id.imageViewTinyPlay);

			// The title is cut on the first " – " (space, en dash, space). With "Open – Final", the
			// prefix shows "Open – " and the suffix "Final"; a title without the separator shows
			// nothing in the prefix.
			String[] parts = item.getTitle().split(SEPARATOR, 2);
			
			// determine which image we have to use
			if (hasCategorie(item, "app_mobile_highlighted")) {
				// Highlighted items get the _highlight selector. A tag other than TAB1 or TAB2
				// keeps the layout's own background.
				if(tag.equals(TabEnum.TAB1)) {
					layout.setBackgroundResource(R.drawable.list_selector1_highlight);
				} else if(tag.equals(TabEnum.TAB2)) {
					layout.setBackgroundResource(R.drawable.list_selector2_highlight);
				}
			} else {
				if(tag.equals(TabEnum.TAB1)) {
					layout.setBackgroundResource(R.drawable.list_selector1);
				} else if(tag.equals(TabEnum.TAB2)) {
					layout.setBackgroundResource(R.drawable.list_selector2);
				}
			}
			
			// The split limit of 2 keeps later separators in the suffix. For example, "A – B – C"
			// gives the prefix "A – " and the suffix "B – C".
			if (parts.length == 1) {
				titlePrefix.setText("");
				titleSuffix.setText(parts[0]);
			} else {
				titlePrefix.setText(parts[0] + SEPARATOR);
				titleSuffix.setText(parts[1]);
			}
			description.setText(item.getDescription());

			// Only the suffix and the description take the read or unread color. The prefix keeps
			// the color from its layout.
			if (item.isRead()) {
				titleSuffix.setTextColor(activity.readState);
				description.setTextColor(activity.readState);
			} else {
				titleSuffix.setTextColor(activity.unreadState);
				description.setTextColor(activity.unreadState);
			}

			// click on the item
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NewsItem newsItem = (NewsItem) v.getTag();
					// The article is marked read by tab and pubDate before the detail screen is
					// launched.
					Tools.markAsRead(activity, tag, newsItem.getPubDate());
					if (newsItem != null) {
						DataActivity.launch(activity, tag, newsItem.getTitle(),
								newsItem.getHtmlDescription(), newsItem.getPubDate(),
								newsItem.getUrlMedia(), newsItem.getUrlImage());
					}
				}
			});
			
			// The thumbnail loads asynchronously into the row's image and play views.
			ThumbnailsDownloader.loadAsync(activity, picto, play, null, item.getUrlImage(),item.getUrlMedia());

			listRoot.addView(view);
		}
	}

	/**
	 * Build the swipe lister to reload the pages when swipe down by user in the
	 * different tabs
	 * 
	 * @param swipeLayout
	 */
	public static void buildSwiper(SwipeRefreshLayout swipeLayout) {
		// The same four colors are used for every tab's refresh indicator.
		swipeLayout.setColorSchemeResources(R.color.tournament, R.color.extra,
				R.color.jab, R.color.live);
	}

}
