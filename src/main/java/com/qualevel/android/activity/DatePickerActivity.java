/*
 * Lets the user pick either one day or a span of days between today and one year ahead,
 * preselecting any dates passed in. Incoming extras are datestart and dateend in milliseconds,
 * with 0 meaning absent, plus ispunctual, whose true value switches the calendar to range mode. On
 * done, the chosen start, the end for a multi-day choice, and a localized label built with
 * MessageFormat are returned as an OK result. Tapping done with nothing selected leaves the screen
 * open.
 */
package com.qualevel.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.qualevel.android.R;
import com.squareup.timessquare.CalendarPickerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DatePickerActivity extends Activity {
	private static final String TAG = DatePickerActivity.class.getName();
	private CalendarPickerView calendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datepicker);

		final Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);

		final Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);

		this.calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
		
		// A default of 0 stands for no value, and the preselection checks below rely on that.
		final long dateStart = getIntent().getLongExtra("datestart", 0);
		final long dateEnd =  getIntent().getLongExtra("dateend", 0);
		
		final CalendarPickerView.SelectionMode mode;
		// True selects RANGE mode; a missing or false extra selects SINGLE mode.
		if (getIntent().getBooleanExtra("ispunctual", false)) {
			mode = CalendarPickerView.SelectionMode.RANGE;
		} else {
			mode= CalendarPickerView.SelectionMode.SINGLE;
		}
		
		// Selectable days run from now to the same moment next year, with today highlighted.
		final CalendarPickerView.FluentInitializer f = calendar
		.init(new Date(), nextYear.getTime())
		.withHighlightedDate(new Date())
		.inMode(mode);
		
		
		// A start with no end preselects one day; an end with no start, or a start before today
		// that the calendar can no longer show, preselects nothing.
		final long today = new DateTime().withTimeAtStartOfDay().getMillis();
		// Compared with midnight rather than now, so a start stored as today's midnight still
		// passes the check even though it is earlier than new Date().
		if (dateStart >= today && dateEnd == 0) {
			f.withSelectedDate(new Date(dateStart));
		} else if (dateStart >= today && dateEnd != 0) {
			final List<Date> dates = new ArrayList<Date>();
			dates.add(new Date(dateStart));
			dates.add(new Date(dateEnd));
			f.withSelectedDates(dates);
				
		}
		
		findViewById(R.id.done_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Intent returnIntent = new Intent();
						
						String toReturn = "";
						// An empty selection skips everything, so no result is set and the
						// activity does not finish.
						if (calendar.getSelectedDates().size() > 0) {
							if (calendar.getSelectedDates().size() == 1) {
								String toFormat = getResources().getString(
										R.string.jab_tournament_prefix_one);
								// Style "L-" prints the long date form with no time part, in the
								// device locale.
								String date = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(calendar.getSelectedDates().get(0)));
								toReturn += MessageFormat.format(
										toFormat,
										date);
								
								returnIntent.putExtra("datestart",calendar.getSelectedDates().get(0).getTime());
							} else {
								String toFormat = getResources().getString(
										R.string.jab_tournament_prefix_fromto);
								String from = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(calendar.getSelectedDates().get(0)));
								// The first and last selected entries become the two ends of the
								// label and of the returned range.
								String to = DateTimeFormat.forStyle("L-").withLocale(Locale.getDefault()).print(new DateTime(calendar.getSelectedDates().get(calendar.getSelectedDates().size()-1)));
								toReturn += MessageFormat.format(
										toFormat,
										from, to);
								returnIntent.putExtra("datestart",calendar.getSelectedDates().get(0).getTime());
								// dateend is only written here, so a caller reading it with
								// default 0 can tell a single day from a range.
								returnIntent.putExtra("dateend",calendar.getSelectedDates().get(calendar.getSelectedDates().size()-1).getTime());
								
							}
							returnIntent.putExtra("result", toReturn);
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
						}						
					}
				});
	}
	
	/**
	 * Opens the Flurry session that onStop closes.
	 */
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
}
