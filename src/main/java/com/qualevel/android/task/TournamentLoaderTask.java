/*
 * Fetches the tournament list for the JAB tab from a fixed web service, sending an Authorization
 * header taken from a string resource. The result goes to TabJABHelper, which stores it and lays
 * it out. The activity's tournamentsJABLoaded flag is cleared when the fetch starts and set again
 * only if the activity is still usable when results arrive. The task registers with
 * MainActivityHelper on start; stop() unregisters it, ends both swipe spinners and clears running.
 */
package com.qualevel.android.task;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.qualevel.android.R;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.helper.MainActivityHelper;
import com.qualevel.android.activity.helper.TabJABHelper;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.tools.JSonTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Requests the tournaments for the JAB tab.
 *
 */
public class TournamentLoaderTask extends AsyncTask< Void, Integer, List<Tournament> > {
	
	private static final String TAG = TournamentLoaderTask.class.getName();
	private MainActivity mainActivity;
	private SwipeRefreshLayout swipeRefreshLayoutPunctual;
	private SwipeRefreshLayout swipeRefreshLayoutRegular;
	private String urlToLoad;
	private boolean running = true;

	public TournamentLoaderTask(MainActivity mainActivity, SwipeRefreshLayout swipeRefreshLayoutPunctual, SwipeRefreshLayout swipeRefreshLayoutRegular, String urlToLoad) {
		this.mainActivity = mainActivity ;
		this.swipeRefreshLayoutPunctual = swipeRefreshLayoutPunctual;
		this.swipeRefreshLayoutRegular = swipeRefreshLayoutRegular;
		this.urlToLoad = urlToLoad;
	}
	
	@Override
    protected List<Tournament> doInBackground(Void... nothing) {
     	Thread.currentThread().setName("TournamentLoaderTask");
        // Load the tournaments from the web service
    	MainActivityHelper.addRefreshTask(mainActivity);
        // Stays null when the reader is null or an exception is thrown; onPostExecute then passes
        // null to both TabJABHelper calls.
        List<Tournament> result = null;
        // Set from the background thread so the tab reads as not loaded until onPostExecute marks
        // it loaded.
        mainActivity.tournamentsJABLoaded = false;
        try {
        	List<Header> headers = new ArrayList<Header>();
        	headers.add(new BasicHeader("Authorization", mainActivity.getString(R.string.post_authorization_header)));
        	JsonReader reader = JSonTools.getJSonReader("https://api.sample-host.example/tournaments", headers);
        	if (reader!=null) {
        		result = JSonTools.readTournaments(reader);
	        }
        } catch (Exception e) {
			Log.e(TAG, "doInBackground", e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<Tournament> result) {
        super.onPostExecute(result);
        try {
        	// Storing and layout are skipped if the activity is finishing or its punctual list
        	// view does not exist yet; tournamentsJABLoaded then stays false.
        	if (!mainActivity.isFinishing() &&
	        		mainActivity.listViewTournamentPunctual != null) {
        		mainActivity.tournamentsJABLoaded = true;
                // Add result to database and populate tournament lists for JAB-JAB
     			TabJABHelper.updateTournamentDB(mainActivity, result);
        		TabJABHelper.updateTournamentLayout(mainActivity, result);
        	}
        } finally {
        	// In finally so the spinners stop and the task unregisters even if a helper throws.
        	stop();
        }
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	// A cancelled task never reaches onPostExecute, so cleanup runs here.
    	stop();
    }
    
    private void stop() {
    	MainActivityHelper.removeRefreshTask(mainActivity);
    	// Either layout may be null; each spinner is stopped only when its layout is present.
    	if (swipeRefreshLayoutPunctual != null) {
    		mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayoutPunctual.setRefreshing(false);
				}
	    	});
    	}
    	if (swipeRefreshLayoutRegular != null) {
	    	mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayoutRegular.setRefreshing(false);
				}
	    	});
    	}
    	running = false;
    }
    
    public boolean isRunning() {
    	return this.running;
    }

}
