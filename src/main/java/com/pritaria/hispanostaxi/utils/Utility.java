/*
 * Helpers shared by the screens and the service: a long toast, a debug log, a network check and
 * two kinds of notification. Both notifications go through notify on one high-importance channel.
 * The status notification has a fixed ID, so each new status replaces the last, and a tap opens
 * CurrentJobActivity. The arriving notification has its own ID and no tap action, so both can show
 * at once.
 */
package com.pritaria.hispanostaxi.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.pritaria.hispanostaxi.CurrentJobActivity;
import com.pritaria.hispanostaxi.R;
import com.pritaria.hispanostaxi.model.CurrentJob;

import java.util.List;

public class Utility {
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 5000;
	public static final long INTERVAL_SIX_SECONDS = 6000;
	private static final String CHANNEL_ID = "job_status";
	private static final int JOB_STATUS_NOTIFICATION = 1;
	private static final int ARRIVING_NOTIFICATION = 2;

	public static void showLog(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.d.
		Log.d(tag, String.valueOf(msg));
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as
		// offline.
		return info != null && info.isConnected();
	}

	/** Posts the job's new status; a tap opens CurrentJobActivity with the first job. */
	public static void sendNotification(Context context, String msg, List<CurrentJob> jobs) {
		Intent intent = new Intent(context, CurrentJobActivity.class);
		intent.putExtra(CurrentJobActivity.JOB, jobs.get(0));
		// NEW_TASK is needed because the caller may be a service rather than an activity;
		// CLEAR_TOP clears any activities above an existing CurrentJobActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its job
		// extra with the newest job; FLAG_IMMUTABLE is required from API 31.
		notify(context, msg, JOB_STATUS_NOTIFICATION, PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	public static void showNotification(Context context, String msg) {
		notify(context, msg, ARRIVING_NOTIFICATION, null);
	}

	private static void notify(Context context, String msg, int id, PendingIntent contentIntent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel with an existing ID only updates its name, so this can run on every
		// post.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_HIGH));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_dialog_map)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// Posting again with the same ID replaces the notification already shown under it.
		nm.notify(id, notification);
	}
}
