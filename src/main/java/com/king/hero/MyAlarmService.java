/*
 * Schedules one-shot wake-up alarms that restart this service with a payload of extras, and acts
 * on them when they fire. The static helpers fill an Intent with a message, file contents or a
 * JSON POST target and pass it to createAlarm. createAlarm records the due time in the shared
 * preferences under "alarm" plus the id, then hands a PendingIntent to AlarmManager.
 * onStartCommand clears that record, then applies an optional key=value preference, writes an
 * optional file, shows an optional notification and posts the optional RPC on a background thread.
 * cancelAlarm removes both the record and the pending alarm.
 */
package com.king.hero;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyAlarmService extends Service {
	private static final String TAG = "FictionFactory" + ":" + MyAlarmService.class.getSimpleName();
	private static final String SHARED_PREFERENCES_NAME = "hero";

	/**
	 * If the stored time for this id is still in the future, the new request is dropped; e.g. a
	 * stored time one hour ahead blocks any reschedule of that id until it fires or is cancelled.
	 * An expired or missing (-1) entry is overwritten. The time is in wall-clock milliseconds, as
	 * RTC_WAKEUP uses.
	 */
	private static void createAlarm(Context context, int alarmId, long time, Intent intent) {
		Log.d(TAG, String.format("Creating alarm %d at %d seconds", alarmId, time/1000));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent.setAction("com.midasplayer.apps.hero.ALARM");
		intent.putExtra("alarmId", alarmId);
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long oldAlarm = pref.getLong("alarm" + String.valueOf(alarmId), -1);
		Log.d(TAG, String.format("Old alarm scheculed at %d", oldAlarm));
		if (oldAlarm > 0 && oldAlarm > now) {
			// Already an alarm active, won't create a new one
			Log.d(TAG, "Alarm already active, cancelling");
		} else {
			SharedPreferences.Editor ed = pref.edit();
			ed.putLong("alarm" + String.valueOf(alarmId), time);
			if (!ed.commit()) {
				Log.w(TAG, "Could not write preferences");
			}
			// The alarm id doubles as the request code, so each id gets its own pending intent,
			// and FLAG_UPDATE_CURRENT replaces the extras of a matching one that already exists.
			PendingIntent pi = PendingIntent.getService(context, alarmId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, time, pi);
		}
	}

	public static void showNotificationAt(Context context, int alarmId, String msg, long  time) {
		Intent intent = new Intent(context, MyAlarmService.class);			
		intent.putExtra("msg", msg);			
		createAlarm(context, alarmId, time, intent);
	}
	
	public static void showNotificationAt(Context context, int alarmId, String msg, long  time, String file, String contents) {
		Intent intent = new Intent(context, MyAlarmService.class);			
		intent.putExtra("msg", msg);
		intent.putExtra("file", file);
		// The service reads the file contents as a byte array
		intent.putExtra("contents", contents != null ? contents.getBytes() : null);
		createAlarm(context, alarmId, time, intent);
	}

	public static void writeFileAt(Context context,  long time, String file, byte[] contents) {
		Intent intent = new Intent(context, MyAlarmService.class);			
		intent.putExtra("file", file);
		intent.putExtra("contents", contents);
		// Always uses alarm id 0, so it shares the stored record and the pending intent with any
		// other alarm scheduled under id 0.
		createAlarm(context, 0, time, intent);
	}
	
	public static void rpcCallAt(Context context, int alarmId, long  time, String rpcUrl, String rpcData, String setPref) {
		Intent intent = new Intent(context, MyAlarmService.class);			
		intent.putExtra("rpcUrl", rpcUrl);
		intent.putExtra("rpcData", rpcData);
		// Expected in "key=value" form, which onStartCommand parses.
		if (setPref != null)
			intent.putExtra("setPref", setPref);
		createAlarm(context, alarmId, time, intent);
	}

	
	public static void cancelAlarm(Context context, int alarmId) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();			
		ed.remove("alarm" + alarmId);
		if (!ed.commit()) {
			Log.w(TAG, "Could not write preferences");
		}

		Intent intent = new Intent(context, MyAlarmService.class);			
		intent.setAction("com.midasplayer.apps.hero.ALARM");		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns null instead of building a pending intent when none matches.
		// Matching compares request code, component and action, so the action set in createAlarm
		// must be repeated here.
		PendingIntent oldPendingIntent = PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT);
		if (oldPendingIntent != null) {				
			Log.d(TAG, String.format("Cancelling alarm ID %d", alarmId));
			am.cancel(oldPendingIntent);			
		} else {
			Log.w(TAG, String.format("Could not find alarm ID %d", alarmId));
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Got bind intent:" + intent.toString());
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.e(TAG, "Got NULL intent!");
			
		} else {
			// Log intent
			Log.d(TAG, String.format("Got alarm intent %s", intent.toString()));
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {			
					Object o = extras.get(key);
					Log.d(TAG, String.format("%s = %s", key, o));
				}
			} else {
				Log.d(TAG, "NO EXTRAS");
			}
			
			// Extract and remove Alarm ID
			int alarmId = intent.getIntExtra("alarmId", -1);
			Log.d(TAG, String.format("Found alarm id %d",alarmId));
			SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.remove("alarm" + alarmId);
			if (!ed.commit()) {
				Log.w(TAG, "Could not write preferences");
			}
			
			// Set a preference?
			String setPref = intent.getStringExtra("setPref");
			if (setPref != null) {
				Log.d(TAG, String.format("Setting prefs '%s'", setPref));
				// Only a value split into exactly two parts is applied: "level=12" stores the long
				// 12 and "name=abc" fails long parsing and stores the string "abc". "a=b=c", "key"
				// and "key=" are ignored, because split drops the trailing empty part.
				String[] parts = setPref.split("=");
				if (parts != null) {
					if (parts.length == 2) {
						try {
							long val = Long.valueOf(parts[1]);
							ed.putLong(parts[0], val);
							Log.d(TAG, String.format("Setting long %s = %d", parts[0], val));
						} catch (NumberFormatException e) {
							ed.putString(parts[0], parts[1]);
						}
						if (!ed.commit()) {
							Log.w(TAG, "Could not write preferences");
						}
					}
				}				
			}			
			
			// Write a file?
			String file = intent.getStringExtra("file");
			if (file != null) {
				byte[] contents = intent.getByteArrayExtra("contents");
				// The path is used as given; an IOException is only printed and the remaining
				// steps still run.
				File f = new File(file);
				try {
					FileOutputStream out = new FileOutputStream(f);
					try {
						if (contents != null) {
							out.write(contents);
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			String msg = intent.getStringExtra("msg");
			if (msg != null) {
				Notifier.showNotification(this, msg);				
			}
			
			// Should we perform an RPC call?
			final String rpcUrl = intent.getStringExtra("rpcUrl");
			if (rpcUrl != null) {
				final String rpcData = intent.getStringExtra("rpcData");
				Log.d(TAG, String.format("Connecting to URL '%s' and posting data '%s'", rpcUrl, rpcData));
				// Spawn thread to do URL thing
				new Thread() {
					@Override
					public void run() {
						HttpURLConnection c = null;
						try {
							URL u =  new URL(rpcUrl);
							c = (HttpURLConnection) u.openConnection();
							c.setDoOutput(true);
			                c.setRequestMethod("POST");
			                c.setRequestProperty("Content-Type", "application/json");
			                c.connect();
			                OutputStream os = c.getOutputStream();
			                os.write(rpcData.getBytes());
			                int resp = c.getResponseCode();
			                Log.d(TAG, String.format("RESPONSE %d", resp));
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.disconnect();
							}
						}
					}					
				}.start();
			}
			
			Log.d(TAG, "Returning");
		}
		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service to redeliver this command.
		return START_NOT_STICKY;
	}
}
