/*
 * Initializes the Flurry analytics agent with the app's key before the rest of application startup
 * runs.
 */
package com.qualevel.android;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class LbeiApp extends Application {

	@Override
	public void onCreate() {
		FlurryAgent.init(this, getString(R.string.flurry_api_key));
	    super.onCreate();
	}
}
