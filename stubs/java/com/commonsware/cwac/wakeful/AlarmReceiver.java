// A stand-in for CWAC wakeful's AlarmReceiver, written from the app's calls; not the vendor's code.
// Receives the alarm broadcast set up by WakefulIntentService.scheduleAlarms, creates the listener
// named in the intent and asks it to send its wakeful work.
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String name = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
		if (name == null) {
			Log.w(TAG, "Alarm without a listener");
			return;
		}
		try {
			WakefulIntentService.AlarmListener listener =
					(WakefulIntentService.AlarmListener) Class.forName(name).getDeclaredConstructor().newInstance();
			listener.sendWakefulWork(context);
		} catch (Exception e) {
			Log.e(TAG, "Cannot create listener " + name, e);
		}
	}
}
