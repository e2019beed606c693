package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報 (INAPP_PURCHASE_DATA のJSONと署名).
 */
public class IabPurchase {
	private String _originalJson;
	private String _signature;
	private String _productId;
	private String _purchaseToken;

	/**
	 * @param purchaseData 購入情報JSON
	 * @param signature 署名
	 * @throws JSONException purchaseDataがJSONでない場合
	 */
	public IabPurchase(final String purchaseData, final String signature) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		_originalJson = purchaseData;
		_signature = signature;
		_productId = json.optString("productId");
		// An absent token is empty; getPurchases drops such entries.
		_purchaseToken = json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getProductId() {
		return _productId;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}
}
