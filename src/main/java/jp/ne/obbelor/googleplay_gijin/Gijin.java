/*
 * Sets up the app's main screen: a WebView filling the window with a hidden progress bar centred
 * over it. Both are handed to the shared BillingManager, together with the WebView's user agent
 * and the four backend URLs from resources. Its WebViewClient starts a purchase flow instead of
 * loading any link that begins with a billing keyword. After each page it passes the page cookies
 * to BillingManager and lifts the touch block. Resume and destroy are passed on to BillingManager.
 */
package jp.ne.obbelor.googleplay_gijin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.ne.obbelor.iab.BillingManager;

/**
 * メインアクティビティ。WebViewでサイトを表示し、課金リンクをBillingManagerへ渡す。
 */
public class Gijin extends Activity {
	/**
	 * Handed to BillingManager so it can show the bar; onPageFinished hides it again.
	 */
	private ProgressBar _progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MessagingService and PushReceiver post to this channel; from Android 8 it must exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		WebView webView = new WebView(this);
		_progressBar = new ProgressBar(this);
		_progressBar.setVisibility(View.GONE);
		// The WebView is added before the bar, so the bar is drawn on top of it, and GijinTest
		// reads them back as children 0 and 1 in that order.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(webView);
		layout.addView(_progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);

		BillingManager billing = BillingManager.commonInstance();
		billing.initialize(this, webView.getSettings().getUserAgentString(), webView);
		billing.setUrls(getString(R.string.conf_url), getString(R.string.subs_url),
			getString(R.string.create_url), getString(R.string.delete_url));
		billing.setProgressBar(_progressBar);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 課金リンクは読み込まずに購入フローを開始
				for (String keyword : new String[] { BillingManager.SCHEME_KEYWORD_INAPP, BillingManager.SCHEME_KEYWORD_SUBS }) {
					if (url.startsWith(keyword)) {
						BillingManager.commonInstance().launchPurchaseFlow(url.substring(keyword.length()), keyword);
						// Returning true keeps the WebView on the current page; nothing is loaded
						// for the link.
						return true;
					}
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				String cookie = CookieManager.getInstance().getCookie(url);
				// A page with no cookie leaves the session id from an earlier page in place.
				if (cookie != null) {
					BillingManager.commonInstance().setSessionId(cookie);
				}
				// onPurchasesUpdated blocks touches and shows the progress bar until a page is loaded.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				_progressBar.setVisibility(View.GONE);
			}
		});
		// Loaded only after the client is set, so billing links on the first page are already
		// intercepted and its cookies read.
		webView.loadUrl(getString(R.string.start_url));
	}

	@Override
	protected void onResume() {
		super.onResume();
		BillingManager.commonInstance().onResume();
	}

	@Override
	protected void onDestroy() {
		// BillingManager is released before the activity's own teardown runs.
		BillingManager.commonInstance().onDestroy();
		super.onDestroy();
	}
}
