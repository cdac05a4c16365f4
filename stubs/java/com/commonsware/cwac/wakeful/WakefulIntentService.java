// A stand-in for CWAC WakefulIntentService, written from the app's calls (alarm/AppListener,
// alarm/AppService, MainActivity); not the vendor's code.
// sendWakefulWork takes a shared partial wake lock and starts the service; the service runs
// doWakefulWork on its worker thread and lets the lock go afterwards. scheduleAlarms hands the
// listener a broadcast PendingIntent for AlarmReceiver, which carries the listener's class name.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	/** Extra of the alarm intent: class name of the AlarmListener that AlarmReceiver calls. */
	static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.LISTENER";

	private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

	private static PowerManager.WakeLock lockStatic = null;

	public interface AlarmListener {
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

		void sendWakefulWork(Context ctxt);

		long getMaxAge();
	}

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	/**
	 * Keeps the device awake and starts the given service; the service releases the lock when its
	 * work is done.
	 */
	public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
		getLock(ctxt).acquire();
		ctxt.startService(new Intent(ctxt, clsService));
	}

	/**
	 * Lets the listener set its alarm on the broadcast for AlarmReceiver. Unless forced, nothing
	 * is done when that broadcast is already pending (the alarm was scheduled before).
	 */
	public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
		Intent i = new Intent(ctxt, AlarmReceiver.class);
		i.putExtra(EXTRA_LISTENER, listener.getClass().getName());

		// Only a pending broadcast stops scheduling here and getMaxAge is never read, while the
		// library also reschedules once its last alarm is older than that.
		if (!force && PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}

		AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		listener.scheduleAlarms(mgr, pi, ctxt);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
