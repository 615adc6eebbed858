/*
 * Runs in the background, watching the proximity sensor and playing the alarm through the
 * SoundPlayer singleton once the sensor reports a reading of 0 or less, unless a call is ringing.
 * onStartCommand moves the service to the foreground, registers the sensor listener, acquires a
 * partial wake lock, may post an ongoing notification, and starts listening to call state.
 * onDestroy undoes those steps. A screen-off broadcast re-registers the sensor listener after a
 * short delay. The sensor callback and the call listener share the touchFlag, isMP and isCall
 * fields.
 */
package com.lanbetor.antitheftalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import java.util.Date;

public class TheService extends Service implements SensorEventListener{
	/**
	 * Delay in milliseconds between the screen turning off and the sensor listener being
	 * re-registered.
	 */
	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
	public static final String TAG = TheService.class.getName();
	
	private SensorManager mSensorManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Becomes true at the first reading of 0 or less, and nothing in this class sets it back to
	 * false.
	 */
	boolean touchFlag = false;
	boolean isMP = false;
	NotificationManager notificationManager;
	private SoundPlayer soundPlayer;
	int NOTIF_ID = 1;
	/**
	 * True from a ringing state until the next off-hook or idle state; while it is true, sensor
	 * readings cannot start the alarm.
	 */
	boolean isCall = false;
	EndCallListener callListener;
	TelephonyManager mTM;

	/**
	 * Registers for the default proximity sensor at the normal rate, so readings arrive in
	 * onSensorChanged.
	 */
	private void registerListener() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterListener() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.i(TAG, "onAccuracyChanged().");
	}
	
	/**
	 * Registered in onCreate for screen-off only; the action check still ignores any other intent.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive(" + intent + ")");
			if(!intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				return;
	
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Runnable executing.");
					unregisterListener();
					registerListener();
				}
			};
	
			// The Handler binds to the looper of the calling thread, so the runnable later runs on
			// that thread and removes and re-adds the listener there.
			new Handler().postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
		}
	};
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			Log.i(TAG, "Proximity Sensor Reading:" + String.valueOf( event.values[0]));
			Log.i(TAG, new Date(System.currentTimeMillis()).toLocaleString() + " : " +Html.fromHtml("<b>" +String.valueOf( event.values[0])) + "<b>");
			if(!isCall){
				// For example, a first reading of 0.0 sets touchFlag, then isMP, and starts the
				// sound. A first reading of 5.0 does nothing, but once touchFlag is set, every
				// later reading passes through.
				if ((event.values[0] <= 0.0f) && !touchFlag) {
					Log.i(TAG, "touch flag ["+touchFlag+"] making true");
					touchFlag = true;
				}	
				if (touchFlag) {
					Log.i(TAG, "isMP ["+isMP+"] making true");
					isMP = true;//music player
				}
				
				if (isMP) {	
					// Play sound unless it is already playing
					if( !SoundPlayer.getInstance().isPlaying) {
						soundPlayer = SoundPlayer.getInstance();
						soundPlayer.playSound(this);
						MainActivity.showSoundStop = true;
						MainActivity.enableStopButton(true);
					}	
		
					Log.i(TAG, "Playing...");

					// Clearing isMP means the next event must set it again through touchFlag.
					isMP = false;
				}
			}
		}
	}
	
	private class EndCallListener extends PhoneStateListener {
		private String tag = "endcall";
		
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(TelephonyManager.CALL_STATE_RINGING == state) {
                Log.i(tag + "Listener", "RINGING, number: " + incomingNumber);
                // A ringing call stops any alarm sound and sets isCall, which blocks new triggers
                // until the call is answered or ends.
                SoundPlayer.getInstance().stopSound();
                isCall = true;
            }

            if(TelephonyManager.CALL_STATE_OFFHOOK  == state) {
                Log.i(tag + "Listener", "OFFHOOK, number: " + incomingNumber);
                isCall = false;
            }

            if(state == TelephonyManager.CALL_STATE_IDLE) {
                Log.i(tag + "Listener", "IDLE, number: " + incomingNumber);
                isCall = false;
            }

        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );
		PowerManager powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
		// Only created here; onStartCommand acquires it and onDestroy releases it, and a partial
		// lock keeps the CPU running while the screen is off.
		mWakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		boolean checkbox = SP.getBoolean(Const.KEY_PREF_NOTIF, false);
		if (checkbox) this.notification(true);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(NOTIF_ID);
		// Stops call-state callbacks only if onStartCommand has already created the listener and
		// the manager.
		if (callListener != null && mTM != null) mTM.listen(callListener, 0);
		this.unregisterListener();
		unregisterReceiver(mReceiver);
		mWakeLock.release();
		this.stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Uses the process id as the notification id and posts an empty notification.
		startForeground( android.os.Process.myPid(), new Notification() );
		this.registerListener();
		mWakeLock.acquire();
		
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		boolean checkbox = SP.getBoolean(Const.KEY_PREF_NOTIF, false);
		if (checkbox) this.notification(true);
		/*Listen for call state changes from TelephonyManager*/
		callListener = new EndCallListener();
		mTM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);	
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Posts an ongoing notification under NOTIF_ID that opens MainActivity when tapped; a true
	 * flag selects the running text and false selects the stopped text, and both callers here pass
	 * true.
	 */
	private void notification(boolean serviceStatus) {
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Set icon
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Proximi ATA Started.";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = "Proximi ATA ";
		CharSequence contentTextStop = " Service Stoped.";
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, contentTitle, !serviceStatus ? contentTextStop : " Service Running.", contentIntent);
		notificationManager.notify(NOTIF_ID, notification);
	}
}
