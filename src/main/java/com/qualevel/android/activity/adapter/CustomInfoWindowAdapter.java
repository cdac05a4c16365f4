/*
 * Fills a map info window with a tournament's details. getInfoContents looks the tapped marker up
 * in TabJABHelper.markers and writes the name, distance, day text and price into one view that the
 * constructor inflates once. getInfoWindow returns null, so the map keeps its default frame around
 * those contents.
 */
package com.qualevel.android.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.qualevel.android.R;
import com.qualevel.android.activity.helper.TabJABHelper;
import com.qualevel.android.model.Tournament;

/**
 * InfoWindow where to show the details of a Tournament.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One view is shared by every marker, and each call overwrites all four texts.
		 */
		private final View mymarkerview;
 
		/**
		 * Custom Adapter for the InfoWindow for a Tournament
		 * @param layoutInflater -> Inflater of a xml Layout where the info win will be.
		 */
		public CustomInfoWindowAdapter(LayoutInflater layoutInflater){
			this.mymarkerview = layoutInflater.inflate(R.layout.tournament_infowindow,null);	
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			Tournament t;
			// Returning null here makes the map fall back to its default contents.
			if (TabJABHelper.markers != null) {
				t = TabJABHelper.markers.get(marker);
				TextView tvTitle = ((TextView)mymarkerview.findViewById(R.id.iw_title));
			
				tvTitle.setText(t.getName());
				
				TextView tvDistance = ((TextView)mymarkerview.findViewById(R.id.iw_distance));
				// An unknown distance shows as "? " followed by the unit.
				if (t.getDistanceBetween() == null) {
					tvDistance.setText("? "+mymarkerview.getResources().getString(R.string.jab_distance_measure));
				} else {
                    tvDistance.setText(t.getDistanceBetween() + " "
                            + mymarkerview.getResources().getString(R.string.jab_distance_measure));
				}
				
				TextView tvDays = ((TextView)mymarkerview.findViewById(R.id.iw_days));
				// Punctual tournaments show days remaining; others show a weekday name, with
				// getDay() read as 1-based, so 1 picks days[0].
				if (t.getType().equals(Tournament.Type.PUNCTUAL)) {
					if (t.getDaysBetween() == null) {
						tvDays.setText("? "+mymarkerview.getResources().getString(R.string.jab_day_abbr));
					} else {
                        tvDays.setText(t.getDaysBetween() + " "
                                + mymarkerview.getResources().getString(R.string.jab_day_abbr));
					}
				} else {
					String[] days = mymarkerview.getResources().getStringArray(R.array.days_name);
					tvDays.setText(days[t.getDay()-1]);
				}
				TextView tvPrice = ((TextView)mymarkerview.findViewById(R.id.iw_price));
				tvPrice.setText(t.getPrice());
			} else {
				return null;
			}

			return mymarkerview;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}
