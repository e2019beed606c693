/*
 * Robolectric tests of the app's broadcast receivers, sending intents to the application and
 * idling the main looper so the receivers run. PushReceiver should post one notification per
 * PUSH_NUM, titled with the app name, using PUSH as ticker and MAIN as text, and opening Gijin. An
 * install-referrer broadcast must resolve to MyInstallReceiver first and leave no notification,
 * started activity or started service.
 */
package jp.ne.obbelor.googleplay_gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
		shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void push(String ticker, String main, int number) {
		app.sendBroadcast(new Intent(app, PushReceiver.class).putExtra("PUSH", ticker).putExtra("MAIN", main).putExtra("PUSH_NUM", number));
		// Receivers run on the main looper, so idling it delivers the broadcast before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushShowsNotificationPerNumberThatOpensGijin() {
		push("New gift", "A gift is waiting", 5);
		// PUSH_NUM 5 becomes the notification id.
		Notification notification = notifications.getNotification(5);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A gift is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("New gift", notification.tickerText.toString());
		assertEquals(Gijin.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		push("Event", "The event starts", 6);
		// A different number, 6, posts beside id 5 rather than replacing it.
		assertEquals(2, notifications.size());
	}

	@Test
	public void installReferrerReachesMyInstallReceiverOnly() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
		// Only the first receiver resolved for this action is checked against MyInstallReceiver.
		assertTrue(shadowOf(app).getReceiversForIntent(referrer).get(0) instanceof MyInstallReceiver);
		app.sendBroadcast(referrer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
