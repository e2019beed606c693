/*
 * Robolectric tests of Gijin, with a local Backend server on a free port. setUp launches the
 * activity and takes the WebView, progress bar and WebViewClient out of its layout; tearDown
 * closes the activity and stops the server. One test checks the start page, the notification
 * channel, that billing setup is not done, and which links the client intercepts. The other drives
 * a purchase through BillingManager's listener to the backend, with the session cookie, and back
 * to a loaded page.
 */
package jp.ne.obbelor.googleplay_gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Collections;
import java.util.Map;

import backend.Backend;
import jp.ne.obbelor.Await;
import jp.ne.obbelor.iab.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GijinTest {
	private Backend backend;
	private ActivityController<Gijin> controller;
	private Gijin gijin;
	private WebView webView;
	private ProgressBar progressBar;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the second test points BillingManager's URLs at
		// it through backend.url.
		backend = new Backend(0);
		// setup() runs create, start and resume, so onCreate and onResume have both run before the
		// views are read.
		controller = Robolectric.buildActivity(Gijin.class).setup();
		gijin = controller.get();
		// The content view's child is the FrameLayout from onCreate; its children are the WebView,
		// then the progress bar, in the order they were added.
		ViewGroup screen = (ViewGroup)((ViewGroup)gijin.findViewById(android.R.id.content)).getChildAt(0);
		webView = (WebView)screen.getChildAt(0);
		progressBar = (ProgressBar)screen.getChildAt(1);
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void tearDown() {
		// Destroying the activity runs Gijin.onDestroy, so the shared BillingManager sees
		// onDestroy before the next test builds a new Gijin.
		controller.pause().stop().destroy();
		backend.stop();
	}

	@Test
	public void startLoadsStartPageAndStartsPurchaseFlowForBillingLinks() {
		String start = gijin.getString(R.string.start_url);
		assertEquals(start, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, progressBar.getVisibility());
		NotificationManager notifications = (NotificationManager)gijin.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel(gijin.getString(R.string.default_notification_channel_id)));
		// No Play Store here: setup ends unavailable and stays not done.
		assertFalse(BillingManager.commonInstance().isSetupDone());

		// Both billing schemes are taken over (true), while a plain http link is left to the
		// WebView (false).
		assertTrue(client.shouldOverrideUrlLoading(webView, "iab-inapp:item1"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "iab-subs:item2"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/other"));
		// Intercepted links load nothing, so the last loaded URL is still the start page.
		assertEquals(start, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void purchaseIsConfirmedWithSessionThenConsumedOrItsPageLoaded() throws Exception {
		// Replaces the four URLs that onCreate took from resources with ones on the local server.
		BillingManager.commonInstance().setUrls(backend.url("/conf"), backend.url("/subs"), backend.url("/create"), backend.url("/delete"));
		String start = gijin.getString(R.string.start_url);
		// Two cookies, so the session value has to be picked out of the combined string "a=1;
		// P=ab12" rather than passed whole.
		CookieManager.getInstance().setCookie(start, "a=1");
		CookieManager.getInstance().setCookie(start, "P=ab12");
		// Calling onPageFinished by hand is what hands the cookie to BillingManager, as a real
		// page load would.
		client.onPageFinished(webView, start);

		// The paid case: Google Play hands the listener a purchase (test code only).
		PurchasesUpdatedListener listener = ReflectionHelpers.getField(BillingManager.commonInstance(), "_purchasesUpdatedListener");
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// Token tok1 is what the Backend server uses to tell a new receipt from a repeat.
		Purchase purchase = new Purchase("{\"productId\":\"coin100\",\"purchaseToken\":\"tok1\",\"purchaseState\":0}", "sig1");
		listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
		// Right after the callback, the window ignores touches and the bar shows; both stay that
		// way until a page finishes.
		assertTrue((gijin.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(View.VISIBLE, progressBar.getVisibility());

		// A new receipt: "YES|page" goes on to consume it, which Play (absent here) refuses.
		Await.until(() -> ShadowLog.getLogsForTag("IAB").stream().anyMatch(log -> log.msg.startsWith("consume failed")));
		// The first /conf request carries the raw purchase JSON, its signature, and P taken from
		// the cookie.
		Map<String, String> receipt = backend.receivedAt("/conf").get(0);
		assertEquals(purchase.getOriginalJson(), receipt.get("purchase"));
		assertEquals("sig1", receipt.get("signature"));
		assertEquals("ab12", receipt.get("P"));

		// The same receipt again: "NO|page" loads page, and the finished page lifts the block.
		listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
		// The server builds the page URL as /page/ plus the productId, here /page/coin100.
		String page = backend.url("/page/coin100");
		Await.until(() -> page.equals(shadowOf(webView).getLastLoadedUrl()));
		// Finishing that page by hand clears FLAG_NOT_TOUCHABLE and hides the bar.
		client.onPageFinished(webView, page);
		assertEquals(0, gijin.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertEquals(View.GONE, progressBar.getVisibility());
	}
}
