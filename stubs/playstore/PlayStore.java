/*
 * Stand-in for Google Play's in-app billing service (com.android.vending), which this machine does
 * not have. Only what IabManager calls does work. It answers unpaid: it owns nothing until a test
 * adds to owned, and its purchase screen ends cancelled. For the start runner and the tests only;
 * not part of the app.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
		ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	/** Products on sale: id to price in micros of JPY. */
	public final Map<String, Long> catalogue = new LinkedHashMap<String, Long>();
	/** Owned purchases: product id to { purchase data JSON, signature }. */
	public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final Application app;

	private PlayStore(Application app) {
		this.app = app;
	}

	/** Does Android's part: IabManager's bind intent resolves to this service and binds it. */
	public static PlayStore install(Application app) {
		PlayStore store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	/** The purchase screen that activity opened with the buy intent closes: the user cancelled. */
	public void closePurchaseScreen(Activity activity) {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED,
			new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Subscriptions and any type other than "inapp" get BILLING_UNAVAILABLE here, while Google
		// Play answers OK for "subs" where subscriptions are supported.
		return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
			Long micros = catalogue.get(id);
			if (micros == null) {
				continue;
			}
			try {
				details.add(new JSONObject().put("productId", id).put("type", type)
					.put("price", "¥" + micros / 1000000).put("title", id).put("description", id)
					.put("price_amount_micros", micros).put("price_currency_code", "JPY").toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (owned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else if (!catalogue.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			result.putInt("RESPONSE_CODE", OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// type and continuationToken are ignored here: every owned item comes back in one reply
		// whatever type is asked. Google Play returns only purchases of that type and may split
		// long lists with INAPP_CONTINUATION_TOKEN.
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		synchronized (owned) {
			for (Map.Entry<String, String[]> entry : owned.entrySet()) {
				items.add(entry.getKey());
				data.add(entry.getValue()[0]);
				signatures.add(entry.getValue()[1]);
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (owned) {
			for (Map.Entry<String, String[]> entry : owned.entrySet()) {
				try {
					if (purchaseToken.equals(new JSONObject(entry.getValue()[0]).optString("purchaseToken"))) {
						owned.remove(entry.getKey());
						return OK;
					}
				} catch (JSONException e) {
				}
			}
		}
		return ITEM_NOT_OWNED;
	}

	// Not called by the app.
	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		// Null here, where Google Play returns a Bundle holding a RESPONSE_CODE.
		return null;
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return null;
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return null;
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return BILLING_UNAVAILABLE;
	}
}
