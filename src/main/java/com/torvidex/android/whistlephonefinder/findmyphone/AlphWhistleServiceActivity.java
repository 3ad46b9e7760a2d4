package com.torvidex.android.whistlephonefinder.findmyphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

/**
 * Background service that records audio and runs the whistle detection.
 * 
 */
public class AlphWhistleServiceActivity extends Service implements
		OnSignalsDetectedListener {

	public static final int DETECT_NONE = 0;
	public static final int DETECT_WHISTLE = 1;
	public static int selectedDetection = DETECT_NONE;
	
	private static final int NOTIFICATION_Id = 1;
	
	private RecorderThread recorderThread;
	private DetectorThread detectorThread;

	/**
	 * Called when the system calls startService().
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// The first start command builds the recorder and detector threads; later ones keep them.
		startDetection();
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}


	/**
	 * Starts the recording and the detection.
	 */
	public void startDetection() {
		selectedDetection = DETECT_WHISTLE;

		// Threads left by an earlier start command still hold the microphone, so they are kept.
		if (recorderThread == null) {
			recorderThread = new RecorderThread();
			recorderThread.start();

			detectorThread = new DetectorThread(recorderThread);
			detectorThread.setOnSignalsDetectedListener(this);
			detectorThread.start();
		}

		Toast.makeText(this,
				"Whistle detection service started", Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * Stops recording and detection; schedules a restart unless the service was stopped by the user.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Fields are nulled so a second stop call finds nothing to stop.
		if (recorderThread != null) {
			recorderThread.stopRecording();
			recorderThread = null;
		}
		if (detectorThread != null) {
			detectorThread.stopDetection();
			detectorThread = null;
		}

		
		selectedDetection = DETECT_NONE;
		

		Toast.makeText(this,
				"Whistle detection service stopped", Toast.LENGTH_LONG).show();
		AlphConstantsClass mAlphConstantsClass = new AlphConstantsClass(getBaseContext());
		// A missing flag reads as "1", so no restart is scheduled unless settings saved "0".
		String StopService = mAlphConstantsClass.read("StopService","1");
		if(!StopService.equals("1"))
		{startAlert(getBaseContext());
		}
		Log.i("taggo","ondestroyservice");
	}

	/**
	 * When the whistle has been detected, then an activity is opened to inform
	 * the user and to give him/her the opportunity to take actions.
	 */
	@Override
	public void onWhistleDetected() {
		Intent alertIntent = new Intent(this, AlphWhistleAlertActivity.class);
		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alertIntent);

		Toast.makeText(this,
				"Whistle detected", Toast.LENGTH_LONG).show();
		// Stopping here triggers onDestroy, which, with the flag at "0", sets an alarm that
		// restarts detection about 5 seconds later.
		stopSelf();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	public void startAlert(Context mContext) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// 5000 ms ahead; code 234 and the same intent replace any alarm already pending for this
		// receiver.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000*5), PendingIntent.getBroadcast(mContext,234, new Intent(mContext, WhistleBroadcastReceiver.class), 0));
	}

}
