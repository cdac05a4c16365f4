/*
 * The main screen: five tabs built from TabEnum, news lists with pull-to-refresh, and a tournament
 * tab whose list, map, detail and add-form panels are swapped by visibility. onCreate schedules
 * wakeful alarms, builds the tab host, then hands loading, pager setup and startup checks to
 * MainActivityHelper, which works on this activity's public fields as shared state, as
 * TabJABHelper does. Child activities report back through onActivityResult by request code: 1 for
 * a picked photo, 2 for the date picker, 3 for marking an article as read. addTournament validates
 * the form and opens a confirmation dialog with id 1, the id that customDialogOkClick acts on to
 * post the tournament. onBackPressed steps back through the tournament panels on tab index 2
 * before leaving the activity.
 */
package com.qualevel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.qualevel.android.R;
import com.qualevel.android.activity.adapter.AsyncArchivesFragmentPagerAdapter;
import com.qualevel.android.activity.adapter.ItemJABTournamentPunctualAdapter;
import com.qualevel.android.activity.adapter.ItemJABTournamentRegularAdapter;
import com.qualevel.android.activity.helper.MainActivityHelper;
import com.qualevel.android.activity.helper.TabJABHelper;
import com.qualevel.android.activity.tools.DrawView;
import com.qualevel.android.activity.tools.MyTabContentFactory;
import com.qualevel.android.activity.tools.TabEnum;
import com.qualevel.android.alarm.AppListener;
import com.qualevel.android.model.DatabaseHelper;
import com.qualevel.android.model.NewsItem;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.task.RssArchivesLoaderTask;
import com.qualevel.android.task.RssArticlesLoaderTask;
import com.qualevel.android.task.TournamentLoaderTask;
import com.qualevel.android.tools.JSonTools;
import com.qualevel.android.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends FragmentActivity {

	private static final String TAG = MainActivity.class.getName();

	public DrawView drawView;
	public TabHost tabHost;
	public TabHost jabTabHost;

	public TextView textViewTab1;
	public TextView textViewTab2;
	public TextView textViewTab3;
	public TextView textViewTab31;
	public TextView textViewTab32;
	public TextView textViewTab4;
	public TextView textViewTab5;
	public ImageView refreshLogo;
	public ColorStateList readState;
	public ColorStateList unreadState;
	public Animation refreshAnimation;
	/**
	 * Read and cleared in onStart. When non-null, the activity switches to tab 2 and shows the
	 * tournament with this id.
	 */
	public Long notificationTournamentIdRequest = null;

	// adapter and ids to remember
	public List<AsyncArchivesFragmentPagerAdapter> adapterArchives;
	/**
	 * Set once in buildTabHost by findFontSize(30) and applied to all five tab labels.
	 */
	public int fontSize;

	public LinearLayout layoutArchives;

	/** Pager tabs */
	public ViewPager pagerTournament;

	public ViewPager pagerExtras;

	private MyTabContentFactory tabContentFactory;

	/** Layout of pager */
	public ViewGroup layoutTournament;
	public ViewGroup layoutExtras;

	public ViewGroup containerTournament;
	public ViewGroup containerExtras;

	public boolean tabExtrasLoaded;
	public boolean tabArchiveLoaded;

	/** Link on puce for tabs */
	public ViewGroup puceLayoutTournament;

	public ViewGroup puceLayoutExtras;

	/** Link to the navigation bar */
	public RelativeLayout navBar;

	public int tournamentsBarLeft, tournamentsBarTop, tournamentsBarRight,
	tournamentsBarBottom, tournamentsBarHeight;

	/** Load use to bind tournaments */
	public TournamentLoaderTask loaderTaskJAB;

	/** Async task that loads articles for extras. */
	public RssArticlesLoaderTask loaderTaskExtras;

	/** Async task that loads archives */
	public RssArchivesLoaderTask loaderTaskArchive;

	/** Async task that load news for main tab. */
	public RssArticlesLoaderTask loaderTaskTournament;

	/** Swipe layouts to refresh the tabs */
	public SwipeRefreshLayout swipeTournament;
	public SwipeRefreshLayout swipeExtras;
	public SwipeRefreshLayout swipeArchives;

	/** Swipe layout to refresh JAB info */
	public SwipeRefreshLayout swipeJABRegular;
	public SwipeRefreshLayout swipeJABPunctual;
	public boolean tournamentsJABLoaded;
	public ListView listViewTournamentRegular;
	public ListView listViewTournamentPunctual;
	public RadioGroup radioGroupJABRegular;
	public Spinner spinnerDays;

	/** Tournament main panel */
	public RelativeLayout layoutItems;

	/** All informations of one tournament. */
	public RelativeLayout layoutTournamentDescription;

	/** Form to add a tournament */
	public RelativeLayout layoutTournamentAdd;

	public GoogleMap googleMap;
	public RelativeLayout layoutGoogleMap;

	/** from the list view, it used to nativate back */
	public boolean fromListViewTournament;

	/**
	 * Gives the tournament DAO used in onStart and addToFavorite. onDestroy closes it and sets it
	 * to null.
	 */
	public DatabaseHelper databaseHelper = null;

	public TextView textViewJABTournamentName;
	public TextView textViewJABTournamentId;
	public TextView textViewJABTournamentPrice;
	public TextView textViewJABTournamentPhone;
	public TextView textViewJABTournamentAdress;
	public TextView textViewJABTournamentDesc;
	public TextView textViewJABTournamentDate;
	public TextView textViewJABTournamentLatitude;
	public TextView textViewJABTournamentLongitude;
	public TextView textViewJABTournamentDistance;
	public TextView textViewJABTournamentWhen;
	public TextView textViewJABTournamentLabelPoster;

	public ImageView imgJABTournamentHoverPoster;
	public ImageView imgJABTournamentPoster;
	public Button buttonJABAddToFavorite;

	/** Tournament adding */
	public TextView addJABTournamentName;
	public TextView addJABTournamentPrice;
	public TextView addJABTournamentPhone;
	public TextView addJABTournamentAdress;
	public TextView addJABTournamentDesc;
	public TextView addJABTournamentDate;
	/**
	 * True only after onActivityResult has set a picked image into addJABTournamentPhoto.
	 * customDialogOkClick posts that drawable only when this is true, and cleanAddJabForm resets
	 * it to false.
	 */
	public boolean addTournamentPhotoChoice;
	/**
	 * Starts as punctual. clickTypeTournament flips it. It picks Tournament.Type on posting, makes
	 * the date field required only when true, and is sent to the date picker as "ispunctual".
	 */
	public boolean addJABTournamentIsPunctal = true;
	public ImageView addJABTournamentPhoto;
	public LinearLayout addTournamentLayoutRegular;
	public LinearLayout addTournamentLayoutPunctual;
	public RadioButton radioEachWeek;
	public RadioButton radioEach2Week;
	public RadioButton radioEachMonth;
	public TextView addJABTournamentTvRegular;
	public TextView addJABTournamentTvPunctual;

	/**
	 * Only used for regular tournaments. clickRegularDuration updates it from the checked radio
	 * button, and it keeps its last value when no radio is checked.
	 */
	public Tournament.REPETITION repetition = Tournament.REPETITION.EACH_WEEK;
	/**
	 * A null value means no date was chosen. The date picker reports a missing date as 0, and
	 * onActivityResult stores that as null.
	 */
	public Long addTournamentDateStart;
	public Long addTournamentDateEnd;

	public ReentrantLock lockTournament = new ReentrantLock();
	public ReentrantLock lockExtras = new ReentrantLock();
	public ReentrantLock lockJAB = new ReentrantLock();
	public ReentrantLock lockArchive = new ReentrantLock();
	/**
	 * clickRefresh starts a manual refresh only while this is 0.
	 */
	public Integer refreshInProgress = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before buildTabHost, which looks up views of this layout with findViewById.
		setContentView(R.layout.main);

		// Notification need to be set up as soon as we can
		WakefulIntentService.scheduleAlarms(new AppListener(), this, false);

		// Tab selector build
		buildTextSelector();
		// Builds the tab host and sets the tab label views, the refresh logo, the nav bar and
		// fontSize.
		buildTabHost();

		// Swipe refresh for tab news
		MainActivityHelper.buildSwiper(swipeTournament);
		// Pull-to-refresh reloads the news tab with the same false flag as the initial load below.
		swipeTournament.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MainActivityHelper.launchAsyncTaskTabTournament(MainActivity.this, false);
			}
		});

		// Pager
		MainActivityHelper.buildPager(this, pagerTournament, savedInstanceState != null);

		// Populate tournament tab.
		MainActivityHelper.updatePageList(this, null, TabEnum.TAB1, false);

		// Init & load all datas
		MainActivityHelper.launchAsyncTaskTabTournament(this, false);

		// We check if we need to ask for a rate
		MainActivityHelper.checkRate(this);

		// Dailymotion check
		MainActivityHelper.checkDailymotion(this);
		
		MainActivityHelper.checkNewSettings(this);

		// open a screen from notification
		MainActivityHelper.openScreenFromNotification(this, getIntent());

		// Shake logo
		MainActivityHelper.shakeIconIfNeeded(this);
	}

	/**
	 * Util method to fit textview to the screen size.
	 * 
	 * @param maxValue
	 *            the font size to start from
	 * @return the new font size to be used for texts
	 */
	private int findFontSize(int maxValue) {
		// textViewTab4 serves as the probe. It is set to the candidate size and measured with
		// unspecified specs (0, 0), so the measured width is the label's natural text width.
		textViewTab4.setTextSize(maxValue);
		textViewTab4.measure(0, 0);
		int width = textViewTab4.getMeasuredWidth();
		float maxWidth = Tools.getXScreenSize(this);
		// A tab gets a fifth of the screen width, and the text may use 90% of that. Example: 1080
		// px wide gives 1080 / 5 * 0.9 = 194.4 px.
		maxWidth = (maxWidth / 5.0f) * 0.9f;
		// Each call that is too wide retries one size smaller. If size 30 measures 220 px against
		// 194.4, size 29 is tried next, and so on until a size fits. That size is returned.
		if (width > maxWidth) {
			return findFontSize(maxValue - 1);
		}
		return maxValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		// Settings and Contrib open their activities. Any other item goes to the default handling,
		// and its result is returned.
		case R.id.Settings:
			SettingsActivity.launch(this);
			break;
		case R.id.Contrib:
			ContribActivity.launch(this);
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onNewIntent(Intent newintent) {
		// A notification that arrives while the activity already exists goes through the same
		// handler onCreate uses for the launch intent.
		MainActivityHelper.openScreenFromNotification(this, newintent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session. onStop closes it, so sessions follow the visible lifetime.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		if (notificationTournamentIdRequest != null) {
			// The id is copied and the field cleared before use, so the request is handled only
			// once even if onStart runs again.
			Long tmpId = this.notificationTournamentIdRequest;
			notificationTournamentIdRequest = null;

			// Goto the correct tab
			tabHost.setCurrentTab(2);

			// Show the associated tournament
			try {
				Tournament t = databaseHelper.getTournamentDao().queryForId(tmpId);
				if (t == null) {
					// If no tournament matches the id, the list panel is shown instead. The
					// tabHost argument is ignored by showTournamentPanel.
					showTournamentPanel(tabHost);
				} else {
					// Distances and days are computed before the detail view is filled from the
					// tournament.
					Tools.computeDistancesAndDays(this, t);
					TabJABHelper.openTournamentActivity(this, t);
					// Only the description panel is left visible. The list, map and add form are
					// hidden.
					layoutItems.setVisibility(View.INVISIBLE);
					layoutGoogleMap.setVisibility(View.INVISIBLE);
					layoutTournamentAdd.setVisibility(View.INVISIBLE);
					layoutTournamentDescription.setVisibility(View.VISIBLE);
					// Focus moves to the name label and the soft keyboard is hidden, so no input
					// field brings the keyboard up over the details.
					textViewJABTournamentName.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(
								textViewJABTournamentName.getWindowToken(), 0);
				}
			} catch (SQLException e) {
				// A database error is only logged. The tab has already been switched to 2 by then.
				Log.e(TAG, "onStart", e);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is closed once and set to null, so later code can tell it is gone.
		if (this.databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
		// Stops the news, extras and archive loader tasks so they do not keep working after the
		// activity is gone.
		MainActivityHelper.stopAsyncTaskTabTournament(this);
		MainActivityHelper.stopAsyncTaskTabExtras(this);
		MainActivityHelper.stopAsyncTaskTabArchives(this);
	}

	private void buildTextSelector() {
		try {
			// Loads the read and unread text colour lists. onActivityResult applies readState to
			// rows that have been read. If parsing fails, the trace is printed and both fields
			// stay null.
			XmlResourceParser xrp = getResources().getXml(R.drawable.list_selector_text_read);
			readState = ColorStateList.createFromXml(getResources(), xrp);
			xrp = getResources().getXml(R.drawable.list_selector_text_unread);
			unreadState = ColorStateList.createFromXml(getResources(), xrp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildTabHost() {

		// Get the tabhost
		setupTabHost();

		// Factory to use to create the tabs.
		tabContentFactory = new MyTabContentFactory(this);

		// Hides the strip under the tab widget.
		this.tabHost.getTabWidget().setStripEnabled(false);

		// Create the specs
		textViewTab1 = setupTab(TabEnum.TAB1);
		textViewTab2 = setupTab(TabEnum.TAB2);
		textViewTab3 = setupTab(TabEnum.TAB3);
		textViewTab4 = setupTab(TabEnum.TAB4);
		textViewTab5 = setupTab(TabEnum.TAB5);

		// Refresh logo
		refreshLogo = (ImageView) findViewById(R.id.imageViewRefresh);
		// The rotating animation is attached to the refresh logo.
		refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);

		refreshLogo.setAnimation(refreshAnimation);

		// Navigation bar
		navBar = (RelativeLayout) findViewById(R.id.navbar);

		// Add the click listners
		MainActivityHelper.addTabHostClickListener(this);

		// Change the font size to a dynamic font (depend of the screen size).
		this.fontSize = findFontSize(30);
		this.textViewTab1.setTextSize(this.fontSize);
		this.textViewTab2.setTextSize(this.fontSize);
		this.textViewTab3.setTextSize(this.fontSize);
		this.textViewTab4.setTextSize(this.fontSize);
		this.textViewTab5.setTextSize(this.fontSize);
	}

	private void setupTabHost() {
		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
	}

	private TextView setupTab(TabEnum tabEnum) {
		// tabEnum.getVal() is used both as the tab's tag and as the name of the layout inflated
		// for its indicator.
		View tabview = createTabView(tabHost.getContext(), tabEnum.getVal());

		/* Create title */
		TextView txt = (TextView) tabview.findViewById(R.id.tabLabel);

		/* Create the tab */
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabEnum.getVal())
				.setIndicator(tabview).setContent(tabContentFactory);

		/* Add the tab */
		tabHost.addTab(tabSpec);

		return txt;
	}

	private View createTabView(final Context context, final String layoutName) {
		// The layout id is resolved from its name at run time. A name with no matching layout
		// resolves to id 0.
		return LayoutInflater.from(context).inflate(
				getResources().getIdentifier(layoutName, "layout", getPackageName()), null);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the image picked through clickTournamentPhoto. It is only used when
		// the result is RESULT_OK.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				Bitmap b = null;
				try {
					// decodeStream returns null for content it cannot decode; the pick is then
					// ignored like an unreadable file.
					InputStream in = getContentResolver().openInputStream(selectedImage);
					b = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					// If the image cannot be opened or read, the pick is dropped and the form is
					// left as it was.
					return;
				}
				if (b == null) {
					return;
				}
				Drawable d = null;
				int origWidth = b.getWidth();
				int origHeight = b.getHeight();

				// Resize to 700px max if needed
				if (origWidth > 700) {
					int destHeight = origHeight * 700 / origWidth;

					b = Bitmap.createScaledBitmap(b, 700, destHeight, false);
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					// The scaled bitmap is re-encoded as JPEG at quality 70 and decoded again as
					// the Drawable that is shown and later posted.
					b.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
					ByteArrayInputStream inStream = new ByteArrayInputStream(
							outStream.toByteArray());
					d = Drawable.createFromStream(inStream, "rescale");
				} else {
					try {
						// The first stream has already been read and closed, so the image is
						// opened again. Images at most 700 px wide are shown as they are.
						InputStream is = getContentResolver().openInputStream(selectedImage);
						d = Drawable.createFromStream(is, "scale");
						is.close();
					} catch (IOException e) {
						return;
					}
				}
				this.addJABTournamentPhoto.setImageDrawable(d);
				// Marks the photo as chosen so customDialogOkClick sends it.
				this.addTournamentPhotoChoice = true;
			}
		} else
			if (requestCode == 2) {
				if (data != null) {
					// The "result" extra is the display text for the date field. The start and end
					// values are kept separately for posting.
					if (data.getStringExtra("result") != null)
						this.addJABTournamentDate.setText(data.getStringExtra("result"));

					// A missing extra comes back as 0, which is stored as null meaning unset. The
					// same rule applies to the end date.
					long sdate = data.getLongExtra("datestart", 0);
					if (sdate != 0) {
						this.addTournamentDateStart = new Long(sdate);
					} else
						this.addTournamentDateStart = null;

					long edate = data.getLongExtra("dateend", 0);
					if (edate != 0) {
						this.addTournamentDateEnd = new Long(edate);
					} else
						this.addTournamentDateEnd = null;
				}
			} else
				if (requestCode == 3) {
					if (data != null) {
						// A missing pubDate comes back as 0, which is treated as no article.
						Long pubDate = data.getLongExtra("pubDate", 0);
						String tag = data.getStringExtra("tag");
						if (tag != null && pubDate != null && pubDate != 0) {
							if (tag.equals("TAB1")) {
								for (int i = 0; i < this.layoutTournament.getChildCount(); i++) {
									View v = this.layoutTournament.getChildAt(i);
									// Rows are matched by the pubDate of the NewsItem stored as
									// their view tag.
									if (v.getTag() != null && v.getTag() instanceof NewsItem) {
										if (pubDate.equals(((NewsItem) v.getTag()).getPubDate())) {
											TextView titleSuffix = (TextView) v
													.findViewById(R.id.item_title_suffix);
											TextView description = (TextView) v
													.findViewById(R.id.item_description);
											// The first matching row gets the read colours on its
											// title suffix and description. The method then
											// returns, so later rows with the same pubDate keep
											// their colour.
											titleSuffix.setTextColor(readState);
											description.setTextColor(readState);
											return;
										}
									}
								}
							} else if (tag.equals("TAB2")) {
								for (int i = 0; i < this.layoutExtras.getChildCount(); i++) {
									View v = this.layoutExtras.getChildAt(i);
									if (v.getTag() != null && v.getTag() instanceof NewsItem) {
										if (pubDate.equals(((NewsItem) v.getTag()).getPubDate())) {
											TextView titleSuffix = (TextView) v
													.findViewById(R.id.item_title_suffix);
											TextView description = (TextView) v
													.findViewById(R.id.item_description);
											titleSuffix.setTextColor(readState);
											description.setTextColor(readState);
											return;
										}
									}
								}
							}
						}
					}
				}
	}

	public void dialPhoneNumber(View v) {

		TextView tv = (TextView) v;

		// The clicked view must be a TextView whose text is the phone number. ACTION_CALL places
		// the call directly instead of opening the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tv.getText()));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void clickTournamentPhoto(View v) {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The result comes back to onActivityResult with request code 1.
		startActivityForResult(pickPhoto, 1);
	}

	public void openTournamentDatePicker(View v) {
		Intent i = new Intent(this, DatePickerActivity.class);
		// The current range and tournament type are passed so the picker can start from them. The
		// result comes back with request code 2.
		if (this.addTournamentDateStart != null)
			i.putExtra("datestart", this.addTournamentDateStart.longValue());
		if (this.addTournamentDateEnd != null)
			i.putExtra("dateend", this.addTournamentDateEnd.longValue());
		i.putExtra("ispunctual", this.addJABTournamentIsPunctal);
		startActivityForResult(i, 2);
	}

	public void clickTypeTournament(View v) {
		// The branch shows the layout for the type being switched to, and the flag is flipped
		// afterwards. Example: while punctual, the regular layout is shown and the flag becomes
		// false.
		if (this.addJABTournamentIsPunctal) {
			addJABTournamentTvPunctual.setBackgroundColor(v.getResources().getColor(R.color.tournament_bg));
			addJABTournamentTvRegular.setBackgroundColor(v.getResources().getColor(R.color.jab));
			addTournamentLayoutRegular.setVisibility(View.VISIBLE);
			addTournamentLayoutPunctual.setVisibility(View.GONE);
		} else {
			addJABTournamentTvPunctual.setBackgroundColor(v.getResources().getColor(R.color.jab));
			addJABTournamentTvRegular.setBackgroundColor(v.getResources().getColor(R.color.tournament_bg));
			addTournamentLayoutPunctual.setVisibility(View.VISIBLE);
			addTournamentLayoutRegular.setVisibility(View.GONE);
		}
		this.addJABTournamentIsPunctal = !this.addJABTournamentIsPunctal;
	}

	public void clickRegularDuration(View v) {
		// The buttons are checked in order, and the first checked one sets repetition. If none is
		// checked, the previous value stays.
		if (radioEachWeek.isChecked())
			this.repetition = Tournament.REPETITION.EACH_WEEK;
		else
			if (radioEach2Week.isChecked())
				this.repetition = Tournament.REPETITION.EVERY_2_WEEK;
			else
				if (radioEachMonth.isChecked())
					this.repetition = Tournament.REPETITION.EACH_MONTH;
	}

	public void clickLogo(View v) {
		ContribActivity.launch(this);
	}

	public synchronized void clickRefresh(View v) {
		// A manual refresh starts only when none is in progress. The method is synchronized, so
		// two calls cannot both pass the check at once.
		if (refreshInProgress == 0) {
			MainActivityHelper.refresh(this, true);
		}
	}

	public void showTournamentPanel(View v) {
		// The clicked view is not used; the helper works on the activity's fields.
		TabJABHelper.showTournamentItem(this);
	}

	public void showAddTournament(View v) {
		TabJABHelper.showAddTournament(this);
	}

	/**
	 * Clears the text fields, the date range and the photo choice. The tournament type, repetition
	 * and day spinner keep their values.
	 */
	public void cleanAddJabForm() {
		addJABTournamentName.setText("");
		addJABTournamentDesc.setText("");
		addJABTournamentPrice.setText("");
		addJABTournamentPhone.setText("");
		addJABTournamentAdress.setText("");
		addJABTournamentDate.setText("");
		this.addTournamentDateStart = null;
		this.addTournamentDateEnd = null;
		addJABTournamentPhoto.setImageDrawable(getResources().getDrawable(R.drawable.picto_photo));
		addTournamentPhotoChoice = false;
		addJABTournamentName.requestFocus();
	}

	public void addTournament(View v) {
		Toast t;
		// Fields are checked in order, and only the first blank one is reported. It gets focus and
		// a long toast.
		if (StringUtils.isBlank(addJABTournamentName.getText())) {
			addJABTournamentName.requestFocus();
			t = Toast.makeText(this, getString(R.string.jab_addtournament_check_name), Toast.LENGTH_LONG);
			t.show();
		} else
			if (StringUtils.isBlank(addJABTournamentDesc.getText())) {
				addJABTournamentDesc.requestFocus();
				t = Toast.makeText(this, getString(R.string.jab_addtournament_check_desc), Toast.LENGTH_LONG);
				t.show();
			} else
				if (StringUtils.isBlank(addJABTournamentPrice.getText())) {
					addJABTournamentPrice.requestFocus();
					t = Toast.makeText(this, getString(R.string.jab_addtournament_check_price), Toast.LENGTH_LONG);
					t.show();
				} else
					if (StringUtils.isBlank(addJABTournamentPhone.getText())) {
						addJABTournamentPhone.requestFocus();
						t = Toast.makeText(this, getString(R.string.jab_addtournament_check_phone), Toast.LENGTH_LONG);
						t.show();
					} else
						if (StringUtils.isBlank(addJABTournamentAdress.getText())) {
							addJABTournamentAdress.requestFocus();
							t = Toast.makeText(this, getString(R.string.jab_addtournament_check_address), Toast.LENGTH_LONG);
							t.show();
						} else
							if (StringUtils.isBlank(addJABTournamentDate.getText()) && addJABTournamentIsPunctal) {
								addJABTournamentDate.requestFocus();
								t = Toast.makeText(this, getString(R.string.jab_addtournament_check_date), Toast.LENGTH_LONG);
								t.show();
							} else
								if (!spinnerDays.getSelectedItem().equals(getString(R.string.day1))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day2))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day3))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day4))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day5))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day6))
										&& !spinnerDays.getSelectedItem().equals(getString(R.string.day7))) {
									t = Toast.makeText(this, getString(R.string.jab_addtournament_check_date), Toast.LENGTH_LONG);
									t.show();

								} else {
									// Confirmation dialog with id 1. customDialogOkClick posts the
									// tournament when called with that id.
									CustomDialog cdd = new CustomDialog(this,
											R.string.jab_addtournament_dialog, R.string.jab_addtournament_confirm, 1, CustomDialog.CustomDialogType.YES_NO);
									cdd.show();
									cdd.getResult();
								}
	}

	public void customDialogOkClick(int id) {
		// Only id 1, the add-tournament confirmation, does anything.
		if (id == 1) {
			// The progress dialog is handed to postTournament along with the form data.
			ProgressDialog progressDialog = new ProgressDialog(this,
					R.string.jab_addtournament_title, R.string.jab_addtournament_inprogress,
					4);

			// Upload to server the new tournament.
			progressDialog.show();
			Tournament.Type type;
			if (this.addJABTournamentIsPunctal)
				type = Tournament.Type.PUNCTUAL;
			else
				type = Tournament.Type.REGULAR;
			// The price is read with Integer.valueOf, so it must be a whole number. It is
			// formatted as currency in the default locale with no decimals; for example 15 becomes
			// "$15" in a US locale.
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			nf.setMaximumFractionDigits(0);
			JSonTools.postTournament(this, addJABTournamentName.getText().toString(),
					addJABTournamentDesc.getText().toString(),
					nf.format(Integer.valueOf(addJABTournamentPrice.getText().toString())),
					addJABTournamentPhone.getText().toString(), addJABTournamentAdress.getText().toString(),
					spinnerDays.getSelectedItem().toString(), this.addTournamentDateStart,
					this.addTournamentDateEnd, type, repetition,
					this.addTournamentPhotoChoice ? addJABTournamentPhoto.getDrawable() : null, progressDialog);
		}
	}

	@SuppressWarnings("unchecked")
	public void sortByDayRegular(View v) {

		ItemJABTournamentRegularAdapter ita = (ItemJABTournamentRegularAdapter) listViewTournamentRegular.getAdapter();
		if (ita != null) {
			// Sorts regular tournaments in ascending order of getDay(). Items that are not
			// Tournament objects compare as equal.
			ita.sort(new Comparator() {

				@Override
				public int compare(Object arg0, Object arg1) {
					if (arg0 instanceof Tournament && arg1 instanceof Tournament) {
						return (((Tournament) arg0).getDay() - ((Tournament) arg1).getDay());
					}
					return 0;
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void sortByDistanceRegular(View v) {
		ItemJABTournamentRegularAdapter ita = (ItemJABTournamentRegularAdapter) listViewTournamentRegular.getAdapter();
		if (ita != null) {
			// Sorts by distance in ascending order. A null distance counts as 0, so tournaments
			// with no known distance come first with the nearest ones.
			ita.sort(new Comparator() {

				@Override
				public int compare(Object lt, Object rt) {
					if (lt instanceof Tournament && rt instanceof Tournament) {
						Integer left = (((Tournament) lt).getDistanceBetween() == null) ? 0 : ((Tournament) lt).getDistanceBetween();
						Integer right = (((Tournament) rt).getDistanceBetween() == null) ? 0 : ((Tournament) rt).getDistanceBetween();
						return left.compareTo(right);
					} else {
						return 0;
					}
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void sortByDayPunctual(View v) {
		ItemJABTournamentPunctualAdapter ita = (ItemJABTournamentPunctualAdapter) listViewTournamentPunctual.getAdapter();
		if (ita != null) {
			// Sorts punctual tournaments by days until the event, soonest first. If either value
			// is null, the pair compares as equal.
			ita.sort(new Comparator() {

				@Override
				public int compare(Object lt, Object rt) {
					if (lt instanceof Tournament && rt instanceof Tournament) {
						if (((Tournament) lt).getDaysBetween() != null && ((Tournament) rt).getDaysBetween() != null)
							return (((Tournament) lt).getDaysBetween().intValue() - ((Tournament) rt).getDaysBetween().intValue());
					}
					return 0;
				}
			});
		}
	}

	public void sortByDistancePunctual(View v) {

		ItemJABTournamentPunctualAdapter ita = (ItemJABTournamentPunctualAdapter) listViewTournamentPunctual.getAdapter();
		if (ita != null) {
			// Same distance order as the regular list. A null distance counts as 0.
			ita.sort(new Comparator<Tournament>() {

				@Override
				public int compare(Tournament lt, Tournament rt) {
					Integer left = (lt.getDistanceBetween() == null) ? 0 : lt.getDistanceBetween();
					Integer right = (rt.getDistanceBetween() == null) ? 0 : rt.getDistanceBetween();
					return left.compareTo(right);
				}
			});
		}
	}

	public void addToFavorite(View v) {
		if (textViewJABTournamentId.getText() != null) {
			boolean status;
			boolean inDb;
			Tournament t;
			try {
				// The tournament id is read from the id text view in the detail panel. A parse
				// error, a database error or a missing tournament all lead to the return below,
				// with nothing changed.
				t = databaseHelper.getTournamentDao()
						.queryForId(Long.valueOf(textViewJABTournamentId.getText().toString()));
				inDb = TabJABHelper.itemTournamentPunctualAdapter.getTournamentFavorites().contains(t.getId());
			} catch (Exception e) {
				return;
			}
			// The star button is set from the favorite state before the toggle: a favorite shows
			// the off star because it is about to be removed.
			if (inDb) {
				buttonJABAddToFavorite.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.staroff, 0, 0, 0);
			} else {
				buttonJABAddToFavorite.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.staron, 0, 0, 0);
			}
			// The helper toggles the favorite and returns the new state. That state updates the
			// star of the matching list row.
			status = TabJABHelper.changeTournamentFavorite(this, t);
			// Only rows that currently exist as child views are updated. They are matched by their
			// tag, which holds the tournament id.
			for (int i = 0; i < listViewTournamentPunctual.getChildCount(); i++) {
				View child = listViewTournamentPunctual.getChildAt(i);
				if (child != null && child.getTag().equals(t.getId())) {
					ImageView iv = (ImageView) child.findViewById(R.id.imageViewStar);
					if (status)
						iv.setImageResource(R.drawable.staron);
					else
						iv.setImageResource(R.drawable.staroff);
				}
			}
		}
	}

	public void gotoTournament(View v) {
		// The coordinates are read back from the text views of the detail panel.
		double latitude = Double.valueOf(textViewJABTournamentLatitude.getText().toString());
		double longitude = Double.valueOf(textViewJABTournamentLongitude.getText().toString());
		double[] myPosition = Tools.getCurrentLocation(this);
		// With no current location, a short toast is shown and nothing else happens.
		if (myPosition == null) {
			String sentence = v.getResources().getString(R.string.jab_cant_navigate);
			Toast toast = Toast.makeText(v.getContext(), sentence, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// Both ends are passed to the maps URL as "latitude,longitude", for example
			// saddr=48.85,2.35.
			String startAddr = String.valueOf(myPosition[0]) + "," + String.valueOf(myPosition[1]);
			String endAddr = String.valueOf(latitude) + "," + String.valueOf(longitude);

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr=" + startAddr + "&daddr=" + endAddr));
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Only the tournament tab has its own back navigation. On other tabs the default behaviour
		// applies.
		if (tabHost.getCurrentTab() == 2) {
			// Back steps through the tournament panels in this order: the visible list fades out
			// to the map; an open add form is closed; a detail opened from the list slides back to
			// the list; a hidden map slides back in. Otherwise the activity's default back
			// behaviour runs.
			if (layoutItems.getVisibility() == View.VISIBLE) {
				Animation animOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
				animOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The map is made visible when the fade starts, so it is already under the
						// list as the list fades out.
						layoutGoogleMap.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layoutItems.setVisibility(View.INVISIBLE);
						layoutTournamentDescription.setVisibility(View.INVISIBLE);
						layoutTournamentAdd.setVisibility(View.INVISIBLE);
					}
				});

				layoutItems.startAnimation(animOut);

			} else
				if (layoutTournamentAdd.getVisibility() == View.VISIBLE) {
					// The add form is closed by TabJABHelper.hideAddTournament.
					TabJABHelper.hideAddTournament(this);

				} else
					if (this.fromListViewTournament) {
						Animation animIn = AnimationUtils.loadAnimation(this,
								R.anim.push_right_in);
						animIn.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								layoutItems.setVisibility(View.VISIBLE);
								layoutGoogleMap.setVisibility(View.INVISIBLE);
								layoutTournamentDescription.setVisibility(View.INVISIBLE);
								layoutTournamentAdd.setVisibility(View.INVISIBLE);
							}
						});

						// Start animations
						fromListViewTournament = false;
						layoutItems.startAnimation(animIn);
					} else
						if (this.googleMap != null && layoutGoogleMap.getVisibility() != View.VISIBLE) {
							Animation animIn = AnimationUtils.loadAnimation(this,
									R.anim.push_right_in);
							animIn.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									layoutGoogleMap.setVisibility(View.VISIBLE);
								}
							});

							// Start animations
							fromListViewTournament = false;
							// Returns from the detail panel to a map that already exists.
							layoutGoogleMap.startAnimation(animIn);
						} else {
							super.onBackPressed();
						}
		} else {
			super.onBackPressed();
		}
	}
}
