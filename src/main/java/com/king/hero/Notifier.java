/*
 * Posts an auto-cancelling notification titled "Hero" with the given text; tapping it opens
 * HeroActivity with the extra "from" set to "notification".
 */
package com.king.hero;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class Notifier {
	private static final String TAG = "FictionFactory"+ ":" + Notifier.class.getSimpleName();

	public static void showNotification(Context context, String msg) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setSmallIcon(R.drawable.icon)
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setContentTitle("Hero")
		.setContentText(msg);
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, HeroActivity.class);
		// CLEAR_TOP with SINGLE_TOP delivers the intent to an existing HeroActivity, clearing
		// activities above it, instead of starting another copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("from", "notification");
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent, 0);
		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId allows you to update the notification later on.
		final int notificationId = 11;
		// The fixed id means each new message replaces the previous notification instead of adding
		// another.
		notificationManager.notify(notificationId, builder.build());
	}
}
