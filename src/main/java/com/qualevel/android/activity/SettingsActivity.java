/*
 * Builds a settings screen whose toggles, range sliders and four exclusive buttons mirror keys in
 * the shared preferences returned by Tools.getSharedPreferences. onCreate reads each key, using
 * defaults when a key is absent, and sets text colours, toggle images and slider states to match.
 * Click handlers and slider listeners then update the views and commit the changed keys at once. A
 * master key, "set_notif", gates the sound, hour, video and tournament switches: they change
 * nothing while it is false, and turning it off first turns those four off. The "all" toggle acts
 * only while "set_notif_tournament" is true, and the distance slider is disabled while tournament
 * notifications are off or "all" is on.
 */
package com.qualevel.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.qualevel.android.R;
import com.qualevel.android.tools.RangeSeekBar;
import com.qualevel.android.tools.Tools;

import java.text.MessageFormat;

public class SettingsActivity extends Activity {
	
	// Notifications des nouveaux articles
	private TextView textNotificationNews;
	/**
	 * Image showing notifon or notifoff for the "set_notif" master key; the video toggle uses the
	 * same two drawables.
	 */
	private ImageView toggleNotificationNews;
	
	// Notifications des tournois
	private TextView textNotificationTournament;
	/**
	 * Shows notifon or notifoff for "set_notif_tournament".
	 */
	private ImageView toggleNotificationTournament;
	/**
	 * Greyed together with the distance text whenever the distance slider is disabled.
	 */
	private TextView txtViewNotificationTournamentDescription;
	
	/**
	 * Label of the "all" toggle; it is enabled and coloured only while tournament notifications
	 * are on.
	 */
	private TextView textViewAllTournament;
	/**
	 * Shows locationon or locationoff for "set_notif_tourn_all"; onTournamentAll flips it.
	 */
	private ImageView toggleAllTournament;
	
	/**
	 * Holder that receives rangeSeekBarTournament through addView in onCreate.
	 */
	private LinearLayout seekBarTournament;
	/**
	 * Distance slider from 0 to 200 whose minimum is set to 0 and blocked; only its maximum is
	 * stored, under "set_notif_tourn_dist".
	 */
	private RangeSeekBar<Integer> rangeSeekBarTournament;
	/**
	 * Shows the tournament distance text, built from settings_tournament_fromto and the slider
	 * maximum.
	 */
	private TextView textViewDistance;
	
	// Plage horaire de notification des articles
	private TextView textNotificationHour;
	/**
	 * Shows houron or houroff for "set_notif_hour".
	 */
	private ImageView toggleNotificationHour;
	
	/**
	 * Holder that receives rangeSeekBarNotifHour through addView.
	 */
	private LinearLayout seekBarNotifHour;
	/**
	 * Hour slider over 0 to 23 whose two thumbs are stored as "set_notif_hour_min" and
	 * "set_notif_hour_max".
	 */
	private RangeSeekBar<Integer> rangeSeekBarNotifHour;
	/**
	 * Greyed with the title and the hour label whenever the hour window is switched off.
	 */
	private TextView txtViewNotificationDescription;
	/**
	 * Holds the formatted hour window rather than a fixed title; each hour slider change rewrites
	 * it.
	 */
	private TextView txtViewNotificationTitle;
	
	/**
	 * Filled with the package versionName at the end of onCreate.
	 */
	private TextView txtViewVersion;
	
	// Préférences des vidéos
	private TextView textViewNotificationVideo;
	/**
	 * Shows notifon or notifoff for "set_notif_video".
	 */
	private ImageView toggleNotificationVideo;
	
	/**
	 * Label and image for "set_notif_sound", which use the notifsoundon and notifsoundoff
	 * drawables.
	 */
	private TextView textViewNotificationSound;
	private ImageView toggleNotificationSound;
	
	/**
	 * Four buttons acting as one exclusive choice, stored as 1 to 4 under "set_replay_billiard";
	 * every path in this class checks exactly one of them.
	 */
	private ToggleButton toggleBilliard1;
	private ToggleButton toggleBilliard2;
	private ToggleButton toggleBilliard3;
	private ToggleButton toggleBilliard4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, which only find views inside
		// it.
		setContentView(R.layout.activity_settings);
		
		textViewAllTournament = (TextView) findViewById(R.id.textViewAllTournament);
		toggleAllTournament = (ImageView) findViewById(R.id.toggleAllTournament);
		
		toggleNotificationTournament = (ImageView) findViewById(R.id.toggleNotificationTournament);
		toggleNotificationNews = (ImageView) findViewById(R.id.toggleNotificationNews);
		textNotificationNews = (TextView) findViewById(R.id.textViewNotificationNews);
		
		toggleNotificationVideo = (ImageView) findViewById(R.id.toogleNotificationVideo);
		textViewNotificationVideo = (TextView) findViewById(R.id.textViewNotificationVideo);
		
		textViewNotificationSound = (TextView) findViewById(R.id.textViewNotificationSound);
		toggleNotificationSound = (ImageView) findViewById(R.id.toggleNotificationSound);
		
		textNotificationTournament = (TextView) findViewById(R.id.textViewNotificationTournament);
		textViewDistance = (TextView) findViewById(R.id.textViewDistance);
		
		toggleNotificationHour = (ImageView) findViewById(R.id.toggleNotificationHour);
		textNotificationHour = (TextView) findViewById(R.id.textViewNotificationHour);
		
		seekBarNotifHour = (LinearLayout) findViewById(R.id.seekBarNotifHour);
		seekBarTournament = (LinearLayout) findViewById(R.id.seekBarTournament);
		txtViewNotificationTitle = (TextView) findViewById(R.id.textViewNotificationTitle);
		txtViewNotificationDescription = (TextView) findViewById(R.id.textViewNotificationDescription);
		txtViewNotificationTournamentDescription = (TextView) findViewById(R.id.textViewNotificationTournamentDescription);
		
		txtViewVersion = (TextView) findViewById(R.id.textViewVersion);
		
		toggleBilliard1 = (ToggleButton) findViewById(R.id.toggleBilliard1);
		toggleBilliard2 = (ToggleButton) findViewById(R.id.toggleBilliard2);
		toggleBilliard3 = (ToggleButton) findViewById(R.id.toggleBilliard3);
		toggleBilliard4 = (ToggleButton) findViewById(R.id.toggleBilliard4);
		
		// prefs
		SharedPreferences sp = Tools.getSharedPreferences(this);
		
		// Defaults to 1 when the key is absent; any stored value other than 1, 2 or 3, such as 0
		// or 7, falls to the last branch and checks button 4.
		int imgIdx = sp.getInt("set_replay_billiard", 1);
		
		if (imgIdx == 1){
			toggleBilliard1.setChecked(true);
			toggleBilliard2.setChecked(false);
			toggleBilliard3.setChecked(false);
			toggleBilliard4.setChecked(false);
		} else if (imgIdx == 2){
			toggleBilliard1.setChecked(false);
			toggleBilliard2.setChecked(true);
			toggleBilliard3.setChecked(false);
			toggleBilliard4.setChecked(false);
		} else if (imgIdx == 3){
			toggleBilliard1.setChecked(false);
			toggleBilliard2.setChecked(false);
			toggleBilliard3.setChecked(true);
			toggleBilliard4.setChecked(false);
		} else {
			toggleBilliard1.setChecked(false);
			toggleBilliard2.setChecked(false);
			toggleBilliard3.setChecked(false);
			toggleBilliard4.setChecked(true);
		}
		
		// The bounds 0 and 200 are fixed; the stored distance is applied only as the selected
		// maximum.
		rangeSeekBarTournament = new RangeSeekBar<Integer>(0, 200, this);
		rangeSeekBarTournament.setSelectedMinValue(0);
		// An absent key gives 50, the same value the reset paths below write.
		rangeSeekBarTournament.setSelectedMaxValue(sp.getInt("set_notif_tourn_dist", 50));
		rangeSeekBarTournament.setBlockMin(true);
		rangeSeekBarTournament.setNotifyWhileDragging(true);
		// Set once here so the text is right before any drag; with the default, the single
		// argument passed to MessageFormat is 50.
		String s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
        textViewDistance.setText(s);
		
		rangeSeekBarTournament.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            	// Reads the maximum back from the bar, while the value saved below is the maxValue
            	// argument.
            	String s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
                textViewDistance.setText(s);
                
				SharedPreferences sp = Tools.getSharedPreferences(SettingsActivity.this);
    			SharedPreferences.Editor editor = sp.edit();

    			// Only the maximum is stored; the minimum stays at 0 and is never saved. A drag to
    			// 120 commits 120.
    			editor.putInt("set_notif_tourn_dist", maxValue);
    			
    			// commit writes synchronously, so the value is stored before this callback
    			// returns.
    			editor.commit();
            }
        });
		
		// The bar exists only in code, so it appears on screen only once added to this holder.
		seekBarTournament.addView(rangeSeekBarTournament);
		
		// plage horaire de notification
		rangeSeekBarNotifHour = new RangeSeekBar<Integer>(0, 23, this);
		// The slider spans 0 to 23, one step per hour; absent keys give a window of 8 to 20.
		rangeSeekBarNotifHour.setSelectedMinValue(sp.getInt("set_notif_hour_min", 8));
		rangeSeekBarNotifHour.setSelectedMaxValue(sp.getInt("set_notif_hour_max", 20));
		rangeSeekBarNotifHour.setNotifyWhileDragging(true);
		// Two arguments go to the pattern, the lower and upper hour: 8 and 20 with the defaults.
		s = MessageFormat.format(getResources().getString(R.string.settings_notifications_fromto), rangeSeekBarNotifHour.getSelectedMinValue(), rangeSeekBarNotifHour.getSelectedMaxValue());
        txtViewNotificationTitle.setText(s);
		
        rangeSeekBarNotifHour.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// Unlike the tournament listener, this one formats from its own arguments.
				String s = MessageFormat.format(getResources().getString(R.string.settings_notifications_fromto), minValue, maxValue);
                txtViewNotificationTitle.setText(s);
                
				SharedPreferences sp = Tools.getSharedPreferences(SettingsActivity.this);
    			SharedPreferences.Editor editor = sp.edit();

    			// Both ends go through one editor and one commit, so they are stored together; a
    			// drag to 6–22 stores 6 and 22.
    			editor.putInt("set_notif_hour_min", minValue);
    			editor.putInt("set_notif_hour_max", maxValue);
    			
    			editor.commit();
            }
        });
		
		seekBarNotifHour.addView(rangeSeekBarNotifHour);
		
		// Master key, off when absent. Only the news row is painted here; the dependent rows read
		// their own keys below.
		if (sp.getBoolean("set_notif", false)) {
			textNotificationNews.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationNews.setImageResource(R.drawable.notifon);
		} else {
			textNotificationNews.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationNews.setImageResource(R.drawable.notifoff);
		}

		// Kept in a local because the "all" block below tests it again.
		boolean notifTournament = sp.getBoolean("set_notif_tournament", false);
		
		if (notifTournament) {
			textNotificationTournament.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationTournament.setImageResource(R.drawable.notifon);
			
			txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.selected));
			textViewDistance.setTextColor(getResources().getColor(R.color.selected));
			rangeSeekBarTournament.setEnabled(true);
			
			textViewAllTournament.setEnabled(true);
			toggleAllTournament.setEnabled(true);
			textViewAllTournament.setTextColor(getResources().getColor(R.color.selected));
		} else {
			textNotificationTournament.setTextColor(getResources().getColor(R.color.unselected));
			
			txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationTournament.setImageResource(R.drawable.notifoff);
			textViewDistance.setTextColor(getResources().getColor(R.color.unselected));
			rangeSeekBarTournament.setEnabled(false);
			// With tournament notifications off, the slider shows 50 whatever distance is stored;
			// this line writes no preference itself.
			rangeSeekBarTournament.setSelectedMaxValue(50);
			s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
	        textViewDistance.setText(s);
			
			textViewAllTournament.setEnabled(false);
			toggleAllTournament.setEnabled(false);
			textViewAllTournament.setTextColor(getResources().getColor(R.color.unselected));
			// Sets the off image; the "all" block below still sets locationon if
			// "set_notif_tourn_all" is true.
			toggleAllTournament.setImageResource(R.drawable.locationoff);
		}
		
		// This block runs after the tournament block. When "all" is off and tournament
		// notifications are on, it enables the distance slider and reloads the saved distance;
		// with them off, the slider stays as the tournament block left it.
		boolean tournAllDetail = sp.getBoolean("set_notif_tourn_all", false);
		
		// A true "all" flag wins over the tournament block: the slider is disabled and greyed even
		// if that block has just enabled it.
		if(tournAllDetail){
			toggleAllTournament.setImageResource(R.drawable.locationon);
			rangeSeekBarTournament.setEnabled(false);
			textViewDistance.setTextColor(getResources().getColor(R.color.unselected));
			txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.unselected));
		} else if (notifTournament) {
			toggleAllTournament.setImageResource(R.drawable.locationoff);
			rangeSeekBarTournament.setEnabled(true);
			textViewDistance.setTextColor(getResources().getColor(R.color.selected));
			txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.selected));
			
			rangeSeekBarTournament.setSelectedMaxValue(sp.getInt("set_notif_tourn_dist", 50));
			s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
			textViewDistance.setText(s);
		}
		
		// Off when absent, which also disables the hour slider, though its stored window was
		// already loaded above.
		boolean notifHour = sp.getBoolean("set_notif_hour", false);
		
		if(notifHour) {
			textNotificationHour.setTextColor(getResources().getColor(R.color.selected));
			txtViewNotificationTitle.setTextColor(getResources().getColor(R.color.selected));
			txtViewNotificationDescription.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationHour.setImageResource(R.drawable.houron);
			rangeSeekBarNotifHour.setEnabled(true);
		} else {
			textNotificationHour.setTextColor(getResources().getColor(R.color.unselected));
			txtViewNotificationTitle.setTextColor(getResources().getColor(R.color.unselected));
			txtViewNotificationDescription.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationHour.setImageResource(R.drawable.houroff);
			rangeSeekBarNotifHour.setEnabled(false);
		}
		
		// The sound and video rows only change colour and image; neither has a slider.
		boolean notifSound = sp.getBoolean("set_notif_sound", false);
		
		if (notifSound) {
			textViewNotificationSound.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationSound.setImageResource(R.drawable.notifsoundon);
		} else {
			textViewNotificationSound.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationSound.setImageResource(R.drawable.notifsoundoff);
		}
		
		boolean notifVideo = sp.getBoolean("set_notif_video", false);
		
		if(notifVideo) {
			textViewNotificationVideo.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationVideo.setImageResource(R.drawable.notifon);
		} else {
			textViewNotificationVideo.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationVideo.setImageResource(R.drawable.notifoff);
		}
		
        PackageInfo pInfo;
		// If the package lookup throws, the exception is ignored and the text keeps whatever the
		// layout gave it.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			txtViewVersion.setText("Version " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	// Methodes
	
	public static void launch(Activity from) {
		// Static entry point for other activities; from must be a running activity, since it both
		// starts this one and sets the transition.
		Intent intent = new Intent(from, SettingsActivity.class);
		from.startActivity(intent);
		// Logs a named Flurry event on each launch, separate from the session opened in onStart.
		FlurryAgent.logEvent("SettingsActivity");
		// Called right after startActivity so Android applies the left-push pair to this start;
		// finish uses the matching right-push pair.
		from.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * The single View parameter fits the signature Android requires of layout onClick handlers;
	 * the argument is unused.
	 */
	public void clickLogo(View _v) {
		finish();
	}
	
	@Override
	public void finish () {
		super.finish();
		// Applied after super.finish, so every exit through finish, clickLogo included, slides out
		// to the right, the reverse of launch.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
	
	/**
	 * Toggles "set_notif_tourn_all" only while tournament notifications are on; otherwise it
	 * returns without touching views or committing.
	 */
	public void onTournamentAll(View v){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		
		if(sp.getBoolean("set_notif_tournament", false)){
			// Inverts the stored flag, so the toggle state comes from preferences, not from the
			// image.
			boolean on = !sp.getBoolean("set_notif_tourn_all", false);
			
			if(on){
				toggleAllTournament.setImageResource(R.drawable.locationon);
				rangeSeekBarTournament.setEnabled(false);
				textViewDistance.setTextColor(getResources().getColor(R.color.unselected));
				txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.unselected));
				// Turning "all" on resets the distance to 50 in both the view and the preferences,
				// so a later turn-off starts from 50, not the earlier distance.
				rangeSeekBarTournament.setSelectedMaxValue(50);
				String s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
		        textViewDistance.setText(s);
		        editor.putInt("set_notif_tourn_dist", 50);
			} else {
				// Turning "all" off re-enables the slider at whatever value it holds; no stored
				// distance is reloaded.
				toggleAllTournament.setImageResource(R.drawable.locationoff);
				rangeSeekBarTournament.setEnabled(true);
				textViewDistance.setTextColor(getResources().getColor(R.color.selected));
				txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.selected));
			}
			
			editor.putBoolean("set_notif_tourn_all", on);
			editor.commit();
		}
	}
	
	/**
	 * Reads the stored master flag and passes its inverse; a tap while the key is absent turns
	 * notifications on.
	 */
	public void onNotificationClick(View _v) {
		SharedPreferences sp = Tools.getSharedPreferences(this);
		boolean on = sp.getBoolean("set_notif", false);
		
		switchNotification(!on);
	}
	
	/**
	 * Same read-and-invert pattern; the switch it calls ignores the tap while the master flag is
	 * off.
	 */
	public void onNotificationSoundClick(View _v) {
		SharedPreferences sp = Tools.getSharedPreferences(this);
		boolean on = sp.getBoolean("set_notif_sound", false);
		
		switchNotificationSound(!on);
	}
	
	/**
	 * Same pattern for the hour window; the stored hours are untouched.
	 */
	public void onNotificationHourClick(View _v) {
		SharedPreferences sp = Tools.getSharedPreferences(this);
		boolean on = sp.getBoolean("set_notif_hour", false);
		
		switchNotificationHour(!on);
	}
	
	/**
	 * Same pattern for video notifications.
	 */
	public void onNotificationVideoClick(View _v) {
		SharedPreferences sp = Tools.getSharedPreferences(this);
		boolean on = sp.getBoolean("set_notif_video", false);
		
		switchNotificationVideo(!on);
	}
	
	/**
	 * Checks only button 1 and stores 1. Re-checking the tapped button matters because a
	 * ToggleButton flips its own state on a click, so a tap on the already-checked button would
	 * otherwise leave none checked.
	 */
	public void onNotificationBilliard1Click(View _v) {
		toggleBilliard1.setChecked(true);
		toggleBilliard2.setChecked(false);
		toggleBilliard3.setChecked(false);
		toggleBilliard4.setChecked(false);
		
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("set_replay_billiard", 1);
		editor.commit();
	}
	
	/**
	 * Same as button 1, storing 2.
	 */
	public void onNotificationBilliard2Click(View _v) {
		toggleBilliard1.setChecked(false);
		toggleBilliard2.setChecked(true);
		toggleBilliard3.setChecked(false);
		toggleBilliard4.setChecked(false);
		
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("set_replay_billiard", 2);
		editor.commit();
	}
	
	/**
	 * Same as button 1, storing 3.
	 */
	public void onNotificationBilliard3Click(View _v) {
		toggleBilliard1.setChecked(false);
		toggleBilliard2.setChecked(false);
		toggleBilliard3.setChecked(true);
		toggleBilliard4.setChecked(false);
		
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("set_replay_billiard", 3);
		editor.commit();
	}
	
	/**
	 * Same as button 1, storing 4.
	 */
	public void onNotificationBilliard4Click(View _v) {
		toggleBilliard1.setChecked(false);
		toggleBilliard2.setChecked(false);
		toggleBilliard3.setChecked(false);
		toggleBilliard4.setChecked(true);
		
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("set_replay_billiard", 4);
		editor.commit();
	}
	
	/**
	 * Read-and-invert for "set_notif_tournament"; nothing happens while the master flag is off.
	 */
	public void onNotificationTournament(View _v) {
		SharedPreferences sp = Tools.getSharedPreferences(this);
		boolean on = sp.getBoolean("set_notif_tournament", false);
		
		switchNotificationTournament(!on);
	}
	
	/**
	 * Master switch. Turning it on only paints the news row and stores true; the four dependent
	 * switches keep their state, for example off after an earlier master off.
	 */
	private void switchNotification(boolean on){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		
		if(on){
			textNotificationNews.setTextColor(getResources().getColor(R.color.selected));
			toggleNotificationNews.setImageResource(R.drawable.notifon);
		} else {
			textNotificationNews.setTextColor(getResources().getColor(R.color.unselected));
			toggleNotificationNews.setImageResource(R.drawable.notifoff);
			
			// These calls must run before the master flag is committed false: each acts only while
			// "set_notif" still reads true, so committing first would leave sound, hour, video and
			// tournament on.
			switchNotificationSound(false);
			switchNotificationHour(false);
			switchNotificationVideo(false);
			switchNotificationTournament(false);
			editor.putBoolean("set_notif", false);
		}
		
		// This editor holds only the "set_notif" change, so its commit does not undo the keys the
		// sub-switches committed through their own editors.
		editor.putBoolean("set_notif", on);
        editor.commit();
	}
	
	private void switchNotificationSound(boolean on){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		// Gate: while the master key is false, the call neither repaints nor stores anything.
		if (sp.getBoolean("set_notif", false)) {
			SharedPreferences.Editor editor = sp.edit();

			if(on){
				textViewNotificationSound.setTextColor(getResources().getColor(R.color.selected));
				toggleNotificationSound.setImageResource(R.drawable.notifsoundon);
			} else {
				textViewNotificationSound.setTextColor(getResources().getColor(R.color.unselected));
				toggleNotificationSound.setImageResource(R.drawable.notifsoundoff);
			}
			
			editor.putBoolean("set_notif_sound", on);
			editor.commit();
		}
	}
	
	/**
	 * Also enables or disables the hour slider; the stored window is kept either way.
	 */
	private void switchNotificationHour(boolean on){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		if (sp.getBoolean("set_notif", false)) {
			SharedPreferences.Editor editor = sp.edit();

			if(on){
				textNotificationHour.setTextColor(getResources().getColor(R.color.selected));
				txtViewNotificationTitle.setTextColor(getResources().getColor(R.color.selected));
				txtViewNotificationDescription.setTextColor(getResources().getColor(R.color.selected));
				toggleNotificationHour.setImageResource(R.drawable.houron);
				rangeSeekBarNotifHour.setEnabled(true);
			} else {
				textNotificationHour.setTextColor(getResources().getColor(R.color.unselected));
				txtViewNotificationTitle.setTextColor(getResources().getColor(R.color.unselected));
				txtViewNotificationDescription.setTextColor(getResources().getColor(R.color.unselected));
				toggleNotificationHour.setImageResource(R.drawable.houroff);
				rangeSeekBarNotifHour.setEnabled(false);
			}
			
			editor.putBoolean("set_notif_hour", on);
			editor.commit();
		}
	}
	
	/**
	 * Same gate as the sound switch; the video row shares the news drawables.
	 */
	private void switchNotificationVideo(boolean on){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		if (sp.getBoolean("set_notif", false)) {
			SharedPreferences.Editor editor = sp.edit();

			if(on){
				textViewNotificationVideo.setTextColor(getResources().getColor(R.color.selected));
				toggleNotificationVideo.setImageResource(R.drawable.notifon);
			} else {
				textViewNotificationVideo.setTextColor(getResources().getColor(R.color.unselected));
				toggleNotificationVideo.setImageResource(R.drawable.notifoff);
			}
			
			editor.putBoolean("set_notif_video", on);
			editor.commit();
		}
	}
	
	/**
	 * Gated by the master key like the other switches, but also drives the whole distance and
	 * "all" section.
	 */
	private void switchNotificationTournament(boolean on){
		SharedPreferences sp = Tools.getSharedPreferences(this);
		if (sp.getBoolean("set_notif", false)) {
			SharedPreferences.Editor editor = sp.edit();

			if(on){
				textNotificationTournament.setTextColor(getResources().getColor(R.color.selected));
				toggleNotificationTournament.setImageResource(R.drawable.notifon);
				
				txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.selected));
				textViewDistance.setTextColor(getResources().getColor(R.color.selected));
				// Turning on enables the slider and the "all" controls but neither reads nor
				// changes "set_notif_tourn_all".
				rangeSeekBarTournament.setEnabled(true);
				
				textViewAllTournament.setEnabled(true);
				toggleAllTournament.setEnabled(true);
				textViewAllTournament.setTextColor(getResources().getColor(R.color.selected));
			} else {
				textNotificationTournament.setTextColor(getResources().getColor(R.color.unselected));
				
				txtViewNotificationTournamentDescription.setTextColor(getResources().getColor(R.color.unselected));
				toggleNotificationTournament.setImageResource(R.drawable.notifoff);
				
				textViewDistance.setTextColor(getResources().getColor(R.color.unselected));
				rangeSeekBarTournament.setEnabled(false);
				// Turning off resets the distance to 50 and "all" to false in both views and
				// preferences, so the next turn-on starts from 50 with the slider free.
				rangeSeekBarTournament.setSelectedMaxValue(50);
				String s = MessageFormat.format(getResources().getString(R.string.settings_tournament_fromto), rangeSeekBarTournament.getSelectedMaxValue());
		        textViewDistance.setText(s);
				
				textViewAllTournament.setEnabled(false);
				toggleAllTournament.setEnabled(false);
				textViewAllTournament.setTextColor(getResources().getColor(R.color.unselected));
				toggleAllTournament.setImageResource(R.drawable.locationoff);
				
				editor.putBoolean("set_notif_tourn_all", false);
				editor.putInt("set_notif_tourn_dist", 50);
			}
			
			editor.putBoolean("set_notif_tournament", on);
			editor.commit();
		}
	}
	
	// Flurry session tracking
    @Override 
    protected void onStart() 
    { 
      super.onStart(); 
      
      // The session key comes from a string resource; each session opened here is closed in
      // onStop.
      FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key)); 
	}	 

    @Override 
    protected void onStop() 
    { 
      super.onStop(); 
 
      // Closes the session after super.onStop, mirroring the order used in onStart.
      FlurryAgent.onEndSession(this); 
	}
}
