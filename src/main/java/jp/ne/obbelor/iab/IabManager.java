/*
 * Wraps the Google Play in-app billing service (API version 3, "inapp" items) in one shared
 * instance and pairs it with HTTP POSTs to backend URLs. The caller runs initialize and setUrls
 * first, then onResume, which binds the service. Once the service connects and reports billing
 * support, a worker thread lists owned purchases, posts each one to the confirm URL and consumes
 * it. Purchases start in IabActivity, and developer payloads are created and deleted through the
 * backend. _service, _context and _sessionId are shared by the main thread and these workers, and
 * onDestroy ends the cycle until initialize runs again.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IabManager {

	public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";

	/**
	 * nextInt(9999) yields 0..9998, so the code is 1..9999, fixed once per class load; result
	 * handling must compare against this field, not a literal.
	 */
	public static final int REQUEST_CODE = (new Random()).nextInt(9999) + 1;

	public static final int RESPONSE_RESULT_OK = 0;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESPONSE_RESULT_BAD = -1;
	
	/**
	 * Stays null until onServiceConnected, and returns to null on disconnect or onDestroy; the
	 * billing calls below dereference it directly, so they need isSetupDone() to be true.
	 */
	private IInAppBillingService _service;
	
	private ServiceConnection _serviceConn;
	
	/**
	 * Set only after isBillingSupported returns OK; while false, each onResume binds again.
	 */
	private boolean _setupDone;
	
	/**
	 * Set by onDestroy and cleared by initialize; a connection that arrives after disposal is
	 * ignored.
	 */
	private boolean _disposed;
	
	private String _userAgent;
	
	/**
	 * Holds a "P=..." pair taken by setSessionId; the empty string set by initialize means no
	 * session pair is sent.
	 */
	private String _sessionId;

	private String _confUrl;

	private String _createUrl;
	
	private String _deleteUrl;

	private Context _context;
	
	private static IabManager _instance = new IabManager();
	
	private IabManager(){}
	
    public static IabManager commonInstance() {
        return _instance;
    }
    
    // ---------------------------------------------------------------------------
    // IABManager Getter
    // ---------------------------------------------------------------------------
    public boolean isDisposed() {
        return _disposed;
    }
    
    public boolean isSetupDone() {
        return _setupDone;
    }
    
    // ---------------------------------------------------------------------------
    // IABManager Default Delegate Methods
    // ---------------------------------------------------------------------------
    /**
     * 初期化.
     *
     * @param context Context
     * @param userAgent UserAgent
     */
	public void initialize(final Context context, final String userAgent) {
		_context = context;
		_userAgent = userAgent;
		_disposed = false;
		_sessionId = "";
	}
	
	/**
	 * 各種URL設定.
	 * @param confUrl コンファームURL
	 * @param createUrl ペイロード作成URL
	 * @param deleteUrl ペイロード削除URL
	 */
	public void setUrls(final String confUrl, final String createUrl, final String deleteUrl) {
		_confUrl = confUrl;
		_createUrl = createUrl;
		_deleteUrl = deleteUrl;
	}
	
    public void onResume() {
        // After onDestroy, _context is null, so binding must wait for a fresh initialize.
        if(_disposed) {
            return;
        }
        if(_setupDone) {
            return;
        }
        startService();
    }
    
    public void onDestroy() {
        if(_serviceConn != null && _context != null) {
        	_context.unbindService(_serviceConn);
        }
        _setupDone = false;
        _disposed = true;
        _context = null;
        _serviceConn = null;
        _service = null;
    }
    
    // ---------------------------------------------------------------------------
    // IABManager Methods
    // ---------------------------------------------------------------------------
	public int getResponseCodeFromBundle(Bundle bundle) {
	    // The service may box the code as Integer or Long; a Long is narrowed by cast, and a
	    // missing or other-typed value gives -1.
	    Object responseCode = bundle.get("RESPONSE_CODE");
	    if (responseCode instanceof Integer) {
	        return ((Integer) responseCode).intValue();
	    }
	    else if (responseCode instanceof Long) {
	        return (int) ((Long) responseCode).longValue();
	    }
	    else {
	        return -1;
	    }
	}

	public int getResponseCodeFromIntent(Intent intent) {
	    // Requires an intent with extras; the type handling matches getResponseCodeFromBundle.
	    Object responseCode = intent.getExtras().get("RESPONSE_CODE");
	    if (responseCode instanceof Integer) {
	        return ((Integer) responseCode).intValue();
	    }
	    else if (responseCode instanceof Long) {
	        return (int) ((Long) responseCode).longValue();
	    }
	    else {
	        return -1;
	    }
	}
	
	public Bundle getBuyIntent(final String productId, final String devPayload) {
		try {
			// Returns the service's Bundle, whose RESPONSE_CODE the caller must check, or null if
			// the remote call fails.
			return this._service.getBuyIntent(3, this._context.getPackageName(), productId, "inapp", devPayload);
		} catch (RemoteException e) {
			return null;
		}
	}

	public void consumePurchase(final String tx) {
		try {
			// A failed remote call is swallowed, so the caller gets no sign that consumption did
			// not happen.
			this._service.consumePurchase(3, this._context.getPackageName(), tx);
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * 購入履歴情報取得.
	 * @return ArrayList&lt;IabPurchase&gt;
	 */
	public ArrayList<IabPurchase> getPurchases() {
		ArrayList<IabPurchase> result = new ArrayList<IabPurchase>();

		// A null token requests the first page; each later page passes the token returned by the
		// one before.
		String continuationToken = null;
		do {
			Bundle purchases = null;
			try {
				purchases = _service.getPurchases(3, _context.getPackageName(), "inapp", continuationToken);
			} catch (RemoteException | NullPointerException e) {
				// Also covers a null _service or _context; purchases gathered from earlier pages
				// are still returned.
				return result;
			}

			// A non-zero code or a missing list ends paging and returns what earlier pages
			// collected.
			if(getResponseCodeFromBundle(purchases) != 0
				|| !purchases.containsKey("INAPP_PURCHASE_ITEM_LIST")
				|| !purchases.containsKey("INAPP_PURCHASE_DATA_LIST")
				|| !purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return result;
			}

			ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel by index, and the item list is only
			// checked for presence.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				try {
					IabPurchase p = new IabPurchase(purchaseData, signature);
					// Entries with an empty purchase token are dropped, and unparsable JSON
					// entries are skipped.
					if(!TextUtils.isEmpty(p.getPurchaseToken())) {
						result.add(p);
					}
				} catch (JSONException e) {
				}
			}
			// For example, page one returns token "t1" and page two returns none, so the loop ends
			// after two calls.
			continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

		} while (!TextUtils.isEmpty(continuationToken));

		return result;
	}
	
    /**
     * 外部アプリストアサービス起動.
     */
	private void startService() {
		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(final ComponentName name) {
				_service = null;
			}
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// A connection completing after onDestroy must not restore _service or start
				// consumption.
				if (_disposed) {
					return;
				}
				_service = IInAppBillingService.Stub.asInterface(service);
				try {
					final String packageName = _context.getPackageName();
					int response = _service.isBillingSupported(3, packageName, "inapp");
					// _setupDone stays false here, so the next onResume retries the bind.
					if (response != RESPONSE_RESULT_OK) {
						// アイテム購入が無効
						return;
					}
					_setupDone = true;
					// Pending purchases are confirmed and consumed only once setup has succeeded.
					consumeToPoint();
				} catch (final RemoteException e) {
				}
			}
		};
		
		// アプリストア利用可否を確認し、可能であればアプリストアサービスを起動
		final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only if the Play Store package exposes the billing service; otherwise setup never
		// completes.
		if (!(this._context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())) {
			this._context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * セッションIDを設定.
	 * @param str セッション文字列
	 */
	public void setSessionId(final String str) {
        int spos = str.indexOf("P=");
        // Example: "a=1&P=xyz&b=2" finds "P=" at 4, temp is "P=xyz&b=2" and the result is "P=xyz";
        // a match at index 0 or no match leaves _sessionId unchanged.
        if (0 < spos) {
            final String temp = str.substring(spos);
            spos = temp.indexOf("&");
            if (0 < spos) {
            	_sessionId = temp.substring(0, spos);
            } else {
            	_sessionId = temp;
            }
        }
		
	}
	
	/**
	 * コンファーム、ペイロード削除時のバックサーバ接続処理
	 * @param url URL
	 * @param param パラメータ
	 * @return サーバからの返り値
	 */
	public String connectToBackend(final String url, String param) {
		StringBuilder result = new StringBuilder();
		StringBuilder body = new StringBuilder();
		// The session pair is appended after the caller's pairs, or stands alone if param is
		// empty.
		if (!TextUtils.isEmpty(_sessionId)) {
			if (TextUtils.isEmpty(param)) {
				param = _sessionId;
			} else {
				param = param + "&" + _sessionId;
			}
		}

		// 各パラメータの値をURLエンコード
		String[] params = param.split("&");
		String separator = "";
		for (String p : params) {
			int spos = p.indexOf("=");
			body.append(separator + p.substring(0, spos) + "=" + URLEncoder.encode(p.substring(spos + 1)));
			// The first pair gets no prefix, and every later pair is preceded by "&".
			if (separator.isEmpty()) {
				separator = "&";
			}
		}

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", _userAgent);
			con.setInstanceFollowRedirects(true);
			con.setDoOutput(true);
			con.connect();
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes());
			out.flush();
			out.close();
			// Any status other than 200, or an exception, yields an empty string; response lines
			// are joined without newlines.
			if(HttpURLConnection.HTTP_OK == con.getResponseCode()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line = "";
				while ((line = in.readLine()) != null) {
					result.append(line);
				}
			}
			con.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}

		return result.toString();
	}
	
	public void launchPurchaseFlow(final Activity activity, final String productId) {
		// _context must be set by initialize; IabActivity receives the product and confirm URL,
		// and its result returns to activity under REQUEST_CODE.
		Intent intent = new Intent(_context, IabActivity.class);
		intent.putExtra("productId", productId);
		intent.putExtra("confUrl", _confUrl);
		activity.startActivityForResult(intent, IabManager.REQUEST_CODE);
	}

	/**
	 * 消費ポイントコンファーム処理
	 */
	private void consumeToPoint() {
		// Runs on a new thread because getPurchases and the HTTP post both block.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				ArrayList<IabPurchase> purchases = getPurchases();
				for (IabPurchase purchase : purchases) {
					
					// 消費ポイントコンファーム処理
					String param = "purchase=" + purchase.getOriginalJson() + "&" + "signature=" + purchase.getSignature();
					connectToBackend(_confUrl, param);
					// Consumption does not depend on the backend's reply.
					consumePurchase(purchase.getPurchaseToken());
				}
			}
		};
		Thread t = new Thread(run);
		t.start();
	}
	
	public interface OnCreateDevPayloadResultListener {
		void onCreateDevPayloadResult(String str);
	}
	
	/**
	 * devペイロード取得処理.
	 * @param productId プロダクトキー
	 * @param listener リスナー
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		// The request runs on an AsyncTask worker, and onPostExecute hands the result back on the
		// main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... cmd) {
				StringBuilder result = new StringBuilder();
		    	int spos = 0;
				String param = "product_id=" + URLEncoder.encode(productId);
				// The session pair is split at its first '=' and the value encoded, e.g. "P=a b"
				// adds "&P=a+b".
				if (!TextUtils.isEmpty(_sessionId)) {
		        	spos = _sessionId.indexOf("=");
		        	if (0 < spos) {
	                	param += ("&" + _sessionId.substring(0, spos) + "=" + URLEncoder.encode(_sessionId.substring(spos + 1)));
		        	}
				}
				
				HttpURLConnection con = null;
				try {
					URL url = new URL(_createUrl);
					con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", _userAgent);
					con.setInstanceFollowRedirects(true);
					con.setDoInput(true);
					con.setDoOutput(true);
					con.connect();
					OutputStream out = con.getOutputStream();
					out.write(param.getBytes());
					out.flush();
					out.close();
					// A non-200 status or any exception delivers an empty string to the listener.
					if(HttpURLConnection.HTTP_OK == con.getResponseCode()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String line = "";
						while ((line = in.readLine()) != null) {
							result.append(line);
						}
					}
					con.disconnect();
					
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				} finally {
					if(con != null) {
						con.disconnect();
					}
				}

				return result.toString();
			}
			
			@Override 
			protected void onPostExecute(String result) {
				listener.onCreateDevPayloadResult(result);
			}

		}.execute();
	}
	
	/**
	 * devペイロード削除処理.
	 * @param devPayload ペイロード
	 */
	public void deleteDevPayload(final String devPayload) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The payload is not encoded here; connectToBackend encodes it. The reply is
				// ignored.
				String param = "dev_payload=" + devPayload;
				connectToBackend(_deleteUrl, param);
			}
		};
		Thread t = new Thread(run);
		t.start();
	}
	
	/**
	 * プロダクト詳細情報.
	 * @param productId プロダクトID
	 * @return プロダクト情報
	 */
	public HashMap<String, String> getDetails(final String productId) {
		// With one requested ID, the map holds that product's fields, or stays empty if the
		// response code is not OK.
		HashMap<String, String> details = new HashMap<String, String>();
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = null;
		try {
			skuDetails = this._service.getSkuDetails(3, this._context.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
		}

		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == RESPONSE_RESULT_OK) {
			ArrayList<String> resp = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String thisResponse : resp) {
				try {
					JSONObject object = new JSONObject(thisResponse);
					// Each list entry overwrites the same keys, and a missing field stops that
					// entry after its earlier puts.
					details.put("productId", object.getString("productId"));
					details.put("type", object.getString("type"));
					details.put("price", object.getString("price"));
					details.put("title", object.getString("title"));
					// The price in micros is stored under the key "micro_quantity".
					details.put("micro_quantity", object.getString("price_amount_micros"));
					details.put("description", object.getString("description"));
					details.put("price_currency_code", object.getString("price_currency_code"));
				} catch (JSONException e) {
				}
			}
		}
		return details;
	}
}
