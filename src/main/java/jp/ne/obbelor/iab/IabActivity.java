/*
 * Runs a single in-app purchase as a blocking screen. It asks the shared IabManager for a
 * developer payload, launches the store's buy intent with it, and on return sends the signed
 * purchase to a backend URL. The backend reply decides whether the purchase is consumed and which
 * loadUrl is handed back to the caller through setResult. If the item is already owned, the store
 * is skipped and the existing purchase is re-sent instead. Network calls run on worker threads and
 * post their results to the main thread through a Handler.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payload callback so IabManager can report the payload it produced, which then
 * starts the purchase.
 */
public class IabActivity extends Activity implements
		IabManager.OnCreateDevPayloadResultListener {
	/**
	 * Picked once per class load: nextInt(9999) gives 0 to 9998, so the code lies in 1 to 9999,
	 * and onActivityResult ignores results carrying any other code.
	 */
	private static final int REQUEST_CODE = (new Random()).nextInt(9999) +  1;
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	/**
	 * Result delivered by finish(); it starts at 0, which equals RESULT_CANCELED.
	 */
	private int _resultCode;
	private Intent _resultData;
	/**
	 * Shown at start and while the backend is contacted; showErrorDialog dismisses it.
	 */
	private ProgressDialog _progressDialog;
	private String _productId;
	/**
	 * Payload without its OK prefix, kept so a cancelled or already-owned purchase can delete it.
	 */
	private String _devPayload;
	private String _confUrl;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plain white background drawn behind the dialogs.
		View view = new View(getApplicationContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				canvas.drawColor(0xFFFFFFFF);
			}
		};
		setContentView(view);
		
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		// Expects the launching intent to carry extras with productId and the backend confUrl.
		Bundle extra = this.getIntent().getExtras();
		_productId = extra.getString("productId");
		_confUrl = extra.getString("confUrl");
		
		IabManager manager = IabManager.commonInstance();
		
		// The payload is requested only when the manager is set up and not disposed; otherwise
		// error 1004 is shown.
		if (!manager.isDisposed() && manager.isSetupDone()) {
			IabManager.commonInstance().createDevPayload(_productId, this);
		} else {
			showErrorDialog(1004, "サービスが有効ではありません");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from other requests go to the default handling.
		if (requestCode != REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		IabManager manager = IabManager.commonInstance();
		
		if (manager.isDisposed() || !manager.isSetupDone()) {
			showErrorDialog(1005, "サービスが有効ではありません");
			return;
		}
		
		if (data == null) {
			showErrorDialog(9001, "予期せぬエラーが発生しました");
			return;
		}
		// This store response code is separate from the activity resultCode, and both must signal
		// OK before the purchase data is used.
		int code = manager.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	    if (resultCode == RESULT_OK && code == BILLING_RESPONSE_RESULT_OK) {
	    	if (purchaseData == null || dataSignature == null) {
	    		showErrorDialog(9002, "予期せぬエラーが発生しました");
	    		return;
	    	}
	    	
	    	try {
				// Throws JSONException when purchaseData is not valid JSON, which leads to error
				// 9003.
				IabPurchase purchase = new IabPurchase(purchaseData, dataSignature);
				
				// 入金反映処理を呼び出す
				buyComplete(purchase);
				// Shown again while the worker thread contacts the backend, since it was dismissed
				// when the buy flow launched.
				_progressDialog.show();
				
			} catch (JSONException e) {
				showErrorDialog(9003, "予期せぬエラーが発生しました");
			}
	    } else if (resultCode == RESULT_OK) {
	    	// BILLING_RESPONSE_RESULT_OK以外の場合
    		showErrorDialog(9004, "予期せぬエラーが発生しました" + "(" + code + ")");
	    } else if (resultCode == RESULT_CANCELED) {
	    	// キャンセル時
	    	// 生成したペイロードを削除する
	    	if (!TextUtils.isEmpty(_devPayload)) {
	    		IabManager.commonInstance().deleteDevPayload(_devPayload);
	    	}
	    	// A user cancel finishes silently, with no dialog.
	    	_resultCode = RESULT_CANCELED;
	    	_resultData = null;
	    	finish();
	    } else {
	    	// RESULT_CANCELED, RESULT_OK以外の場合
	    	showErrorDialog(9005, "予期せぬエラーが発生しました");
	    }
	}
	
	@Override
	public void finish() {
		// Every exit sends the stored result, so callers must set _resultCode and _resultData
		// before calling finish.
		this.setResult(_resultCode, _resultData);
		
		super.finish();
	}
	
	/**
	 * Modal and not cancelable: the activity stays open until OK is pressed, then finishes
	 * cancelled.
	 */
	private void showErrorDialog(final int errorCode, final String errorMsg) {
		_progressDialog.dismiss();
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_resultCode = RESULT_CANCELED;
		    	_resultData = null;
				IabActivity.this.finish();
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle("エラーコード:" + errorCode);
		alert.setMessage(errorMsg);
		alert.setPositiveButton("OK", listener);
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * Handles an already-owned item: instead of buying, it finds the owned purchase and re-sends
	 * it to the backend.
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {
		_progressDialog.show();
		
		// Created on the calling main thread, so the posted runnables update the UI there and not
		// on the worker.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {				
				// Only the first owned purchase whose product id matches is processed, since the
				// loop returns after it.
				for (final IabPurchase purchase : IabManager.commonInstance().getPurchases()) {				
					if (!productId.equals(purchase.getProductId()))
						continue;
					
					// バックエンドに入金情報を送信する
					String pData = "purchase=" + purchase.getOriginalJson() +
					"&signature=" + purchase.getSignature();

				    // An empty reply counts as a connection failure.
				    final String ret = IabManager.commonInstance().connectToBackend(_confUrl, pData);			     
				    if (ret.isEmpty()) {
				    	handler.post(new Runnable() {
							@Override
							public void run() {
								showErrorDialog(2011, "サーバー接続に失敗しました");
							}
						});
				    	return;
				    }
				    
				    // Only a YES reply consumes the purchase; NO finishes successfully without
				    // consuming, and any other reply gives error 2003.
				    boolean validPurchase = ret.startsWith("YES");				    
				    if (validPurchase) {				    	
				    	IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
				    }
				    				   
				    if (validPurchase | ret.startsWith("NO")) {
				    	handler.post(new Runnable() {
							@Override
							public void run() {
								// The loadUrl is the text after the first pipe, so a reply of
								// YES|next yields next.
								String[] sp = ret.split("\\|");
								_resultData = new Intent();
								_resultData.putExtra("loadUrl", sp[1]);
								_resultCode = RESULT_OK;
								IabActivity.this.finish();
							}
						});
				    } else {
				    	handler.post(new Runnable() {
							@Override
							public void run() {
								showErrorDialog(2003, "サーバー接続に失敗しました");
							}
						});
				    }
				    return;
				}
			    // Reached only when no owned purchase matches the product.
			    handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(4001, "購入済みアイテムが見つかりません");
					}
				});
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Sends a just-completed purchase to the backend on a worker thread, with the same YES, NO and
	 * empty-reply rules as the owned-item flow but error codes 2010 and 2001.
	 */
	private void buyComplete(final IabPurchase purchase) {
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String pData = "purchase=" + purchase.getOriginalJson() +
				"&signature=" + purchase.getSignature();

			     // バックエンドに送信する
			    final String ret = IabManager.commonInstance().connectToBackend(_confUrl, pData);			     
			    if (ret.isEmpty()) {
			    	handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(2010, "サーバー接続に失敗しました");
						}
					});
			    	return;
			    }

			    boolean validPurchase = ret.startsWith("YES");

			    if (validPurchase) {					    	
					// アイテムを消費する
			    	IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
				}
			    
			    if (validPurchase | ret.startsWith("NO")) {
			    	handler.post(new Runnable() {
						@Override
						public void run() {
							// 購入イベントをAppsFlyerに送信する
							String productId = purchase.getProductId();
							// The product details are wrapped in JSON, so a missing key throws
							// JSONException.
							HashMap<String, String> details = IabManager.commonInstance().getDetails(productId);
							JSONObject json = new JSONObject(details);
							try {
								// Revenue is micro units divided by one million with integer
								// truncation, so 1,200,000,000 gives 1200 and 990,000 gives 0.
								int revenue = (int) (Long.parseLong(json.getString("micro_quantity")) / 1000000);
								Map<String, Object> eventValues = new HashMap<String, Object>();
								eventValues.put("af_revenue", revenue);
								eventValues.put("af_price", json.getString("price"));
								eventValues.put("af_quantity", 1);
								eventValues.put("af_content_id", json.getString("productId"));
								eventValues.put("af_currency", json.getString("price_currency_code"));
								AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase", eventValues);
							} catch (JSONException e) {
							}
														
							String[] sp = ret.split("\\|");
							_resultData = new Intent();
							_resultData.putExtra("loadUrl", sp[1]);
							_resultCode = RESULT_OK;
							IabActivity.this.finish();
						}
					});
			    } else {
			    	handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(2001, "サーバー接続に失敗しました");
						}
					});
			    }
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}

	@Override
	public void onCreateDevPayloadResult(String devPayload) {
		// Locks the screen to portrait before the store flow or any error dialog appears.
		IabActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The reply must start with OK to be accepted.
		if (TextUtils.isEmpty(devPayload) || !devPayload.startsWith("OK")) {
			showErrorDialog(3001, "Payloadの生成に失敗しました");
			return;
		}
		
		// Drops the first three characters, the OK marker and the one after it, so OK:abc stores
		// abc.
		_devPayload = devPayload.substring(3);
		
		Bundle bundle = IabManager.commonInstance().getBuyIntent(_productId, _devPayload);
		if (bundle == null) {
			showErrorDialog(1001, "購入フローを開始できません");
			return;
		}
		
		int code = IabManager.commonInstance().getResponseCodeFromBundle(bundle);

		switch (code) {
		case BILLING_RESPONSE_RESULT_OK:
			PendingIntent intent = bundle.getParcelable(RESPONSE_BUY_INTENT);
			try {
				// Launches the store's pending intent with REQUEST_CODE so that onActivityResult
				// can match its result.
				IabActivity.this.startIntentSenderForResult(intent.getIntentSender(),
					REQUEST_CODE, new Intent(), 0, 0, 0);
				// Dismissed only after the launch succeeds; on failure, showErrorDialog dismisses
				// it.
				_progressDialog.dismiss();
			} catch (IntentSender.SendIntentException e) {
				showErrorDialog(1003, "購入フローを開始できません");
			}
			break;
		// The item is already owned, so the new payload is deleted before the existing purchase is
		// re-sent.
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			// 生成したペイロードを削除する
			IabManager.commonInstance().deleteDevPayload(_devPayload);
			
			// 入金反映処理を呼び出す
			launchOwnedItemConsumeFlow(_productId);
			break;
		default:
			showErrorDialog(1002, "購入フローを開始できません(" + code + ")");
			break;
		}
	}
}
