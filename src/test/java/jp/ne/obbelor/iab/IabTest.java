/*
 * Robolectric tests of IabManager and IabActivity against a local Backend server and PlayStore.
 * setUp starts the server on a free port, installs a store selling coin100 and points the shared
 * manager's conf, create and delete URLs at the server; tearDown destroys the manager and stops
 * the server. Tests resume the manager, wait for setup, start a purchase from a plain host
 * activity and open the IabActivity it requests. They answer Play's purchase screen as cancelled
 * or paid, then check what reached the server and the store and how the activity finished.
 */
package jp.ne.obbelor.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import java.util.List;
import java.util.Map;

import backend.Backend;
import jp.ne.obbelor.Await;
import playstore.PlayStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
	/**
	 * Purchase data shared by the tests; token tok1 is what the store consumes by and what the
	 * server tells repeats by.
	 */
	private static final String DATA = "{\"productId\":\"coin100\",\"purchaseToken\":\"tok1\"}";
	private Backend backend;
	private PlayStore store;
	private IabManager manager;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		backend = new Backend(0);
		store = PlayStore.install(app);
		// 120000000 micros is 120 JPY, since 120000000 / 1000000 = 120, so PlayStore lists the
		// price as ¥120.
		store.catalogue.put("coin100", 120000000L);
		manager = IabManager.commonInstance();
		manager.initialize(app, "ua");
		manager.setUrls(backend.url("/conf"), backend.url("/create"), backend.url("/delete"));
	}

	@After
	public void tearDown() {
		manager.onDestroy();
		backend.stop();
	}

	private void setUpService() throws InterruptedException {
		manager.onResume();
		// Setup finishes after onResume returns, so the test polls isSetupDone.
		Await.until(manager::isSetupDone);
	}

	/** Starts the purchase of coin100 the way the app does and opens the IabActivity it asks for. */
	private IabActivity launchPurchaseFlow() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		manager.launchPurchaseFlow(host, "coin100");
		// The manager starts IabActivity for a result from the host; Robolectric does not launch
		// it, so the test builds it from the recorded intent.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IabActivity.class, intent).setup().get();
	}

	/** The paid case (test only): Play's purchase screen answers OK with DATA. */
	private static void pay(IabActivity activity) {
		// Answers the request that IabActivity made with the buy intent, reusing the request code
		// it chose.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
			new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", "sig1"));
	}

	private static String errorCodeShown() {
		// The error dialog's title carries the error code text.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void cancelledPurchaseDeletesPayload() throws Exception {
		setUpService();
		IabActivity activity = launchPurchaseFlow();
		// Once the purchase screen is requested, /create has been called with product_id coin100
		// and one payload is outstanding.
		Await.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals("coin100", backend.receivedAt("/create").get(0).get("product_id"));
		assertEquals(1, backend.payloads.size());

		// Cancelling leads to a /delete call that empties the server's payload set, and the
		// activity ends with RESULT_CANCELED.
		store.closePurchaseScreen(activity);
		Await.until(backend.payloads::isEmpty);
		assertEquals(1, backend.receivedAt("/delete").size());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void paidPurchaseIsConfirmedConsumedAndReported() throws Exception {
		setUpService();
		IabActivity activity = launchPurchaseFlow();
		Await.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		AppsFlyerLib.getInstance().setDebugLog(true);

		// Play owns the purchase once paid (test only).
		store.owned.put("coin100", new String[] { DATA, "sig1" });
		pay(activity);
		Await.until(activity::isFinishing);
		assertEquals("sig1", backend.receivedAt("/conf").get(0).get("signature"));
		assertTrue(store.owned.isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent carries, as loadUrl, the page URL from the server's YES answer.
		assertEquals(backend.url("/page/coin100"), shadowOf(activity).getResultIntent().getStringExtra("loadUrl"));
		// AppsFlyer takes the event, and with no dev key here it only logs that it sends none.
		Await.until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("AppsFlyer") && log.msg.contains("LogEvent")));
	}

	@Test
	public void ownedPurchasesAreConfirmedAndConsumed() throws Exception {
		// Owned at setup: confirmed at the conf URL and consumed.
		store.owned.put("coin100", new String[] { DATA, "sig1" }); // paid earlier (test only)
		// Setup reads the owned purchases and confirms and consumes each, with no purchase flow
		// started.
		setUpService();
		Await.until(store.owned::isEmpty);
		Map<String, String> receipt = backend.receivedAt("/conf").get(0);
		assertEquals(DATA, receipt.get("purchase"));
		assertEquals("sig1", receipt.get("signature"));

		// Owned when bought again: the owned-item flow confirms and consumes it.
		String data = DATA.replace("tok1", "tok2");
		store.owned.put("coin100", new String[] { data, "sig2" }); // paid earlier (test only)
		// The store answers the buy request with ITEM_ALREADY_OWNED, so the flow goes through the
		// owned item instead of a purchase screen.
		IabActivity activity = launchPurchaseFlow();
		Await.until(activity::isFinishing);
		assertEquals(data, backend.receivedAt("/conf").get(1).get("purchase"));
		assertTrue(store.owned.isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(backend.url("/page/coin100"), shadowOf(activity).getResultIntent().getStringExtra("loadUrl"));
		// The payload created for this flow is deleted in the end as well.
		Await.until(backend.payloads::isEmpty);
	}

	@Test
	public void errorsShowDialogAndFinishCancelled() throws Exception {
		// Service not set up.
		IabActivity activity = launchPurchaseFlow();
		assertEquals("エラーコード:1004", errorCodeShown());
		// Pressing the positive button finishes the activity as cancelled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// The create URL does not answer "OK".
		setUpService();
		// Pointing create at /page makes the server answer with HTML instead of "OK:" and a
		// payload, which shows as 3001.
		manager.setUrls(backend.url("/conf"), backend.url("/page"), backend.url("/delete"));
		launchPurchaseFlow();
		Await.until(() -> errorCodeShown().equals("エラーコード:3001"));

		// The backend is unreachable when the paid purchase is to be confirmed.
		manager.setUrls(backend.url("/conf"), backend.url("/create"), backend.url("/delete"));
		IabActivity paid = launchPurchaseFlow();
		Await.until(() -> shadowOf(paid).getLastIntentSenderRequest() != null);
		// Stopping the server after the purchase screen opened makes the /conf call after payment
		// fail, which shows as 2010.
		backend.stop();
		pay(paid);
		Await.until(() -> errorCodeShown().equals("エラーコード:2010"));
	}

	@Test
	public void sessionIdIsTakenFromPUpToAmpersand() throws Exception {
		// From "x?P=abc&q=1" the value runs from after P= up to the next &, giving abc.
		manager.setSessionId("x?P=abc&q=1");
		// A string without P= leaves the earlier session id in place.
		manager.setSessionId("no session here");
		manager.connectToBackend(backend.url("/page"), "a=1");
		List<Map<String, String>> sent = backend.receivedAt("/page");
		assertEquals("abc", sent.get(0).get("P"));
		// q=1 comes after the & and so is not part of the session value.
		assertFalse(sent.get(0).containsKey("q"));
	}
}
