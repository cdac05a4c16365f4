/*
 * Drives the third tab of MainActivity (index 2) against StubServer, with two Lille tournaments
 * added before each test so that the default, by-day and by-distance orders differ. startOnTab3
 * and toTab3 set or withhold a Paris last known location, open the tab and wait for the loader to
 * finish. showLists, openRow and onBackPressed then move between four stacked panels, and topPanel
 * reports which one is on top. Row contents are read from laid-out child views only, which is why
 * the tall-screen qualifier matters. settle runs the main looper for 500 ms before reads, so sorts
 * and tab switches have been applied.
 */
package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Tab 3's map, lists and description (a tall screen shows every row of a list). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w320dp-h720dp")
public class TournamentsTabTest {

	@After
	public void picassoDone() throws Exception {
		TestSupport.picassoDone();
	}

	@Before
	public void server() {
		StubServer.start();
		// Each test begins from the server's reset data, and the two additions below come on top
		// of it.
		StubServer.reset();
		// one more of each kind, so that sorting by day and by distance give other orders
		StubServer.addTournament("{\"name\":\"Open de Lille\",\"type\":\"PUNCTUAL\",\"whenStartInDays\":1,"
				+ "\"price\":\"25 €\",\"phone\":\"03 20 00 00 08\",\"latitude\":50.6292,\"longitude\":3.0573}");
		// Both Lille entries sit at the same point, and the by-distance orders below place them
		// after the Paris-area entries and before the farther ones; day 1 sorts ahead of Tuesday
		// in the regular by-day order.
		StubServer.addTournament("{\"name\":\"Lundi de Lille\",\"type\":\"REGULAR\",\"day\":1,"
				+ "\"repetition\":\"EACH_WEEK\",\"price\":\"6 €\",\"phone\":\"03 20 00 00 09\","
				+ "\"latitude\":50.6292,\"longitude\":3.0573}");
	}

	@Test
	public void tab3ShowsMarkersInfoWindowsAndListsSortedByDayAndDistance() {
		MainActivity a = startOnTab3(true);

		// The comparison is between ordered lists, so the marker order is checked as well as the
		// set of titles.
		List<String> titles = new ArrayList<String>();
		for (Marker m : a.googleMap.getMarkers()) {
			titles.add(m.getTitle());
		}
		// Coupe d'hiver was five days ago; regular ones have no date and stay
		assertEquals(Arrays.asList("Open de Paris", "Grand Prix de Versailles", "Championnat du Sud",
				"Mardi 8-ball", "Vendredi 9-ball", "Dimanche de Lyon", "Open de Lille", "Lundi de Lille"), titles);

		// showInfoWindow returns the view built for the marker: the punctual one shows its
		// distance from the Paris location and a short days-left form ("3 d"), while the weekly
		// one below shows a weekday instead.
		View window = a.googleMap.showInfoWindow(marker(a, "Open de Paris"));
		assertEquals("Open de Paris", text(window, R.id.iw_title));
		assertEquals("1 km", text(window, R.id.iw_distance));
		assertEquals("3 d", text(window, R.id.iw_days));
		assertEquals("20 €", text(window, R.id.iw_price));
		window = a.googleMap.showInfoWindow(marker(a, "Mardi 8-ball"));
		assertEquals("3 km", text(window, R.id.iw_distance));
		assertEquals("Tuesday", text(window, R.id.iw_days));

		// a tap on the info window opens the description; back returns to the map
		a.googleMap.clickInfoWindow(marker(a, "Mardi 8-ball"));
		// When the description opens, the map panel becomes INVISIBLE rather than GONE; waiting on
		// that visibility lets the panel switch finish before topPanel is read.
		TestSupport.idleUntil(() -> a.layoutGoogleMap.getVisibility() == View.INVISIBLE, 10);
		assertSame(a.layoutTournamentDescription, topPanel(a));
		assertEquals("Mardi 8-ball", a.textViewJABTournamentName.getText().toString());
		// Back from a description that was reached from the map returns to the map, not to the
		// lists.
		a.onBackPressed();
		TestSupport.idleUntil(() -> a.layoutGoogleMap.getVisibility() == View.VISIBLE, 10);
		assertSame(a.layoutGoogleMap, topPanel(a));

		showLists(a);
		ListView punctual = a.listViewTournamentPunctual;
		assertEquals(Arrays.asList("Open de Paris", "Grand Prix de Versailles", "Championnat du Sud", "Open de Lille"),
				rowNames(punctual));
		// List rows use the long form "3 days" where the info window used "3 d".
		View first = punctual.getChildAt(0);
		assertEquals("1 km", text(first, R.id.txtTournamentDistance));
		assertEquals("3 days", text(first, R.id.txtTournamentDate));
		assertEquals("20 €", text(first, R.id.txtTournamentPrice));
		// By day, Open de Lille (in 1 day) moves ahead of Open de Paris (in 3 days); by distance,
		// Lille lands between Versailles and Championnat du Sud.
		click(a, R.id.buttonSortByDayPunctual);
		assertEquals(Arrays.asList("Open de Lille", "Open de Paris", "Grand Prix de Versailles", "Championnat du Sud"),
				rowNames(punctual));
		click(a, R.id.buttonSortByDistancePunctual);
		assertEquals(Arrays.asList("Open de Paris", "Grand Prix de Versailles", "Open de Lille", "Championnat du Sud"),
				rowNames(punctual));

		// Sub-tab 1 of the inner tab host holds the regular list; settle lets it lay out its rows
		// before they are read.
		a.jabTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		ListView regular = a.listViewTournamentRegular;
		assertEquals(Arrays.asList("Mardi 8-ball", "Vendredi 9-ball", "Dimanche de Lyon", "Lundi de Lille"),
				rowNames(regular));
		// A regular row shows the weekday in the date column.
		assertEquals("Tuesday", text(regular.getChildAt(0), R.id.txtTournamentDate));
		click(a, R.id.buttonSortByDayRegular);
		// Lundi de Lille's day 1 puts it first and Dimanche stays last, so Sunday ends the week in
		// this order.
		assertEquals(Arrays.asList("Lundi de Lille", "Mardi 8-ball", "Vendredi 9-ball", "Dimanche de Lyon"),
				rowNames(regular));
		click(a, R.id.buttonSortByDistanceRegular);
		assertEquals(Arrays.asList("Mardi 8-ball", "Vendredi 9-ball", "Lundi de Lille", "Dimanche de Lyon"),
				rowNames(regular));
	}

	@Test
	public void rowOpensDescriptionThatDialsAndDirectsAndBackStepsOut() {
		MainActivity a = startOnTab3(true);
		showLists(a);

		openRow(a, a.listViewTournamentPunctual, 0);
		assertEquals("Open de Paris", a.textViewJABTournamentName.getText().toString());
		// The expected text is built from today's date with the long date style in the default
		// locale, so it holds on any run day: the start is 3 days ahead and the end 4 days ahead.
		LocalDate today = LocalDate.now();
		assertEquals("From " + longDate(today.plusDays(3)) + " to " + longDate(today.plusDays(4)),
				a.textViewJABTournamentWhen.getText().toString());
		assertEquals("Three-day 9-ball open, 64 players.", a.textViewJABTournamentDesc.getText().toString());
		assertEquals("12 rue du Faubourg Saint-Denis, 75010 Paris", a.textViewJABTournamentAdress.getText().toString());
		assertEquals("20 €", a.textViewJABTournamentPrice.getText().toString());
		assertEquals("1 km", a.textViewJABTournamentDistance.getText().toString());
		assertEquals("3 days", a.textViewJABTournamentDate.getText().toString());
		assertEquals(View.VISIBLE, a.imgJABTournamentPoster.getVisibility());
		assertEquals(View.VISIBLE, a.buttonJABAddToFavorite.getVisibility());
		// The phone text must be a Spanned that carries exactly one UnderlineSpan.
		Spanned phone = (Spanned) a.textViewJABTournamentPhone.getText();
		assertEquals("01 42 00 00 01", phone.toString());
		assertEquals(1, phone.getSpans(0, phone.length(), UnderlineSpan.class).length);

		a.textViewJABTournamentPhone.performClick();
		// getNextStartedActivity pops the intent, so each started activity is read once; the dial
		// URI keeps the number's spaces after tel:.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01 42 00 00 01", call.getDataString());
		click(a, R.id.buttonGotoTournament);
		// The directions intent's data uses the Paris location (48.8566,2.3522) as the start and
		// the tournament's coordinates as the destination.
		Intent go = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, go.getAction());
		assertEquals("http://maps.google.com/maps?saddr=48.8566,2.3522&daddr=48.872,2.355", go.getDataString());

		// back: description -> list
		a.onBackPressed();
		// Back from a description opened from a row returns to the list panel, not to the map.
		TestSupport.idleUntil(() -> a.layoutItems.getVisibility() == View.VISIBLE, 10);
		assertSame(a.layoutItems, topPanel(a));

		// a regular one: weekday instead of days, no star, no poster
		a.jabTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		openRow(a, a.listViewTournamentRegular, 0);
		assertEquals("Mardi 8-ball", a.textViewJABTournamentName.getText().toString());
		assertEquals("Every Tuesday", a.textViewJABTournamentWhen.getText().toString());
		assertEquals("Tuesday", a.textViewJABTournamentDate.getText().toString());
		assertEquals(View.GONE, a.buttonJABAddToFavorite.getVisibility());
		assertEquals(View.GONE, a.imgJABTournamentPoster.getVisibility());

		// back: description -> list -> map -> leave
		a.onBackPressed();
		TestSupport.idleUntil(() -> a.layoutItems.getVisibility() == View.VISIBLE, 10);
		// Each back press steps out one panel; only when the map is on top does the next press
		// finish the activity.
		a.onBackPressed();
		TestSupport.idleUntil(() -> a.layoutItems.getVisibility() == View.INVISIBLE, 10);
		assertSame(a.layoutGoogleMap, topPanel(a));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutLocationDistancesAreUnknownAndGoShowsToast() {
		// Without location the provider is disabled and no last location is set, so distances show
		// "? km" and the go button only shows a toast; the null started activity shows that
		// nothing was launched.
		MainActivity a = startOnTab3(false);
		a.googleMap.clickInfoWindow(marker(a, "Open de Paris"));
		TestSupport.idleUntil(() -> a.layoutGoogleMap.getVisibility() == View.INVISIBLE, 10);
		assertEquals("? km", a.textViewJABTournamentDistance.getText().toString());

		click(a, R.id.buttonGotoTournament);
		assertEquals(a.getString(R.string.jab_cant_navigate), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void favouritesFromRowStarAndButtonAreStoredAndShownAfterRestart() throws Exception {
		// The controller is kept so this first instance can be paused, stopped and destroyed
		// before the restart.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = toTab3(first.get(), true);
		showLists(a);
		// Row 0 is Open de Paris in the default order, and its star flips from staroff to staron
		// on a tap.
		ImageView star = (ImageView) a.listViewTournamentPunctual.getChildAt(0).findViewById(R.id.imageViewStar);
		assertEquals(R.drawable.staroff, resId(star.getDrawable()));
		star.performClick();
		assertEquals(R.drawable.staron, resId(star.getDrawable()));

		// Row 1's favourite is set from the description's button instead, whose star is its left
		// compound drawable (index 0).
		openRow(a, a.listViewTournamentPunctual, 1);
		assertEquals(R.drawable.staroff, resId(a.buttonJABAddToFavorite.getCompoundDrawables()[0]));
		a.buttonJABAddToFavorite.performClick();
		assertEquals(R.drawable.staron, resId(a.buttonJABAddToFavorite.getCompoundDrawables()[0]));
		first.pause().stop().destroy();

		// restart offline: everything comes from the database
		StubServer.setOnline(false);
		// With the server offline, the second start must read tournaments and favourites from the
		// database, yet the rows come back in the same default order.
		MainActivity b = toTab3(Robolectric.buildActivity(MainActivity.class).setup().get(), true);
		showLists(b);
		assertEquals(Arrays.asList("Open de Paris", "Grand Prix de Versailles", "Championnat du Sud", "Open de Lille"),
				rowNames(b.listViewTournamentPunctual));
		// Expected star for each row: the two marked in the first run are on and the other two are
		// off.
		int[] stars = {R.drawable.staron, R.drawable.staron, R.drawable.staroff, R.drawable.staroff};
		for (int i = 0; i < stars.length; i++) {
			ImageView s = (ImageView) b.listViewTournamentPunctual.getChildAt(i).findViewById(R.id.imageViewStar);
			assertEquals("row " + i, stars[i], resId(s.getDrawable()));
		}
		openRow(b, b.listViewTournamentPunctual, 0);
		assertEquals(R.drawable.staron, resId(b.buttonJABAddToFavorite.getCompoundDrawables()[0]));
		// the button toggles it off again, in the database too
		b.buttonJABAddToFavorite.performClick();
		assertEquals(R.drawable.staroff, resId(b.buttonJABAddToFavorite.getCompoundDrawables()[0]));
		// After Open de Paris is toggled off, one favourite row is left: the one set through the
		// button in the first run.
		assertEquals(1, b.databaseHelper.getTournamentFavoriteDao().countOf());
	}

	@Test
	public void subTabWithoutItsOwnTournamentsShowsTheNoItemsTextOnce() throws Exception {
		// Only punctual tournaments remain on the server, so the regular sub-tab has none of its
		// own.
		StubServer.removeTournamentsOfType("REGULAR");
		MainActivity a = startOnTab3(true);
		showLists(a);
		// The punctual list has rows, so its empty view stays GONE.
		assertEquals(View.GONE, a.listViewTournamentPunctual.getEmptyView().getVisibility());
		a.jabTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		// The pull starts a refresh; waiting until the loader stops and refreshInProgress is back
		// to 0 makes sure the refresh's result is applied before the checks.
		TestSupport.pull(a.swipeJABRegular);
		TestSupport.idleUntil(() -> !a.loaderTaskJAB.isRunning() && a.refreshInProgress == 0, 30);
		settle();

		TextView none = (TextView) a.listViewTournamentRegular.getEmptyView();
		assertEquals(a.getString(R.string.news_no_tournament), none.getText().toString());
		// The empty view must actually be shown with a height, while the list itself is GONE.
		assertTrue(none.isShown() && none.getHeight() > 0);
		assertEquals(View.GONE, a.listViewTournamentRegular.getVisibility());
		// A count of 2 in the empty view's parent is what checks that the no-items text appears
		// only once after the refresh.
		assertEquals(2, ((ViewGroup) none.getParent()).getChildCount());
	}

	private static MainActivity startOnTab3(boolean withLocation) {
		return toTab3(Robolectric.buildActivity(MainActivity.class).setup().get(), withLocation);
	}

	/** Sets Paris as the last known location (or none), taps tab 3 and waits for the server's tournaments. */
	private static MainActivity toTab3(final MainActivity a, boolean withLocation) {
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// The provider's enabled state follows withLocation; without location, no last known
		// position is set at all.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, withLocation);
		if (withLocation) {
			Location paris = new Location(LocationManager.NETWORK_PROVIDER);
			paris.setLatitude(48.8566);
			paris.setLongitude(2.3522);
			shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, paris);
		}
		// Child 2 of the main tab widget is the third tab; the current-tab check confirms that the
		// click switched to it.
		a.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(2, a.tabHost.getCurrentTab());
		// loaderTaskJAB can still be null just after the tap, so the null check keeps the
		// condition false instead of throwing until the loader exists and has finished with no
		// refresh pending.
		TestSupport.idleUntil(() -> a.loaderTaskJAB != null && !a.loaderTaskJAB.isRunning()
				&& a.refreshInProgress == 0, 30);
		settle();
		assertEquals(View.VISIBLE, a.layoutGoogleMap.getVisibility());
		return a;
	}

	private static void showLists(final MainActivity a) {
		click(a, R.id.buttonShowTournamentPanel);
		// Both visibilities are waited for because the panel switch is not immediate.
		TestSupport.idleUntil(() -> a.layoutGoogleMap.getVisibility() == View.INVISIBLE
				&& a.layoutItems.getVisibility() == View.VISIBLE, 10);
		settle();
	}

	private static void openRow(final MainActivity a, ListView list, int position) {
		// performItemClick hands the row view, its position and its adapter id to the list's
		// item-click listener, as a tap would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		TestSupport.idleUntil(() -> a.layoutItems.getVisibility() == View.INVISIBLE, 10);
		assertSame(a.layoutTournamentDescription, topPanel(a));
	}

	/** The panel of tab 3 the user sees: the last visible one of the four stacked panels. */
	private static View topPanel(MainActivity a) {
		ViewGroup panels = (ViewGroup) a.layoutGoogleMap.getParent();
		// Later children of a ViewGroup are drawn over earlier ones, so scanning from the last
		// child finds the panel on top; null means that none is visible.
		for (int i = panels.getChildCount() - 1; i >= 0; i--) {
			if (panels.getChildAt(i).getVisibility() == View.VISIBLE) {
				return panels.getChildAt(i);
			}
		}
		return null;
	}

	private static Marker marker(MainActivity a, String title) {
		for (Marker m : a.googleMap.getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		// A missing title fails the test with its name instead of passing null to the map.
		throw new AssertionError("no marker " + title);
	}

	private static List<String> rowNames(ListView list) {
		// Settles first so the rows reflect the latest sort click; only laid-out children are
		// read, so rows off screen would be missed.
		settle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.txtTournamentName));
		}
		return names;
	}

	private static void click(MainActivity a, int id) {
		((Button) a.findViewById(id)).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable d) {
		// Robolectric records the resource id a drawable was created from, which lets the star
		// checks compare staron and staroff directly.
		return shadowOf(d).getCreatedFromResId();
	}

	private static String longDate(LocalDate day) {
		// Style "L-" is a long date with no time part, formatted in the default locale.
		return DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(day);
	}

	private static void settle() {
		// Advances the paused main looper by 500 ms and runs the tasks that fall due in that span,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
