/*
 * Builds a notification that opens MainActivity when tapped, then posts it under a fixed ID.
 */
package com.pelvaren.toydeals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Posts the daily deals notification when the alarm set by MainActivity fires
public class MyReceiver extends BroadcastReceiver {

	/**
	 * Because the ID never changes, each later notify replaces the notification still showing
	 * instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		// With request code 0 and no flags, a matching PendingIntent that already exists is
		// reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);

		// Auto-cancel removes the notification once the user taps it.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle("Toy Deals")
				.setContentText("Today's toy deals are here, take a look!")
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
