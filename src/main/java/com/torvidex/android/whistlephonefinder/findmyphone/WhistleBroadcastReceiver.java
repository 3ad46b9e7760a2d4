/*
 * Handles broadcasts such as the alarm that the detection service sets from onDestroy. It starts
 * the service again only while the saved StopService flag is not "1" and the service is not
 * already listed as running.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives broadcasts, checks the saved stop flag and restarts the
 * whistle detection service if it is not running.
 * 
 */
public class WhistleBroadcastReceiver extends BroadcastReceiver {

	private Intent serviceIntent;
	/**
	 * Set on each onReceive before isMyServiceRunning uses it to reach the activity manager.
	 */
	private Context mCtx;

	@Override
	public void onReceive(Context context, Intent intent) {
		mCtx = context;
		AlphConstantsClass mAlphConstantsClass= new AlphConstantsClass(context);
		// Defaults to "1" when never saved, so nothing restarts until the start button has saved
		// "0".
		String StopService = mAlphConstantsClass.read("StopService", "1");
		if (!StopService.equals("1")){
			// Skips an already running service, which keeps its detection threads.
			if (!isMyServiceRunning(AlphWhistleServiceActivity.class)) {
				serviceIntent = new Intent(context, AlphWhistleServiceActivity.class);
				context.startService(serviceIntent);
			}

	}
	}

	/**
	 * Same alarm as the service's startAlert but one second ahead; request code 234 makes it
	 * replace any pending one.
	 */
	public void startAlert(Context mContext) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000), PendingIntent.getBroadcast(mContext, 234, new Intent(mContext, WhistleBroadcastReceiver.class), 0));
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares fully qualified class names; Integer.MAX_VALUE asks for the whole list of
		// running services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
