package com.qualevel.android.activity.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.helper.TabJABHelper;
import com.qualevel.android.model.Tournament;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tournament punctual item list adapter for the JAB fragment 
 * @see ArrayAdapter
 */
public class ItemJABTournamentPunctualAdapter extends ArrayAdapter<Tournament> implements Comparable<ItemJABTournamentPunctualAdapter> {
	
	private final static String TAG = ItemJABTournamentPunctualAdapter.class.getName();
	/**
	 * The set is held by reference, so changes made by the caller show on the next getView.
	 */
	private Set<Long> tournamentFavorites;
	private int layoutResourceId;
	private MainActivity mainActivity;

	/**
	 * Punctual constructor
	 * @param context -> MainActivity running.
	 * @param layoutResourceId -> Layout to inflater where to show a item
	 * @param objects -> List of tournament objets
	 * @param tournamentFavorites -> List of tournament objects detected as favorites
	 */
	public ItemJABTournamentPunctualAdapter(MainActivity context,
			int layoutResourceId, List<Tournament> objects, Set<Long> tournamentFavorites) {
		super(context, layoutResourceId, objects);
		this.tournamentFavorites = tournamentFavorites;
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
        	// Inflates only when no recycled row is given; a recycled row keeps its old listener
        	// and image until they are reset below.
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
        	final ImageView imgViewTournamentStar = (ImageView) row.findViewById(R.id.imageViewStar);

        	// tournament´s name
        	txtTournamentName.setText(tournament.getName());
        	
        	// tournament´s price
        	txtTournamentPrice.setText(tournament.getPrice());
        	
        	// tournament´s distance
        	if (tournament.getDistanceBetween() == null) {
        		txtTournamentDistance.setText("? "+getContext().getResources().getString(R.string.jab_distances_measure));
        	} else {
        		txtTournamentDistance.setText(tournament.getDistanceBetween() + " "+getContext().getResources().getString(R.string.jab_distances_measure));        		
        	}
        	
        	// tournament´s date
        	if (tournament.getDaysBetween() == null) {
        		txtTournamentDate.setText("? "+row.getResources().getString(R.string.jab_days));
        	} else {
        		txtTournamentDate.setText(tournament.getDaysBetween() + " "+row.getResources().getString(R.string.jab_days));
        	}
        	
        	
        	// if the tournament item is favorite, it´s draw on star, off otherwise.
        	if (tournamentFavorites.contains(tournament.getId())) { imgViewTournamentStar.setImageResource(R.drawable.staron); 
        	} else { imgViewTournamentStar.setImageResource(R.drawable.staroff); }       	

        	
        	// Listener for the favorite star
        	imgViewTournamentStar.setOnClickListener(new View.OnClickListener() {
        	    @Override
        	    public void onClick(View v) {
        	    	// parent of the parent is the item´s row
        	    	View viewParent = (View) v.getParent().getParent();
        	    	// each row has its tournament´s id as a tag
        	    	Long tId = (Long) viewParent.getTag();
        	    	try {
        	    		// With no database helper, a click does nothing.
        	    		if ( mainActivity.databaseHelper != null) {
        	    			// get the tournament from the created bd using the id and Dao functions
        	    			Tournament t = mainActivity.databaseHelper.getTournamentDao().queryForId(tId);
        	    			// toggle the tournament favorite status
        	    			boolean status = TabJABHelper.changeTournamentFavorite(mainActivity, t);
        	    			// if the tournament is favorite now, draw on the star
            	    		if ( status ) ((ImageView)v).setImageResource(R.drawable.staron);
            	    		// else, draw off the star
            	    		else ((ImageView)v).setImageResource(R.drawable.staroff);
        	    		}
        	    		
        	    	} catch (Exception e) {
        	    		Log.e(TAG, "onClick", e);
        	    	}
        	    }
        	});
        }        

		return row;
	}

	/**
	 * Getter for objects with tournament favorites
	 * @return -> Set of tournament´s ids that are favorites
	 */
	public Set<Long> getTournamentFavorites() {
		return this.tournamentFavorites;
	}

	/**
	 * Compares the tournaments of two adapters.
	 * @param other -> Adapter to compare.
	 * @return 0 if two adapters contains the same data, -1 otherwise.
	 */
	@Override
	public int compareTo(ItemJABTournamentPunctualAdapter other) {
		
		// Same count and every id of the other adapter found here gives 0; any difference gives
		// -1. The order of items is ignored, and -1 says nothing about ordering.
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
