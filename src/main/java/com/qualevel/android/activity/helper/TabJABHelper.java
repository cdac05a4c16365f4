/*
 * Drives the tournament screen of MainActivity. It takes a tournament list, or all rows from the
 * database, and drops punctual tournaments whose start day has passed. It then passes the list to
 * Tools.computeDistancesAndDays and fans it out to map markers, two filtered list views (punctual
 * with favorite ids, regular without) and the static setters of MyJABTabContentFactory. Tapping a
 * list row fills the detail panel through openTournamentActivity and slides the list away. The
 * adapter fields and the marker map are static and are replaced on each refresh, and
 * changeTournamentFavorite reads the punctual adapter, so a punctual list build must have run
 * before it is called.
 */
package com.qualevel.android.activity.helper;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.adapter.ItemJABTournamentPunctualAdapter;
import com.qualevel.android.activity.adapter.ItemJABTournamentRegularAdapter;
import com.qualevel.android.activity.tools.MyJABTabContentFactory;
import com.qualevel.android.model.DatabaseHelper;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.model.TournamentFavorite;
import com.qualevel.android.tools.Tools;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class TabJABHelper {

    /** Name for debug */
    private static final String TAG = TabJABHelper.class.getName();
    /**
     * Replaced by each buildTournamentPunctualListView call. changeTournamentFavorite toggles ids
     * in the favorite set this adapter returns, so it needs this field to be non-null.
     */
    public static ItemJABTournamentPunctualAdapter itemTournamentPunctualAdapter;
    public static ItemJABTournamentRegularAdapter itemTournamentRegularAdapter;
    /**
     * Association marker and tournament
     */
    public static Map<Marker, Tournament> markers = new HashMap<Marker, Tournament>();

    /**
     * Update tournament list
     *
     * @param mainActivity
     */
    public static void updateTournamentLayout(final MainActivity mainActivity, List<Tournament> tournaments) {
        try {
            // With a null argument every stored tournament is loaded. Either way the list is
            // edited in place below, so a list passed in must support remove.
            if (tournaments == null) {
                tournaments = mainActivity.databaseHelper.getTournamentDao().queryForAll();
            }
            // Expired tournaments are gathered first and removed in a second loop, because
            // removing from the list while the for-each walks it would throw
            // ConcurrentModificationException.
            List<Tournament> toRemove = new ArrayList<Tournament>();
            for (Tournament tournament : tournaments) {
                // The start value goes through Joda's LocalDate constructor, which keeps only the
                // calendar day in the default time zone, so a tournament starting later today is
                // not yet past.
                LocalDate ld = new LocalDate(tournament.getWhenStart());
                final LocalDate now = LocalDate.now();
                // Only punctual tournaments expire, and only once today is strictly after their
                // start day. A start of yesterday is removed, a start of today is kept, and
                // regular tournaments are always kept.
                if (tournament.getType().equals(Tournament.Type.PUNCTUAL) && now.isAfter(ld)) {
                    toRemove.add(tournament);
                }
            }
            // on supprime les anciens tournaments
            for (Tournament tournament : toRemove) {
                tournaments.remove(tournament);
            }
            // Runs before the markers and lists are built, so every consumer below receives the
            // tournaments after this call has processed them.
            Tools.computeDistancesAndDays(mainActivity, tournaments);

            buildTournamentOnMap(mainActivity, tournaments);

            final List<TournamentFavorite> tournamentFavorites = mainActivity.databaseHelper.getTournamentFavoriteDao().queryForAll();
            // changeTournamentFavorite creates each favorite with the tournament's id as its own
            // id, so this set holds tournament ids that the adapter can match against rows.
            Set<Long> favorites = new HashSet<Long>();
            for (TournamentFavorite favorite : tournamentFavorites) {
                favorites.add(favorite.getId());
            }

            // Shares the same filtered list and favorite set statically, so the tab factory and
            // the adapters see the same objects.
            MyJABTabContentFactory.setTournaments(tournaments);
            MyJABTabContentFactory.setFavoriteIds(favorites);

            buildTournamentPunctualListView(mainActivity, tournaments, favorites);

            buildTournamentRegularListView(mainActivity, tournaments);

            // The camera moves only when the map exists and a current location is known. Otherwise
            // it stays where it was.
            if (mainActivity.googleMap != null) {
                // on positionne la camer sur notre location
                double[] pos = Tools.getCurrentLocation(mainActivity);

                if (pos != null) {
                    LatLng myCoordinates = new LatLng(pos[0], pos[1]);
                    mainActivity.googleMap.setMyLocationEnabled(true);
                    // Zoom 4.8 is a wide view centred on the device position.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(myCoordinates).zoom(4.8f).build();
                    mainActivity.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            }
        } catch (SQLException e) {
            // An SQL failure stops the remaining steps. Markers or lists built before the failure
            // stay as they are.
            Log.e(TAG, "updateTournamentLayout", e);
        }

    }

    /**
     * Build tournament Marker on google map
     *
     * TO CALL ON MAIN THREAD
     *
     * @param tournaments
     */
    private static void buildTournamentOnMap(final MainActivity mainActivity, final List<Tournament> tournaments) {
        // Cleared before the null-map check, so without a map the association is empty rather than
        // pointing at markers from an earlier map.
        markers.clear();

        if (mainActivity.googleMap == null) {
            return;
        }
        // Removes the previous markers, so the map matches the freshly cleared association and
        // nothing is drawn twice.
        mainActivity.googleMap.clear();
        for (Tournament tournament : tournaments) {
            MarkerOptions markerOption = new MarkerOptions().position(new LatLng(tournament.getLatitude(), tournament.getLongitude())).title(tournament.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinkmarker));

            Marker marker = mainActivity.googleMap.addMarker(markerOption);
            markers.put(marker, tournament);
        }
    }

    /**
     * Update tournament DB
     *
     * @param mainActivity
     * @param tournaments
     */
    public static void updateTournamentDB(final MainActivity mainActivity, final List<Tournament> tournaments) {
        // Replaces the whole tournament table. If the helper or the list is null, nothing is
        // deleted or inserted.
        final DatabaseHelper databaseHelper = mainActivity.databaseHelper;
        try {
            if (databaseHelper != null && tournaments != null) {
                // suppression de anciens
                mainActivity.databaseHelper.getTournamentDao().delete(mainActivity.databaseHelper.getTournamentDao().deleteBuilder().prepare());

                for (Tournament tournament : tournaments) {
                    mainActivity.databaseHelper.getTournamentDao().create(tournament);
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, "updateTournamentLayout", e);
        }
    }

    /**
     * Display Jab Tournament activity
     *
     * @param mainActivity
     */
    public static void openTournamentActivity(final MainActivity mainActivity, final Tournament tournament) {
        String title = "";
        // The "when" line depends on the type. Punctual tournaments get a date or date range,
        // regular ones get a weekday and a repetition.
        if (tournament.getType() == Tournament.Type.PUNCTUAL) {
            // The range form is used only when an end is set (non-zero) and differs from the
            // start. For example, start equal to end, or end 0, gives the single-date form.
            if (tournament.getWhenEnd() != tournament.getWhenStart() && tournament.getWhenEnd() != 0) {
                final String toFormat = mainActivity.getResources().getString(R.string.jab_tournament_prefix_fromto);

                // Style "L-" is Joda's long date with no time part, formatted in the device
                // locale.
                final String from = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(tournament.getWhenStart()));
                final String to = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(tournament.getWhenEnd()));

                title += MessageFormat.format(toFormat, from, to);
            } else {
                final String toFormat = mainActivity.getResources().getString(R.string.jab_tournament_prefix_one);
                final String date = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(tournament.getWhenStart()));

                title += MessageFormat.format(toFormat, date);
            }

            // The favorite button is shown for punctual tournaments and hidden for regular ones.
            mainActivity.buttonJABAddToFavorite.setVisibility(View.VISIBLE);

        } else {
            // The weekday label is found by resource name, so day 3 looks up the string "day3". An
            // unknown name gives id 0, and getString then throws Resources.NotFoundException.
            int resid = mainActivity.getResources().getIdentifier("day" + tournament.getDay(), "string", mainActivity.getPackageName());
            String day = mainActivity.getResources().getString(resid);


            if (tournament.getRepetition().equals(Tournament.REPETITION.EACH_MONTH)) {
                final String toFormat = mainActivity.getResources().getString(R.string.jab_tournament_prefix_recurrent_each_month);
                title += MessageFormat.format(toFormat, day);
            } else if (tournament.getRepetition().equals(Tournament.REPETITION.EVERY_2_WEEK)) {
                final String toFormat = mainActivity.getResources().getString(R.string.jab_tournament_prefix_recurrent_each_2_week);
                title += MessageFormat.format(toFormat, day);
            } else {
                // Any repetition other than monthly or every-two-weeks is shown as weekly.
                final String toFormat = mainActivity.getResources().getString(R.string.jab_tournament_prefix_recurrent_each_week);
                title += MessageFormat.format(toFormat, day);
            }

            mainActivity.buttonJABAddToFavorite.setVisibility(View.GONE);
        }

        mainActivity.textViewJABTournamentName.setText(tournament.getName());

        SpannableString content = new SpannableString(tournament.getPhone());
        // Underlines the whole phone text, from index 0 to its full length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mainActivity.textViewJABTournamentPhone.setText(content);

        mainActivity.textViewJABTournamentWhen.setText(title);
        mainActivity.textViewJABTournamentDesc.setText(tournament.getDescription());
        mainActivity.textViewJABTournamentAdress.setText(tournament.getAddress());
        mainActivity.textViewJABTournamentPrice.setText(tournament.getPrice());
        mainActivity.textViewJABTournamentLatitude.setText(String.valueOf(tournament.getLatitude()));
        mainActivity.textViewJABTournamentLongitude.setText(String.valueOf(tournament.getLongitude()));
        mainActivity.textViewJABTournamentId.setText(String.valueOf(tournament.getId()));

        // With no image URL, the poster label and both poster images are hidden. Otherwise Picasso
        // loads the image asynchronously into the poster view.
        if (tournament.getUrlImage() == null) {
            mainActivity.textViewJABTournamentLabelPoster.setVisibility(View.GONE);
            mainActivity.imgJABTournamentHoverPoster.setVisibility(View.GONE);
            mainActivity.imgJABTournamentPoster.setVisibility(View.GONE);
        } else {
            mainActivity.textViewJABTournamentLabelPoster.setVisibility(View.VISIBLE);
            mainActivity.imgJABTournamentHoverPoster.setVisibility(View.VISIBLE);
            mainActivity.imgJABTournamentPoster.setVisibility(View.VISIBLE);

            Picasso.with(mainActivity).load(tournament.getUrlImage()).into(mainActivity.imgJABTournamentPoster);
        }

        try {
            // The star reflects whether a favorite row with this tournament's id exists. A
            // database error falls back to the "off" star.
            final TournamentFavorite tournamentFavorite = mainActivity.databaseHelper.getTournamentFavoriteDao().queryForId(tournament.getId());
            if (tournamentFavorite == null) {
                mainActivity.buttonJABAddToFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.staroff, 0, 0, 0);
            } else {
                mainActivity.buttonJABAddToFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.staron, 0, 0, 0);

            }
        } catch (SQLException e) {
            mainActivity.buttonJABAddToFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.staroff, 0, 0, 0);
        }

        // A null distance is shown as "?" followed by the unit, instead of the number.
        if (tournament.getDistanceBetween() == null) {
            mainActivity.textViewJABTournamentDistance.setText("? " + mainActivity.getResources().getString(R.string.jab_distances_measure));
        } else {
            mainActivity.textViewJABTournamentDistance.setText(tournament.getDistanceBetween() + " " + mainActivity.getResources().getString(R.string.jab_distances_measure));
        }

        if (tournament.getType().equals(Tournament.Type.PUNCTUAL)) {
            if (tournament.getDaysBetween() == null) {
                mainActivity.textViewJABTournamentDate.setText("? " + mainActivity.getResources().getString(R.string.jab_days));
            } else {
                mainActivity.textViewJABTournamentDate.setText(tournament.getDaysBetween() + " " + mainActivity.getResources().getString(R.string.jab_days));
            }

        } else {
            String[] days = mainActivity.getResources().getStringArray(R.array.days_name);
            // Day is 1-based against the days_name array, so day 1 shows days[0]. A day outside
            // 1..array length throws ArrayIndexOutOfBoundsException.
            mainActivity.textViewJABTournamentDate.setText(days[tournament.getDay() - 1]);
        }
    }


    /**
     * @param mainActivity
     * @param tournaments
     */
    public static void buildTournamentPunctualListView(final MainActivity mainActivity, final List<Tournament> tournaments, Set<Long> favorites) {
        // Leaves the list untouched when the list view is not available or an input is null.
        if (mainActivity.listViewTournamentPunctual == null || tournaments == null || favorites == null) { // Early abort
            return;
        }

        // The adapter gets only the punctual tournaments, in their original order, and the
        // favorite set used to mark rows.
        itemTournamentPunctualAdapter = new ItemJABTournamentPunctualAdapter(mainActivity, R.layout.tournamentpunctualitem, filterTournaments(tournaments, Tournament.Type.PUNCTUAL), favorites);
        mainActivity.listViewTournamentPunctual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps into the adapter's filtered list, so the row tapped is the
                // tournament returned.
                final Tournament t = (Tournament) mainActivity.listViewTournamentPunctual.getItemAtPosition(position);
                // The description panel becomes visible as the slide starts. The list, map and add
                // panels are hidden only once it ends, so the screen never goes blank
                // mid-animation.
                Animation animIn = AnimationUtils.loadAnimation(mainActivity, R.anim.push_left_out);
                animIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mainActivity.layoutTournamentDescription.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainActivity.layoutItems.setVisibility(View.INVISIBLE);
                        mainActivity.layoutGoogleMap.setVisibility(View.INVISIBLE);
                        mainActivity.layoutTournamentAdd.setVisibility(View.INVISIBLE);
                    }
                });
                // on ouvre le tournament dans la vue de description
                openTournamentActivity(mainActivity, t);

                // on notifie que c'est depuis la liste
                mainActivity.fromListViewTournament = true;

                mainActivity.layoutItems.startAnimation(animIn);
            }
        });

        mainActivity.listViewTournamentPunctual.setAdapter(itemTournamentPunctualAdapter);

        // no items add dummy
        addNoTournamentView(mainActivity, mainActivity.listViewTournamentPunctual);
    }

    /**
     * Follows the same flow as the punctual list, but with regular tournaments and no favorite
     * set.
     */
    public static void buildTournamentRegularListView(final MainActivity mainActivity, final List<Tournament> tournaments) {
        if (mainActivity.listViewTournamentRegular == null || tournaments == null) {
            return;
        }

        // The regular adapter is built from the REGULAR subset only.
        itemTournamentRegularAdapter = new ItemJABTournamentRegularAdapter(mainActivity, R.layout.tournamentregularitem, filterTournaments(tournaments, Tournament.Type.REGULAR));

        mainActivity.listViewTournamentRegular.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Tournament t = (Tournament) mainActivity.listViewTournamentRegular.getItemAtPosition(position);
                Animation animIn = AnimationUtils.loadAnimation(mainActivity, R.anim.push_left_out);
                animIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mainActivity.layoutTournamentDescription.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainActivity.layoutItems.setVisibility(View.INVISIBLE);
                        mainActivity.layoutGoogleMap.setVisibility(View.INVISIBLE);
                        mainActivity.layoutTournamentAdd.setVisibility(View.INVISIBLE);
                    }
                });
                // on ouvre le tournament dans la vue de description
                openTournamentActivity(mainActivity, t);

                // on notifie que c'est depuis la liste
                mainActivity.fromListViewTournament = true;

                mainActivity.layoutItems.startAnimation(animIn);
            }
        });

        mainActivity.listViewTournamentRegular.setAdapter(itemTournamentRegularAdapter);

        // no items add dummy
        addNoTournamentView(mainActivity, mainActivity.listViewTournamentRegular);
    }

    /**
     * Puts the "no tournament" view once in the list's parent, as the list's empty view: the list
     * shows it while its own list is empty.
     */
    private static void addNoTournamentView(MainActivity mainActivity, ListView listView) {
        // The empty-view check makes repeated list builds reuse the first placeholder instead of
        // adding another one to the parent on every refresh.
        if (listView.getEmptyView() == null) {
            ViewGroup parent = (ViewGroup) listView.getParent();
            // The view is inflated with attachToRoot false and then added explicitly. This way the
            // parent supplies its layout parameters and the reference is kept for setEmptyView.
            View noTournamentView = mainActivity.getLayoutInflater().inflate(R.layout.no_tournament, parent, false);
            parent.addView(noTournamentView);
            listView.setEmptyView(noTournamentView);
        }
    }

    /**
     * Builds a new list of the tournaments whose type equals filterOn, keeping their order and
     * leaving the input list unchanged.
     */
    private static List<Tournament> filterTournaments(List<Tournament> tournaments, Tournament.Type filterOn) {
		/* filtrage des tournois */
        List<Tournament> tournamentsFiltered = new ArrayList<Tournament>();

        for (Tournament tournament : tournaments) {
            if (tournament.getType().equals(filterOn)) {
                tournamentsFiltered.add(tournament);
            }
        }
        return tournamentsFiltered;
    }

    /**
     * Show tournament item
     *
     * @param mainActivity
     */
    public static void showTournamentItem(final MainActivity mainActivity) {
        // Fades the list layout in and, at the end, makes it the only visible panel of the four.
        Animation animIn = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in);
        animIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainActivity.layoutItems.setVisibility(View.VISIBLE);
                mainActivity.layoutGoogleMap.setVisibility(View.INVISIBLE);
                mainActivity.layoutTournamentAdd.setVisibility(View.INVISIBLE);
                mainActivity.layoutTournamentDescription.setVisibility(View.INVISIBLE);
            }
        });
        mainActivity.layoutItems.startAnimation(animIn);
    }

    /**
     * Toggle tournament favorite
     */
    public static boolean changeTournamentFavorite(final MainActivity mainActivity, final Tournament t) {
        // Returns the new state: true when the tournament has just become a favorite, false when
        // it was removed. The in-memory set is changed before the database, so an SQL failure is
        // only logged and the two can differ.
        boolean inDb = itemTournamentPunctualAdapter.getTournamentFavorites().contains(t.getId());
        if (inDb) {
            itemTournamentPunctualAdapter.getTournamentFavorites().remove(t.getId());
            try {
                mainActivity.databaseHelper.getTournamentFavoriteDao().deleteById(t.getId());
            } catch (SQLException e) {
                Log.e(TAG, "changeTournamentFavorite", e);
            }
            return false;
        } else {
            itemTournamentPunctualAdapter.getTournamentFavorites().add(t.getId());
            try {

                // A favorite stores the name plus either the start day or the weekday, matching
                // the two kinds of "when" shown in the detail panel.
                TournamentFavorite tf = new TournamentFavorite(t.getId()).setName(t.getName());

                if (t.getType() == Tournament.Type.PUNCTUAL) {
                    final LocalDate ld = new LocalDate(t.getWhenStart());
                    // LocalDate.toDate gives midnight of the start day in the default zone. For
                    // example, a start at 15:30 is stored as the millis of that day's 00:00.
                    tf.setWhen(ld.toDate().getTime());
                } else {
                    tf.setDay(t.getDay());
                }

                // createOrUpdate overwrites any existing row with the same id instead of failing
                // on a duplicate.
                mainActivity.databaseHelper.getTournamentFavoriteDao().createOrUpdate(tf);
            } catch (SQLException e) {
                Log.e(TAG, "changeTournamentFavorite", e);
            }
            return true;
        }
    }

    public static void showAddTournament(final MainActivity mainActivity) {
        // The add panel is set visible only when the fade-in ends.
        final Animation animIn = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in);

        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainActivity.layoutTournamentAdd.setVisibility(View.VISIBLE);
            }
        });
        mainActivity.layoutTournamentAdd.startAnimation(animIn);

    }

    public static void hideAddTournament(final MainActivity mainActivity) {
        // The add panel is set invisible only after the fade-out ends, so it stays on screen while
        // fading.
        final Animation animOut = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainActivity.layoutTournamentAdd.setVisibility(View.INVISIBLE);
            }
        });

        mainActivity.layoutTournamentAdd.startAnimation(animOut);
    }
}
