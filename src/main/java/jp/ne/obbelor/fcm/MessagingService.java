/*
 * Turns Firebase data messages into a local notification, and passes each refreshed Firebase token
 * to AppsFlyer for uninstall measurement. onMessageReceived reads the "title", "body" and "extra"
 * keys, uses the app name when the title is missing or empty, and takes a ticker from the "extra"
 * JSON. Tapping the notification opens Gijin.
 */
package jp.ne.obbelor.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.ne.obbelor.googleplay_gijin.Gijin;
import jp.ne.obbelor.googleplay_gijin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Intent intent = new Intent(this, Gijin.class);
		PendingIntent pendingIntent;
		// Android 12 (API 31) and later need a mutability flag on a PendingIntent; older versions
		// get 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		}
		Map<String, String> params = remoteMessage.getData();

		String title = params.get("title");
		String body = params.get("body");
		String extra = params.get("extra");

		if (title == null || title.isEmpty()) {
			title = getString(R.string.app_name);
		}
		String ticker = "";
		try {
			if (extra != null) {
				JSONObject json = new JSONObject(extra);
				// A missing "ticker" key makes getString throw JSONException, and so does
				// malformed "extra" text in the constructor; both are caught, and the ticker stays
				// "".
				String json_ticker = json.getString("ticker");
				if (json_ticker != null) {
					ticker = json_ticker;
				}
			}
		} catch (JSONException e) {
		}

		// A message without "body" posts nothing.
		if (body != null) {
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new NotificationCompat
				.Builder(this, getString(R.string.default_notification_channel_id))
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(title)
				.setContentText(body)
				.setTicker(ticker)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
			// With the fixed id 1, each new message replaces the previous notification instead of
			// adding another.
			mNotificationManager.notify(1, notification);
		}
	}
}
