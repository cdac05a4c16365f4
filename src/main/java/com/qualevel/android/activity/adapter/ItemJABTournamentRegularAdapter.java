package com.qualevel.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.model.Tournament;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tournament regular item list adapter for the JAB fragment 
 * @see ArrayAdapter
 */
public class ItemJABTournamentRegularAdapter extends ArrayAdapter<Tournament> implements Comparable<ItemJABTournamentRegularAdapter> {
	
	private final static String TAG = ItemJABTournamentRegularAdapter.class.getName();
	private int layoutResourceId;
	private MainActivity mainActivity;
	
	/**
	 * Regular constructor
	 * @param context -> MainActivity running.
	 * @param layoutResourceId-> Layout to inflater where to show a item
	 * @param objects -> List of tournament objets
	 */	
	public ItemJABTournamentRegularAdapter(MainActivity context,
			int layoutResourceId, List<Tournament> objects) {
		
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		this.mainActivity = context;
	}

	/**
	 * Inflates the item´s xml and load all views with the data for each one
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// inflate the layout
        if (row == null) { 
        	LayoutInflater inflater = ((LayoutInflater) mainActivity .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResourceId, parent, false);
        }
		
        // object item based on the position
        final Tournament tournament = getItem(position);
        
        // tournament´s id as tag of the row
        row.setTag(tournament.getId());
        
        // get the TextView and fill them with the tournament´s data
        if (tournament != null) {
        	TextView txtTournamentName = (TextView) row.findViewById(R.id.txtTournamentName);
        	TextView txtTournamentPrice = (TextView) row.findViewById(R.id.txtTournamentPrice);
        	TextView txtTournamentDistance = (TextView) row.findViewById(R.id.txtTournamentDistance);
        	TextView txtTournamentDate = (TextView) row.findViewById(R.id.txtTournamentDate);
        	
        	// tournament´s name
        	txtTournamentName.setText(tournament.getName());
        	
        	// tournament´s price
        	txtTournamentPrice.setText(tournament.getPrice());
        	
        	// tournament´s distance
        	if (tournament.getDistanceBetween() == null) {
        		txtTournamentDistance.setText("? "+getContext().getResources().getString(R.string.jab_distances_measure));
        	} else {        		
                txtTournamentDistance.setText(tournament.getDistanceBetween() + " "
                        + getContext().getResources().getString(R.string.jab_distances_measure));
        	}
        	
        	// tournament´s date
			String[] days = mainActivity.getResources().getStringArray(R.array.days_name);
        	txtTournamentDate.setText(days[tournament.getDay()-1]);
        	
        }
               
		return row;
	}

	/**
	 * Compares the tournaments of two adapters. 
	 * @param other -> Adapter to compare.
	 * @return 0 if two adapters contains the same data, -1 otherwise.
	 */
	@Override
	public int compareTo(ItemJABTournamentRegularAdapter other) {
		
		// Same count and every id of the other adapter found here gives 0; any difference gives
		// -1. The order of items is ignored.
		if ( other.getCount() == this.getCount() ) {
			// Creates set of ids
			Set<Long> ids = new HashSet<Long>();
			for (int i=0; i<this.getCount(); i++) {
				Tournament tournament = this.getItem(i);
				ids.add(tournament.getId());
			}
			
			for (int i=0; i<other.getCount(); i++) {
				Tournament tournament = other.getItem(i);
				if (!ids.contains(tournament.getId()))
					return -1;
			}
			return 0;
		} 
		
		return -1;
	}	
}
