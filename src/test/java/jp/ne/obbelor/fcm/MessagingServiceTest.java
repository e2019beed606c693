/*
 * Robolectric tests of MessagingService. Each test builds the service, feeds it FCM data messages
 * through onMessageReceived and reads what was posted from the shadow NotificationManager. A
 * message with a body should post notification 1 on the default channel, and tapping it opens
 * Gijin. A second message replaces it, and a missing title or malformed extra falls back. A
 * message without a body posts nothing, and a new token reaches AppsFlyer, seen through its debug
 * log.
 */
package jp.ne.obbelor.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import jp.ne.obbelor.Await;
import jp.ne.obbelor.googleplay_gijin.Gijin;
import jp.ne.obbelor.googleplay_gijin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
	private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
	private final ShadowNotificationManager notifications =
		shadowOf((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE));

	/** What FCM's servers would deliver: a data message with these key/value pairs. */
	private void receive(String... pairs) {
		Map<String, String> data = new HashMap<String, String>();
		// Arguments alternate key and value and must come in pairs; "title", "Sale" gives the
		// entry title=Sale.
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
	}

	@Test
	public void messageShowsNotificationThatOpensGijin() {
		receive("title", "Sale", "body", "Coins half price", "extra", "{\"ticker\": \"sale!\"}");
		// The service posts under id 1, which is why a second message replaces rather than adds.
		Notification notification = notifications.getNotification(1);
		assertEquals(service.getString(R.string.default_notification_channel_id), notification.getChannelId());
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Coins half price", notification.extras.getString(Notification.EXTRA_TEXT));
		// The ticker is the "ticker" field of the JSON carried in extra.
		assertEquals("sale!", notification.tickerText.toString());
		assertEquals(Gijin.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second message replaces it; no title gives the app name, extra that is no JSON no ticker.
		receive("body", "Second", "extra", "not json");
		// Still one notification: the second post reused id 1.
		assertEquals(1, notifications.size());
		notification = notifications.getNotification(1);
		assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Second", notification.extras.getString(Notification.EXTRA_TEXT));
		// An extra that does not parse as JSON leaves the ticker empty rather than null.
		assertEquals("", notification.tickerText.toString());
	}

	@Test
	public void messageWithoutBodyShowsNothing() {
		receive("title", "Sale");
		assertEquals(0, notifications.size());
	}

	@Test
	public void newTokenIsHandedToAppsFlyer() throws Exception {
		// Debug logging makes AppsFlyer write the token to the log, the only place this test can
		// see it.
		AppsFlyerLib.getInstance().setDebugLog(true);
		service.onNewToken("token-1");
		// The token may be logged after onNewToken returns, so the log is polled for up to 10 s
		// instead of checked once.
		Await.until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("AppsFlyer") && log.msg.contains("token-1")));
	}
}
