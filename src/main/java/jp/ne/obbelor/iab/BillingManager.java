/*
 * Connects Google Play Billing to the app's WebView through one shared instance. The activity
 * calls initialize and then onResume to connect; once setup succeeds, leftover purchases are
 * consumed. Purchases started by launchPurchaseFlow reach the PurchasesUpdatedListener and are
 * posted with their signature to a backend on a new thread. Depending on a "YES" or "NO" reply,
 * they are consumed, logged to AppsFlyer and followed by loading a URL from the reply in the
 * WebView. Product details fetched along the way are cached by product id, so later steps can tell
 * subscriptions from one-time items.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebViewとBillingClientの間のアダプタを行うクラス。シングルトン。
 */
public class BillingManager {
	/**
	 * サービス初期化完了フラグ
	 */
	public static final byte ENV_SETUP_DONE = (byte)0x0001;
	/**
	 * IAB機能対応フラグ
	 */
	public static final byte ENV_SUPPORT_INAPP = (byte)0x0002;
	/**
	 * Subs対応フラグ
	 */
	public static final byte ENV_SUPPORT_SUBS = (byte)0x0004;
	/**
	 * アイテム一覧のキーワード設定用
	 */
	public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";
	/**
	 * launchPurchaseFlow compares its type argument with this value and SCHEME_KEYWORD_INAPP.
	 */
	public static final String SCHEME_KEYWORD_SUBS = "iab-subs:";
	// --- public methods ---
	/**
	 * シングルトンオブジェクト取得
	 *
	 * @return クラスのインスタンス
	 */
	public static BillingManager commonInstance() {
		// dispose済みなら再利用できるようにフラグを戻す
		if (_instance.isDisposed()) {
			// Clearing the flag here makes the instance usable again after onDestroy; without it,
			// onResume would keep returning early.
			_instance._disposed = false;
		}
		return _instance;
	}
	/**
	 * disposeされたかを取得
	 *
	 * @return trueでdispose済み
	 */
	public boolean isDisposed() {
		return _disposed;
	}
	/**
	 * サービス初期化済みかを取得
	 *
	 * @return trueで初期化済み
	 */
	public boolean isSetupDone() {
		return(_setupDone);
	}
	public void onResume() {
		if (_disposed) { return; }
		// After a successful setup, resuming does not reconnect. initialize must already have run,
		// because startService uses the billing client that initialize builds.
		if (_setupDone) { return; }
		startService();
	}
	/**
	 * onDestroy側で必要
	 * もう使わないことを通知
	 */
	public void onDestroy() {
		// Only sets the flag; the billing connection stays open, and a setup callback that arrives
		// after this is ignored.
		_disposed = true;
	}
	/**
	 * アクティビティとWebViewを受け取りこのクラスを初期化
	 *
	 * @param activity メインアクティビティ
	 * @param userAgent ユーザエージェント文字列
	 * @param webView WebViewのインスタンス
	 */
	public void initialize(Activity activity, String userAgent, WebView webView) {
		_mainActivity = activity;
		_webView = webView;
		_userAgent = userAgent;
		// Calling initialize again clears the disposed flag and the session id, and replaces the
		// listener and the billing client with new ones.
		_disposed = false;
		_sessionId = "";

		// prepare BillingClient
		_purchasesUpdatedListener = new PurchasesUpdatedListener() {
			// 購入フロー完了時にここが呼ばれる
			@Override
			public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
				// Only an OK result that carries a list goes on to verification; cancellation and
				// other codes change nothing on screen.
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
					// progress window start
					_mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					// Together with the window flag set just above, this keeps the user from
					// interacting while each purchase is verified.
					_progressBar.setVisibility(View.VISIBLE);
					for (Purchase purchase : purchases) {
						// consumeToPoint gives each purchase its own background thread for
						// verification.
						consumeToPoint(purchase);
					}
				} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				} else {
				}
			}
		};
		// enablePendingPurchases lets purchases in the PENDING state be delivered; consumePurchase
		// handles them separately.
		_billingClient = BillingClient.newBuilder(_mainActivity.getApplicationContext())
			.setListener(_purchasesUpdatedListener)
			.enablePendingPurchases()
			.build();
	}

	// サービス初期化完了時に呼ばれ、消費されていない商品があったら全て消費
	public void consumeOldPurchases() {
		// Only one-time products are queried here; subscriptions are not revisited.
		QueryPurchasesParams query_purchase_param = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP)
			.build();

		PurchasesResponseListener purchases_response_listener = new PurchasesResponseListener() {
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
				Log.d("IAB", "response_code:" + result.getResponseCode());
				// 未消費がないときはOKが返る
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					return;
				}
				if (purchases.isEmpty()) {
					// 未消費がない
					return;
				}
				//前回未消費の商品が存在する場合
				for (Purchase purchase : purchases) {
					// Acknowledged purchases are consumed directly, with no backend check, and are
					// only logged to AppsFlyer. Unacknowledged ones, in any state, go through a
					// product lookup and then consumeToPoint, which returns early unless the state
					// is PURCHASED. Acknowledged purchases in any other state are left alone.
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
						ConsumeParams consume_params = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

						ConsumeResponseListener consume_response_listener = new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult result, String purchase_token) {
								if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									ProductDetailsResponseListener product_details_response_listener = new ProductDetailsResponseListener() {
										@Override
										public void onProductDetailsResponse(BillingResult result2, List<ProductDetails> details_list) {
											if (result2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
												setAppsFlyerPurchaseEvent(details_list);
											}
										}
									};
									// Queried as INAPP because only one-time purchases were
									// listed.
									BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, product_details_response_listener);
								}
							}
						};

						_billingClient.consumeAsync(consume_params, consume_response_listener);
					}
					else if (!purchase.isAcknowledged()) {
						// 消費してないのだけでなく、消費してるのにacknowledgeしてないのも来る
						ProductDetailsResponseListener acknowledge_response_listener = new ProductDetailsResponseListener() {
							@Override
							public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details_list) {
								if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									for (ProductDetails d : details_list) {
										// 購入時に使用できるようにキーと一緒に保存しておく
										productDetailsMap.put(d.getProductId(), d);
									}
									// The details are cached first, so consumeToPoint can find the
									// product type for the purchase's first product.
									consumeToPoint(purchase);
								}
							}
						};
						BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, acknowledge_response_listener);
					}
				}
			}
		};

		// Results come back asynchronously, so this method returns before any purchase is handled.
		_billingClient.queryPurchasesAsync(query_purchase_param, purchases_response_listener);
	}

	/**
	 * 接続先URLを設定する
	 *
	 * @param confUrl 購入確認用
	 * @param subsUrl 定期課金確認用
	 * @param createUrl
	 * @param deleteUrl
	 */
	public void setUrls(String confUrl, String subsUrl,
						String createUrl, String deleteUrl
	) {
		// consumeToPoint posts one-time receipts to _confUrl and subscription receipts to
		// _subsUrl, so both must be set before a purchase arrives.
		_confUrl = confUrl;
		_subsUrl = subsUrl;
		_createUrl = createUrl;
		_deleteUrl = deleteUrl;
	}
	/**
	 * progress view
	 * @param view
	 */
	public void setProgressBar(ProgressBar view) {
		_progressBar = view;
	}

	private void startService() {
		// Reconnects reuse this same listener object, which is why it is kept in a field.
		_billingClientStateListener = new BillingClientStateListener() {
			// 初期化完了後に呼び出されるコールバック
			public void onBillingSetupFinished(BillingResult result) {
				Log.d("IAB", "init: " + result.getDebugMessage());
				if (_disposed) { return; }
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// 未消費アイテムを消費
					consumeOldPurchases();
					// The flag is set only on an OK result, so after a failed setup the next
					// onResume tries to connect again.
					_setupDone = true;
				}
			}

			//切断された時に呼ばれるコールバック
			public void onBillingServiceDisconnected() {
				//切断された場合は接続をリトライ
				_billingClient.startConnection(_billingClientStateListener);
			}
		};

		_billingClient.startConnection(_billingClientStateListener);
	}

	/**
	 * SessionIDの保存
	 *
	 * @param src Cookie文字列
	 */
	public void setSessionId(String src) {
		// Keeps the first "P=" token made of letters and digits. For example, the cookie "a=1;
		// P=abc123; b=2" gives "P=abc123"; if nothing matches, the earlier session id stays.
		Pattern pattern = Pattern.compile("P=[a-zA-Z0-9]+");
		Matcher matcher = pattern.matcher(src);
		if (matcher.find()) {
			_sessionId = matcher.group();
		}
	}

	/**
	 * バックエンドへ接続し、レスポンス文字列を返す。エラー時は取得できた分(通常は空文字列)を返す
	 *
	 * @param url 接続先
	 * @param query クエリを a=b&c=d 形式で入れる
	 * @return バックエンドからのレスポンス文字列
	 */
	public String connectToBackend(String url, String query) {
		final StringBuilder result = new StringBuilder();
		HttpURLConnection connection = null;
		StringBuilder store_query = new StringBuilder();
		String sep = "";
		// The session id is appended to every request. For example, query "x=1" with session
		// "P=abc" becomes "x=1&P=abc", and an empty query becomes just "P=abc".
		if (!TextUtils.isEmpty(_sessionId)) {
			if (TextUtils.isEmpty(query)) {
				query = _sessionId;
			}
			else {
				query = query + "&" + _sessionId;
			}
		}
		// urlエンコードをし、store_queryに結合
		for (String param : query.split("&")) {
			// Each pair is split at its first "=", so "a=b=c" gives key "a" and value "b=c". Only
			// values are URL-encoded, and the separator is "&" for every pair after the first.
			int sIndex = param.indexOf("=");
			String key = param.substring(0, sIndex);
			String value = param.substring(sIndex + 1);
			store_query.append(sep).append(key)
			.append("=").append(URLEncoder.encode(value));
			if (sep.isEmpty()) {
				sep = "&";
			}
		}

		// This is blocking network I/O, which Android refuses on the main thread; consumeToPoint
		// therefore calls it from its own thread.
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection)u.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", _userAgent);
			connection.setInstanceFollowRedirects(true);
			connection.setDoOutput(true);
			connection.connect();
			OutputStream stream = connection.getOutputStream();
			stream.write(store_query.toString().getBytes());
			stream.flush();
			stream.close();
			final int status = connection.getResponseCode();
			// A status other than 200 leaves the result empty. Response lines are joined without
			// newlines, so a multi-line reply arrives as one string.
			if (HttpURLConnection.HTTP_OK == status) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		//レスポンス値を返却
		return result.toString();
	}

	/**
	 * 購入フローを開始
	 *
	 * @param item_id 購入するアイテムID
	 * @param type SCHEME_KEYWORD_INAPP or SCHEME_KEYWORD_SUBSを入れる
	 */
	public void launchPurchaseFlow(String item_id, String type) {
		// subs or inapp の2択
		List<String> id_list = new ArrayList<String>();
		id_list.add(item_id);
		// Any type other than the subs keyword, including null, is treated as a one-time INAPP
		// product.
		String money_type = BillingClient.ProductType.INAPP;
		if (SCHEME_KEYWORD_INAPP.equals(type)) {
		}
		else if (SCHEME_KEYWORD_SUBS.equals(type)){
			money_type = BillingClient.ProductType.SUBS;
		}

		ProductDetailsResponseListener product_details_response_listener = new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details_list) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					List<BillingFlowParams.ProductDetailsParams> product_details_params_list = new ArrayList<BillingFlowParams.ProductDetailsParams>();
					for (ProductDetails d : details_list) {
						// 購入時に使用できるようにキーと一緒に保存しておく
						productDetailsMap.put(d.getProductId(), d);
						BillingFlowParams.ProductDetailsParams.Builder product_details_params_builder = BillingFlowParams.ProductDetailsParams.newBuilder();
						product_details_params_builder.setProductDetails(d);
						// subs has offer token.
						if (d.getProductType().equals(BillingClient.ProductType.SUBS) && d.getSubscriptionOfferDetails() != null) {
							// A subscription needs an offer token. The first non-empty token among
							// the offers is used; if none is non-empty, the last one read is used,
							// or "" when there are no offers.
							String offer_token = "";
							for(int i = 0; i < d.getSubscriptionOfferDetails().size(); i++) {
								offer_token = d.getSubscriptionOfferDetails().get(i).getOfferToken();
								if (!offer_token.isEmpty()) {
									break;
								}
							}
							product_details_params_builder.setOfferToken(offer_token);
						}
						product_details_params_list.add(product_details_params_builder.build());
					}
					BillingFlowParams billing_flow_params = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(product_details_params_list).build();
					// This opens Play's purchase screen; the outcome arrives in the
					// PurchasesUpdatedListener set in initialize.
					_billingClient.launchBillingFlow(_mainActivity, billing_flow_params);
				}
			}
		};
		// The details query is asynchronous, and the flow starts only after the details come back
		// OK.
		commonInstance().getProductDetails(id_list, money_type, product_details_response_listener);
	}

	private void consumeToPoint(Purchase purchase) {
		// Pending and unspecified purchases are not sent to the backend.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}

		Runnable background_task = new Runnable() {
			// 非同期に実行されるコールバック
			@Override
			public void run() {
				StringBuilder purchase_query = new StringBuilder();
				// The query has the form "purchase=<json>&signature=<sig>&recode=<id>", and
				// connectToBackend URL-encodes each value.
				purchase_query.append("purchase=").append(purchase.getOriginalJson())
				.append("&signature=").append(purchase.getSignature())
				.append("&recode=").append(_recodeId);

				String response = _confUrl;
				// The cache is checked for the first product only; a product with no cached
				// details takes _confUrl and the one-time path.
				ProductDetails product_details = productDetailsMap.get(purchase.getProducts().get(0));
				if (product_details != null && product_details.getProductType().equals(BillingClient.ProductType.SUBS)) {
					response = _subsUrl;
				}

				String verify_script_response = connectToBackend(response,
																 purchase_query.toString());
				
				// レシートを送ってDB登録成功なら
				// consumePurchaseを呼ぶ
				Log.d("IAB", verify_script_response);

				// A reply starting with "YES" means the backend recorded the receipt.
				// Subscriptions are then logged to AppsFlyer without being consumed, while
				// one-time items go to consumePurchase.
				if (verify_script_response.startsWith("YES")) {
					// 支払い完了後
					if (product_details != null && product_details.getProductType().equals(BillingClient.ProductType.SUBS)) {
						List<ProductDetails> detail_list = new ArrayList<ProductDetails>();
						for (String product_id : purchase.getProducts()) {
							detail_list.add(productDetailsMap.get(product_id));
						}
						setAppsFlyerPurchaseEvent(detail_list);
					}
					else {
						consumePurchase(purchase, verify_script_response);
					}
				}
				else if (verify_script_response.startsWith("NO")) {
					// レシートチェックエラーの場合は所有権の消去をしない
					final String response_parse[] = verify_script_response.split("\\|");

					// A "NO" reply is split on "|", so "NO|next" loads "next", and the purchase is
					// not consumed. The load is posted because the WebView must be used on its UI
					// thread; a reply starting with neither "YES" nor "NO" does nothing.
					Log.d("IAB", "call onActivityResult:" + response_parse[1]);

					// 支払い完了後URLロード
					_webView.post(new Runnable() {
							@Override
							public void run() {
								_webView.loadUrl( response_parse[1] );
							}
						});
				}
			}
		};
		// Each purchase gets a fresh thread, which keeps the blocking backend call off the main
		// thread.
		Thread background_thread = new Thread(background_task);
		background_thread.start();
	}

	public void consumePurchase(Purchase purchase, String verify_script_response) {
		// For PURCHASED and PENDING, verify_script_response must hold the page to load in its
		// second "|"-separated field.
		switch (purchase.getPurchaseState()) {
			// リクエスト完了
			case Purchase.PurchaseState.PURCHASED:
				ConsumeParams consume_params = ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
						
				ConsumeResponseListener consume_response_listener = new ConsumeResponseListener() {
					// 消費完了コールバック
					@Override
					public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
						// Details are fetched, AppsFlyer is logged and the page is loaded only
						// after the consume succeeds; a failed consume only logs its status code.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							ProductDetailsResponseListener product_details_response_listener = new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details_list) {
									if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										setAppsFlyerPurchaseEvent(details_list);
										final String response_parse[] = verify_script_response.split("\\|");
										// 消化OK
										Log.d("IAB", "call onActivityResult:" + response_parse[1]);
										// 支払い完了後URLロード
										_webView.post(new Runnable() {
												@Override
												public void run() {
													_webView.loadUrl( response_parse[1] );
												}
											});
									}
								}
							};
							// Queried as INAPP because only one-time items reach this path; the
							// WebView moves to the new page only if this query succeeds.
							BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, product_details_response_listener);
						} else {
							Log.d("IAB", "consume failed (status :" + billingResult.getResponseCode() + ")");
						}
					}
				};
					
				_billingClient.consumeAsync(consume_params, consume_response_listener);
				break;
					
			// 支払保留中 (薬局で現金払い等)
			case Purchase.PurchaseState.PENDING:
				Log.d("IAB", "call Pending");
				// A pending payment is not consumed, but the page named in the reply is loaded
				// just the same.
				final String response_parse[] = verify_script_response.split("\\|");

				Log.d("IAB", "call onActivityResult:" + response_parse[1]);

				// 支払い完了後URLロード
				_webView.post(new Runnable() {
						@Override
						public void run() {
							_webView.loadUrl( response_parse[1] );
						}
					});	
				break;
					
			// 無効な支払い
			case Purchase.PurchaseState.UNSPECIFIED_STATE:
				// An unspecified state does nothing.
				break;
			}
	}

	/**
	 * Every id is queried with the same money_type, so INAPP and SUBS ids need separate calls; the
	 * listener runs when Play answers.
	 */
	public void getProductDetails(List<String> item_ids, String money_type, ProductDetailsResponseListener listener) {
		List<QueryProductDetailsParams.Product> product_list = new ArrayList<QueryProductDetailsParams.Product>();
		for (String id : item_ids) {
			product_list.add(
				QueryProductDetailsParams.Product.newBuilder()
				.setProductId(id)
				.setProductType(money_type)
				.build()
			);
		}
		QueryProductDetailsParams.Builder product_details_query_builder = QueryProductDetailsParams.newBuilder();
		product_details_query_builder.setProductList(product_list);
		_billingClient.queryProductDetailsAsync(product_details_query_builder.build(), listener);
	}

	public void setAppsFlyerPurchaseEvent(List<ProductDetails> details_list) {
		for (ProductDetails d : details_list) {
			String item_id = d.getProductId();

			// Converts micros to a plain decimal string: 980000000 gives "980", 120000 gives
			// "0.12", and stripTrailingZeros followed by toPlainString turns 1200000000 into
			// "1200" rather than "1.2E+3".
			String price = new BigDecimal(d.getOneTimePurchaseOfferDetails().getPriceAmountMicros()).divide(new BigDecimal("1000000")).stripTrailingZeros().toPlainString();
			float float_price = Float.parseFloat(price);
			String currency = d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
			String formated_price = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
		
			// 実際の課金額を送る
			Map<String, Object> success_event_values = new HashMap<String, Object>();
			success_event_values.put("af_success", 1);
			// Each product sends two events: a "Payment" success marker, then "af_purchase" with
			// the revenue, currency, formatted price and a quantity of 1.
			AppsFlyerLib.getInstance().logEvent(_mainActivity.getApplicationContext(), "Payment", success_event_values);
	
			Map<String, Object> purchase_event_values = new HashMap<String, Object>();
			purchase_event_values.put("af_revenue", float_price);
			purchase_event_values.put("af_content_id", item_id);
			purchase_event_values.put("af_currency", currency);
			purchase_event_values.put("af_price", formated_price);
			purchase_event_values.put("af_quantity", 1);
	
			AppsFlyerLib.getInstance().logEvent(_mainActivity.getApplicationContext(), "af_purchase", purchase_event_values);
		}
	}

	// --- private ---
	/**
	 * シングルトンインスタンス
	 */
	private static BillingManager _instance = new BillingManager();
	/**
	 * コンストラクタ。シングルトン化のためprivate化
	 */
	private BillingManager() {}
	/**
	 * dispose済みを示すオブジェクトフラグ
	 */
	private boolean _disposed;
	/**
	 * サービス初期化状態を保持
	 */
	private boolean _setupDone;
	/**
	 * ユーザエージェント文字列
	 */
	private String _userAgent;
	/**
	 * WebViewのインスタンス参照
	 */
	private WebView _webView;
	/**
	 * Shown when purchase updates arrive, so it must be set through setProgressBar before a
	 * purchase completes.
	 */
	private ProgressBar _progressBar;
	/** メインアクティビティの参照 */
	private Activity _mainActivity;
	/**
	 * Sent as the "recode" value with each receipt in consumeToPoint.
	 */
	private String _recodeId;
	/** 購入確認URL */
	private String _confUrl;
	/** 定期課金確認URL */
	private String _subsUrl;
	private String _createUrl;
	private String _deleteUrl;
	/** 送信用セッションID */
	private String _sessionId;
	// BillingManager用アイテム情報パラメータ
	/**
	 * ProductIdをキーに保存
	 */
	private Map<String, ProductDetails> productDetailsMap = new HashMap<String, ProductDetails>();
	// BillingManager用入力パラメータ
	/**
	 * Google Play 購入/キャンセル/(定期課金)取り消し時の通知
	 */
	private PurchasesUpdatedListener _purchasesUpdatedListener;	
	/**
	 * Google Play Billing Client, 定期課金/要消化アイテムの情報リロードにも使う。
	 */
	private BillingClient _billingClient;
	// BillingManagerが処理に利用,読み出し
	/**
	 * Google Play Billing InitStateListener, サービス初期化で使用。
	 */
	private BillingClientStateListener _billingClientStateListener;
	private ConsumeParams _consumeParam = null;
	private String _developerPayload;
	private boolean _consumed;
}
