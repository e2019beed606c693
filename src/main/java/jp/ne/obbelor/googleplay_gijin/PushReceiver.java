/*
 * Posts a notification built from a broadcast's extras: "PUSH" becomes the ticker, "MAIN" the text
 * and "PUSH_NUM" the notification id, with the app name as the title. Tapping it opens Gijin with
 * FLAG_ACTIVITY_CLEAR_TOP, which brings back an existing Gijin and closes the activities above it.
 */
package jp.ne.obbelor.googleplay_gijin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class PushReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		// 通知タップ時に起動するアクティビティ
		Intent notificationIntent = new Intent(context, Gijin.class);
		// 起動方法
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Android 12 以降は PendingIntent に FLAG_IMMUTABLE を明示
		PendingIntent penIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			penIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			penIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		}
		// プッシュ引数
		final Bundle extras = intent.getExtras();
		String push_ts = extras.getString("PUSH");
		String push_main = extras.getString("MAIN");
		// getInt returns 0 when "PUSH_NUM" is missing, so such broadcasts all share id 0.
		int push_id = extras.getInt("PUSH_NUM");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
		builder.setTicker(push_ts);
		builder.setContentText(push_main);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.notification);
		builder.setAutoCancel(true);
		builder.setContentIntent(penIntent);
		Notification notify = builder.build();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with an id that is already shown replaces that notification instead of
		// adding one.
		notificationManager.notify(push_id, notify);
	}
}
