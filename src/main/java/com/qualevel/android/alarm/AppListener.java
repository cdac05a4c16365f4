/*
 * Supplies the repeating alarm that wakes the device and runs AppService's work through
 * WakefulIntentService.
 */
package com.qualevel.android.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.qualevel.android.tools.Constants;

public class AppListener implements WakefulIntentService.AlarmListener {
	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt) {
		// Alarm every 2 hours
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + Constants.INTERVAL, Constants.INTERVAL, pi);
	}

	@Override
	public void sendWakefulWork(Context ctxt) {
		WakefulIntentService.sendWakefulWork(ctxt, AppService.class);
	}

	@Override
	public long getMaxAge() {
		return Constants.INTERVAL;
	}
}
